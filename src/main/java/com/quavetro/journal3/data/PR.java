package com.quavetro.journal3.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.R;
import com.quavetro.journal3.entities.Emotion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the app.
 */
public class PR {

	/**
	 * Static helpers only; the private constructor keeps the class from being made.
	 */
	public static class Methods {

		/** Version states; 3 is the full version. */
		private static final int VERSION_STATE_FREE = 0;

		/**
		 * Read and written only inside the synchronized generateRandomFileName, so the class lock
		 * guards it.
		 */
		private static int fileNameSequence = 0;

		private Methods() {
		}

		/**
		 * Fills the toast's view (toast_message_view) with the icon and message, then shows it.
		 */
		public static void showToastMessage(Toast toast, int iconRes, String message, int duration) {
			// The callers give the toast a view inflated from toast_message_view.
			View view = toast.getView();
			((ImageView) view.findViewById(R.id.toastMessageView_imageView_icon)).setImageResource(iconRes);
			((TextView) view.findViewById(R.id.toastMessageView_textView_message)).setText(message);
			toast.setDuration(duration);
			toast.show();
		}

		/** The external storage root, ending in a separator. */
		public static String getSDcardPath() {
			// Callers append relative paths straight after this, so the trailing separator must
			// stay.
			return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		}

		/** 0 when the card is mounted and writable, 1 when read only, 2 otherwise. */
		public static int getSDCardState() {
			// Callers test these three numbers. A removed, unmounted or shared card all fall to 2.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return 0;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				return 1;
			}
			return 2;
		}

		/**
		 * False for a null, missing or folder source. The stream opened here is closed by the
		 * stream overload.
		 */
		public static boolean copyFile(File source, String target) {
			if (source == null || !source.isFile()) {
				return false;
			}
			try {
				// A source that cannot be opened throws here and gives false.
				return copyFile(new FileInputStream(source), target);
			} catch (IOException e) {
				return false;
			}
		}

		public static boolean copyFile(String source, String target) {
			return source != null && copyFile(new File(source), target);
		}

		/**
		 * Writes the whole array over an existing target. A failed write can leave the target
		 * truncated or partly written.
		 */
		public static boolean copyFile(byte[] source, String target) {
			if (source == null) {
				return false;
			}
			OutputStream out = null;
			try {
				out = openTarget(target);
				out.write(source);
				// Closed here rather than in a finally, so a failing close also reports false.
				out.close();
				return true;
			} catch (IOException e) {
				closeQuietly(out);
				return false;
			}
		}

		/**
		 * The input is always closed. The output is closed on success and quietly on failure, so a
		 * half-written target can remain.
		 */
		private static boolean copyFile(InputStream in, String target) {
			OutputStream out = null;
			try {
				out = openTarget(target);
				byte[] buffer = new byte[8192];
				int read;
				// read gives -1 at the end and never 0 for this 8192-byte buffer.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.close();
				return true;
			} catch (IOException e) {
				closeQuietly(out);
				return false;
			} finally {
				closeQuietly(in);
			}
		}

