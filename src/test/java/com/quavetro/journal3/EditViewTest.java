package com.quavetro.journal3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.entities.EntryTemplate;
import com.quavetro.journal3.entities.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J5 and J6 through EditView as the home's "new" and the viewer's "edit" open it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditViewTest {
	/**
	 * Runs once before the class; defaultSpinners clears the property afterwards so other test
	 * classes keep Robolectric's default.
	 */
	@BeforeClass
	public static void deviceSpinners() {
		// By default Robolectric's spinner shadow reports setSelection(-1) to the listener at once;
		// a device (and this switch) reports selections at layout, never -1.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void defaultSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The phone's media store as the gallery answers through it: a picked item's file path. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the test can set it before registering the provider. Every query, whatever
		 * its uri, returns a single row whose _data column holds this path.
		 */
		static String picked;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
			cursor.addRow(new Object[]{picked});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Opened on the app database before each test and closed after it; the tests read EditView's
	 * results through it.
	 */
	private DataBox box;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		box = new DataBox(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		box.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The action is the shared prefix plus CREATE_JOURNAL or UPDATE_JOURNAL. The create form may
	 * also carry entryDate, and the update form carries entryId.
	 */
	private static Intent intent(String action) {
		return new Intent(RuntimeEnvironment.getApplication(), EditView.class)
				.setAction("com.quavetro.journal.action." + action);
	}

	private static EditView open(Intent intent) {
		// setup runs create, start and resume; the idle then runs any work the screen posted while
		// starting.
		EditView view = Robolectric.buildActivity(EditView.class, intent).setup().get();
		idle();
		return view;
	}

	private static EditText text(EditView view) {
		// Valid only while the text tab is current, because the tab's view must be a ScrollView
		// whose first child is the editor.
		return (EditText) ((ScrollView) view.getTabHost().getCurrentView()).getChildAt(0);
	}

	private static <T extends View> T find(View root, Class<T> type, CharSequence text) {
		// Returns the first match in depth-first order. A null text matches any view of the type;
		// otherwise the view is cast to TextView to compare, so text matching only suits TextView
		// types.
		if (type.isInstance(root) && (text == null || text.toString().equals(((TextView) root).getText().toString())))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void clickInDialog(int textId) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Looks the button up by its label resource in the latest dialog, so it works for dialogs
		// whose buttons have no known id.
		find(root, Button.class, RuntimeEnvironment.getApplication().getText(textId)).performClick();
		idle();
	}

	/**
	 * Opens the dialog, selects the spinner position, then confirms with the dialog's choose
	 * button.
	 */
	private static void pickInDialog(View opener, int position) {
		opener.performClick();
		idle();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class, null).setSelection(position);
		clickInDialog(R.string.global_button_choose);
	}

	private Cursor row(String sql) {
		Cursor cursor = box.rawQuery(sql);
		// Fails with the SQL as its message when the query returns no rows.
		assertTrue(sql, cursor.moveToFirst());
		return cursor;
	}

	@Test
	public void savedEntryIsADiaryRowAndEditingUpdatesIt() {
		// The entry date passed in the intent must come back unchanged as createdDate.
		EditView view = open(intent("CREATE_JOURNAL").putExtra("entryDate", 1262347200000L));
		text(view).setText("Walked to the harbour\nand back");
		// The left header button opens a dialog holding the category and mood buttons.
		view.findViewById(R.id.globalHeader_button_left).performClick();
		idle();
		Dialog edit = ShadowDialog.getLatestDialog();
		pickInDialog(edit.findViewById(R.id.editView_button_category), 3); // preset 3003
		pickInDialog(edit.findViewById(R.id.editView_button_mood), 6);     // mood 1
		view.findViewById(R.id.globalHeader_button_right).performClick();
		idle();

		Cursor cursor = row("SELECT id, content, summary, category, mood, createdDate FROM tableDiary");
		int id = cursor.getInt(0);
		assertEquals("Walked to the harbour\nand back", cursor.getString(1));
		// The summary is the first 25 characters with the line break turned into a space: "Walked
		// to the harbour" (21) plus " and" (4).
		assertEquals("Walked to the harbour and", cursor.getString(2));
		assertEquals(3003, cursor.getInt(3));
		assertEquals(1, cursor.getInt(4));
		assertEquals(1262347200000L, cursor.getLong(5));
		cursor.close();

		view = open(intent("UPDATE_JOURNAL").putExtra("entryId", id));
		assertEquals("Walked to the harbour\nand back", text(view).getText().toString());
		text(view).getText().insert(0, "Sunday. ");
		// Back with unsaved changes brings up a dialog; choosing save change must store the edit
		// and finish the screen.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		clickInDialog(R.string.editView_button_saveChange);
		assertTrue(view.isFinishing());

		cursor = row("SELECT COUNT(*), content, summary, category FROM tableDiary");
		// Still one row: the update changed the existing entry and did not insert another. The
		// summary is again 25 characters: "Sunday. " (8) plus "Walked to the har" (17).
		assertEquals(1, cursor.getInt(0));
		assertEquals("Sunday. Walked to the harbour\nand back", cursor.getString(1));
		assertEquals("Sunday. Walked to the har", cursor.getString(2));
		assertEquals(3003, cursor.getInt(3));
		cursor.close();
	}

	/** Writes a PNG of the size to the file, picks it in a new entry's image tab and waits for its media row. */
	private EditView pickPicture(File picture, int width, int height) throws Exception {
		picture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MediaStoreProvider.picked = picture.getAbsolutePath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

		EditView view = open(intent("CREATE_JOURNAL"));
		view.findViewById(R.id.editView_radioButton_image).performClick();
		idle();
		view.getTabHost().getCurrentView().findViewById(R.id.editViewImageTab_imageButton_pick).performClick();
		idle();
		ShadowActivity.IntentForResult gallery = shadowOf(view).getNextStartedActivityForResult();
		shadowOf(view).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Polls up to 100 × 50 ms for the media row, which appears off the main thread, and then
		// idles to run anything that was posted.
		for (int i = 0; i < 100 && DatabaseUtils.queryNumEntries(box.getDB(), "tableMedia") == 0; i++)
			Thread.sleep(50);
		idle();
		return view;
	}

	@Test
	public void pickedPictureBecomesMediaAndTextFileLandsInTheEntry() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "harbour.png");
		File notes = new File(Environment.getExternalStorageDirectory(), "notes/day.txt");
		notes.getParentFile().mkdirs();
		// The notes are written with a CRLF line break; the saved content is later expected with a
		// plain LF.
		Files.write(notes.toPath(), "Line one\r\nLine two".getBytes(StandardCharsets.UTF_8));

		EditView view = pickPicture(picture, 200, 100);

		Cursor cursor = row("SELECT tableMedia.type, tableMedia.path, tableMedia.size FROM tableMedia, tableDiary"
				+ " WHERE tableMedia.entryId = tableDiary.id");
		String path = cursor.getString(1);
		assertEquals(3, cursor.getInt(0));
		assertTrue(path, path.startsWith(".ultraMateHome3/") && path.endsWith(".png"));
		// The stored size is the length of the source PNG.
		assertEquals(picture.length(), cursor.getLong(2));
		cursor.close();
		assertTrue(new File(PR.Methods.getSDcardPath() + path).isFile());
		assertTrue(new File(PR.Methods.getSDcardPath() + Media.getNameForThumbNailGallery(path, 3)).isFile());
		assertTrue(new File(PR.Methods.getSDcardPath() + Media.getNameForThumbNailPreview(path, 3)).isFile());
		// An asterisk on the image tab marks that the entry has images; the audio tab, with none,
		// has no asterisk.
		assertEquals("Image*", ((TextView) view.findViewById(R.id.editView_radioButton_image)).getText().toString());
		assertEquals("Audio", ((TextView) view.findViewById(R.id.editView_radioButton_audio)).getText().toString());

		view.findViewById(R.id.editView_radioButton_text).performClick();
		text(view).setText("Notes: ");
		// Puts the cursor at 7, right after "Notes: ", so the chosen file's text is inserted
		// there.
		text(view).setSelection(7);
		shadowOf(view).clickMenuItem(R.id.editView_menu_insertText);
		ShadowActivity.IntentForResult pick = shadowOf(view).getNextStartedActivityForResult();
		FileBrowserView browser = Robolectric.buildActivity(FileBrowserView.class, pick.intent).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.fileBrowserView_listView_list);
		// In the browser the first click opens the folder and the second picks the file, each
		// being row 0 of the current listing.
		shadowOf(list).performItemClick(0); // the folder "notes"
		shadowOf(list).performItemClick(0); // day.txt
		clickInDialog(R.string.fileBrowserView_button_choose);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		shadowOf(view).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		view.findViewById(R.id.globalHeader_button_right).performClick();
		idle();

		cursor = row("SELECT content, id FROM tableDiary");
		assertEquals("Notes: Line one\nLine two", cursor.getString(0));
		// Reopening the saved entry must still mark the image tab, so the media link survives the
		// save.
		view = open(intent("UPDATE_JOURNAL").putExtra("entryId", cursor.getInt(1)));
		cursor.close();
		assertEquals("Image*", ((TextView) view.findViewById(R.id.editView_radioButton_image)).getText().toString());
	}

	@Test
	public void pictureWithoutExtensionIsCopiedWithThumbnailsOfTheAskedSize() throws Exception {
		EditView view = pickPicture(new File(Environment.getExternalStorageDirectory(), "DCIM/harbour"), 1600, 1200);

		Cursor cursor = row("SELECT path FROM tableMedia");
		String path = cursor.getString(0);
		cursor.close();
		// Looks only at the last path segment: a source file without an extension must be stored
		// without one.
		assertFalse(path, path.substring(path.lastIndexOf('/')).contains("."));
		assertTrue(new File(PR.Methods.getSDcardPath() + path).isFile());
		Bitmap preview = BitmapFactory.decodeFile(PR.Methods.getSDcardPath() + Media.getNameForThumbNailPreview(path, 3));
		// The 1600×1200 source gives a 480×480 preview thumbnail.
		assertEquals(480, preview.getWidth());
		assertEquals(480, preview.getHeight());
		// The gallery thumbnail must match the size PR.Methods.getThumbnailSize computes from the
		// settings, right as width and bottom as height.
		Rect size = PR.Methods.getThumbnailSize(new SPC(view), view);
		Bitmap gallerySize = BitmapFactory.decodeFile(PR.Methods.getSDcardPath() + Media.getNameForThumbNailGallery(path, 3));
		assertEquals(size.right, gallerySize.getWidth());
		assertEquals(size.bottom, gallerySize.getHeight());
	}

	@Test
	public void templateDialogListsTemplatesMadeSinceItWasBuiltAndClosingEndsTheWorker() throws Exception {
		// Snapshots the live threads, so the threads this screen starts can be picked out after it
		// has run.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ActivityController<EditView> controller = Robolectric.buildActivity(EditView.class, intent("CREATE_JOURNAL")).setup();
		EditView view = controller.get();
		idle();
		// the processing dialog may be asked to hide before it was ever shown
		view.hideMediaProcessingDialog();
		view.findViewById(R.id.globalHeader_button_left).performClick();
		idle();
		View templateButton = ShadowDialog.getLatestDialog().findViewById(R.id.editView_button_template);
		templateButton.performClick();
		idle();
		// No templates exist yet, so the template spinner is empty.
		assertEquals(0, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class, null).getCount());
		clickInDialog(R.string.global_button_cancel);

		// The template is saved after the dialog was first built. Reopening it must list the
		// template at position 0, and choosing it fills the editor.
		EntryTemplate morning = new EntryTemplate();
		morning.name = "Morning";
		morning.content = "Woke at:";
		morning.save(box);
		pickInDialog(templateButton, 0);
		assertEquals("Woke at:", text(view).getText().toString());

		// Threads started since the snapshot; exactly one must be an EditModel inner-class thread,
		// and it must end within 2 seconds of destroy.
		Set<Thread> workers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		workers.removeAll(before);
		controller.pause().stop().destroy();
		int ended = 0;
		for (Thread worker : workers)
			if (worker.getClass().getName().startsWith("com.quavetro.journal3.models.EditModel$")) {
				worker.join(2000);
				assertFalse(worker.isAlive());
				ended++;
			}
		assertEquals(1, ended);
	}
}