		/** Makes the missing parent folders and opens the target, replacing what it holds. */
		private static OutputStream openTarget(String target) throws IOException {
			File file = new File(target);
			File parent = file.getParentFile();
			// A null parent means a bare file name in the working directory, so nothing is made.
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("Cannot create " + parent);
			}
			// false: truncate, not append.
			return new FileOutputStream(file, false);
		}

		private static void closeQuietly(java.io.Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}

		/** Deletes the folder and all under it. */
		public static void removeFolder(File folder) {
			// A plain file passed here is deleted too, since listFiles gives null for it.
			if (folder == null || !folder.exists()) {
				return;
			}
			File[] children = folder.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						removeFolder(child);
					} else {
						// Failed deletes are ignored. The folder delete then fails on a non-empty
						// folder and is ignored too.
						child.delete();
					}
				}
			}
			folder.delete();
		}

		/** A base name, no separator and no extension, distinct on each call. */
		public static synchronized String generateRandomFileName() {
			// The counter cycles 1..999 then 0, so names made in one millisecond differ for up to
			// 1000 calls. The random part adds 0..9999, e.g. "<millis>_7_4821".
			fileNameSequence = (fileNameSequence + 1) % 1000;
			return System.currentTimeMillis() + "_" + fileNameSequence + "_" + (int) (Math.random() * 10000);
		}

		public static int booleanToInt(boolean value) {
			return value ? 1 : 0;
		}

		public static boolean intToBoolean(int value) {
			// Any value but 1, including 2 or -1, is false.
			return value == 1;
		}

		public static boolean compareIntArray(int[] a, int[] b) {
			// Two nulls are equal; null and an empty array are not.
			return java.util.Arrays.equals(a, b);
		}

		/**
		 * The licence check: 3 is the full version. This build holds no licence, so it answers the
		 * free state.
		 */
		public static int getVersionState(Context context) {
			return VERSION_STATE_FREE;
		}

		/** Short month name; month 0 is January. */
		public static String getMonthNameShort(Context context, int month) {
			final int[] names = {R.string.global_label_month_1Short, R.string.global_label_month_2Short,
					R.string.global_label_month_3Short, R.string.global_label_month_4Short,
					R.string.global_label_month_5Short, R.string.global_label_month_6Short,
					R.string.global_label_month_7Short, R.string.global_label_month_8Short,
					R.string.global_label_month_9Short, R.string.global_label_month_10Short,
					R.string.global_label_month_11Short, R.string.global_label_month_12Short};
			// month must be 0..11. Other values throw ArrayIndexOutOfBoundsException.
			return context.getString(names[month]);
		}

		/** Short day name; Calendar's 1 is Sunday. */
		public static String getDayOfWeekNameShort(int dayOfWeek, Context context) {
			final int[] names = {R.string.global_label_week_sunShort, R.string.global_label_week_monShort,
					R.string.global_label_week_tueShort, R.string.global_label_week_wedShort,
					R.string.global_label_week_thuShort, R.string.global_label_week_friShort,
					R.string.global_label_week_satShort};
			// dayOfWeek must be 1..7, as Calendar.DAY_OF_WEEK gives it. 0 or 8 throws.
			return context.getString(names[dayOfWeek - 1]);
		}

		public static int getEMOResourceIdByEMOId(int id) {
			return Emotion.getIcon(id);
		}

		/** Thumbnail size from pref 306 ("WxH"): right is the width, bottom the height. */
		public static Rect getThumbnailSize(SPC spc, Context context) {
			// A null value, a value without 'x' or a non-numeric value throws and falls to the
			// resource default. "160 x 120" gives right 160, bottom 120.
			String value = (String) spc.getPreferences(SPC.stringGlobalThumbnailSize);
			Rect result = new Rect();
			try {
				int x = value.indexOf('x');
				result.right = Integer.parseInt(value.substring(0, x).trim());
				result.bottom = Integer.parseInt(value.substring(x + 1).trim());
			} catch (RuntimeException e) {
				// Entry 1 of the size array is the fallback. It is parsed without trim, so it must
				// be digits, 'x', digits with no spaces.
				value = context.getResources().getStringArray(R.array.globalStringArrayThumbnailSizeValue)[1];
				int x = value.indexOf('x');
				result.right = Integer.parseInt(value.substring(0, x));
				result.bottom = Integer.parseInt(value.substring(x + 1));
			}
			return result;
		}

		/** The gallery index to preselect: the middle of the thumbnails the screen width holds. */
		public static int getGalleryIdealPosition(SPC spc, Context context) {
			int width = context.getResources().getDisplayMetrics().widthPixels;
			// E.g. 480 px wide with thumbnails 120 wide: 4 fit, so index 2. max(1, ...) keeps a
			// zero width from dividing by zero.
			return width / Math.max(1, getThumbnailSize(spc, context).right) / 2;
		}

		/** The current orientation as a SCREEN_ORIENTATION_* value. */
		public static int getOrientation(Activity activity) {
			// Any other configuration, square or undefined, counts as portrait.
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		/** Input type of the title (single line) and of the content (multi-line) fields. */
		public static int getTextHelperFlag(boolean isTitle, Context context) {
			int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
			if (!isTitle) {
				type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			}
			return type;
		}

		/**
		 * The typeface of a stored font name: "sans", "serf", "monospace", or
		 * "package:fonts/file" from the assets of a font package. The default one when it cannot
		 * be had.
		 */
		public static Typeface getTypefaceByName(String name, Context packageContext, Context context) {
			// A null name counts as sans.
			if (name == null || "sans".equals(name)) {
				return Typeface.SANS_SERIF;
			} else if ("serf".equals(name)) {
				return Typeface.SERIF;
			} else if ("monospace".equals(name)) {
				return Typeface.MONOSPACE;
			}
			int index = name.indexOf(':');
			// A name that is none of the three and has no ':' gets the default.
			if (index == -1) {
				return Typeface.DEFAULT;
			}
			try {
				// A given packageContext is used as it is; the package named before ':' is then
				// not read.
				if (packageContext == null) {
					packageContext = context.createPackageContext(name.substring(0, index),
							Context.CONTEXT_IGNORE_SECURITY);
				}
				return Typeface.createFromAsset(packageContext.getAssets(), name.substring(index + 1));
			} catch (Exception e) {
				return Typeface.DEFAULT;
			}
		}

		/** The installed packages whose name starts with the prefix. */
		public static ArrayList<ApplicationInfo> getResourcePackageInvolved(Context context, String prefix) {
			ArrayList<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
			List<ApplicationInfo> all = context.getPackageManager().getInstalledApplications(0);
			for (ApplicationInfo info : all) {
				// prefix must not be null, or startsWith throws.
				if (info.packageName != null && info.packageName.startsWith(prefix)) {
					result.add(info);
				}
			}
			return result;
		}

		/** The address text of a position from the geocoder, "" when there is none. */
		@SuppressWarnings("deprecation")
		public static String getAddressByGPS(double latitude, double longitude, Context context) {
			try {
				// The geocoder can throw when no backend or network is there. Any exception gives
				// "".
				List<Address> list = new Geocoder(context).getFromLocation(latitude, longitude, 1);
				if (list == null || list.isEmpty()) {
					return "";
				}
				Address address = list.get(0);
				StringBuilder text = new StringBuilder();
				// getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and
				// "" returned. Null lines add no extra comma.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (address.getAddressLine(i) != null) {
						if (text.length() > 0) {
							text.append(", ");
						}
						text.append(address.getAddressLine(i));
					}
				}
				return text.toString();
			} catch (Exception e) {
				return "";
			}
		}

		/**
		 * Stores the records of a sync payload, the inverse of DataBox.toJs. The columns are grouped
		 * by type slot (0 int, 1 blob in Base64, 2 double, 3 long, 4 string); the keys of columnsMap
		 * pair with the columns in the order both are read, row after row, so a map whose groups sit
		 * on other rows still pairs. Each record's hash is stored as (hash << 10) | 1 and the row is
		 * updated or created by its id, all in one transaction.
		 */
		public static void insertFromJS(DataBox box, JSONArray array, String table, String[][] columns,
				String[][] columnsMap, String idColumn, String idKey) {
			int length;
			// A null or empty payload opens no transaction.
			if (array == null || (length = array.length()) == 0) {
				return;
			}
			ArrayList<String> keys = new ArrayList<String>();
			// Keys are flattened in row order, with null rows skipped. Columns past the number of
			// keys use their own name as the JSON key.
			for (String[] row : columnsMap) {
				if (row != null) {
					for (String key : row) {
						keys.add(key);
					}
				}
			}
			ContentValues cv = new ContentValues();
			SQLiteDatabase db = box.getDB();
			db.beginTransaction();
			try {
				for (int i = 0; i < length; i++) {
					try {
						JSONObject js = array.getJSONObject(i);
						// cv is reused, so it is cleared for each record.
						cv.clear();
						// A record without its id throws JSONException and is skipped whole.
						int id = js.getInt(idKey);
						int keyIndex = 0;
						for (int slot = 0; slot < columns.length; slot++) {
							if (columns[slot] == null) {
								continue;
							}
							for (String column : columns[slot]) {
								String key = keyIndex < keys.size() ? keys.get(keyIndex) : column;
								// The counter moves even when a field fails or the slot matches no
								// case, so later columns stay paired with their keys.
								keyIndex++;
								try {
									switch (slot) {
									case DataBox.COLUMN_TYPE_INDEX_INT:
										cv.put(column, js.getInt(key));
										break;
									case DataBox.COLUMN_TYPE_INDEX_BLOB:
										cv.put(column, Base64.decode(js.getString(key), Base64.DEFAULT));
										break;
									case DataBox.COLUMN_TYPE_INDEX_DOUBLE:
										cv.put(column, js.getDouble(key));
										break;
									case DataBox.COLUMN_TYPE_INDEX_LONG:
										cv.put(column, js.getLong(key));
										break;
									case DataBox.COLUMN_TYPE_INDEX_STRING:
										cv.put(column, js.getString(key));
										break;
									}
								} catch (Exception e) {
									// a missing or mistyped field is skipped alone
								}
							}
						}
						// A record without "hash" is skipped whole after its fields were read.
						// Hash 5 becomes 5 << 10 = 5120, then | 1 = 5121. The top 10 bits of the
						// sent value are lost.
						long hash = js.getLong("hash");
						hash <<= 10;
						hash |= 1;
						cv.put("hash", hash);
						DataBox.updateOrCreate(cv, box, idColumn, id, table);
					} catch (JSONException e) {
					}
				}
				// Reached only when nothing escaped the loop. A RuntimeException from
				// updateOrCreate ends the transaction unmarked and rolls back the whole payload,
				// while per-record JSONExceptions do not.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}
