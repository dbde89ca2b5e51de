/*
 * Runs the address, category, template and portrait managing screens through their lists, edit
 * panels, pickers and confirm dialogs, and checks what lands in the database, the preferences or
 * the portraits folder. Location, geocoder answers, picker results and storage state come from
 * Robolectric shadows. Most tests start from the list's last row, which opens the add panel or the
 * add flow. Work posted by the views is settled with the shared idle helper or with idleFor where
 * a timed window must pass.
 */
package com.quavetro.journal3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.Context;
import android.database.Cursor;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.entities.EntryCategory;
import com.quavetro.journal3.entities.EntryTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The managing screens of the toolkit, each run as its user runs it: J13, J14, J15, J16. */
@RunWith(RobolectricTestRunner.class)
public class ManageScreensTest {

	/**
	 * Runs every task that is due on the main looper. Clicks and saves in these screens post their
	 * follow-up work there.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's geocoder: PR makes its own Geocoder, so the answer is given to every instance. */
	@Implements(Geocoder.class)
	public static class GeocoderAnswer {
		/**
		 * Set by a test before the activity is built. Every Geocoder instance returns this list,
		 * whatever coordinates it is asked about.
		 */
		static List<android.location.Address> answer;

		@Implementation
		protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
			return answer;
		}
	}

	/** J13: "add" refreshes through LocationGetterBroadcast and the geocoder; OK stores the address. */
	@Test
	@Config(shadows = GeocoderAnswer.class)
	public void addressRefreshFillsThePanelAndSaveStoresIt() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider must be enabled, or the location manager offers no fix for that
		// provider.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.5);
		location.setLongitude(2.25);
		// The only location the receiver can find here is this last known fix.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		android.location.Address answer = new android.location.Address(Locale.US);
		answer.setAddressLine(0, "1 Quay Street, Paris");
		GeocoderAnswer.answer = Collections.singletonList(answer);

		AddressManageView view = Robolectric.buildActivity(AddressManageView.class).setup().get();
		ListView list = (ListView) view.findViewById(R.id.toolkitCommonView_listView_content);
		// The last row is the add row. Before any save the list holds only that row, which is why
		// the count is 1 here and 2 after the save.
		list.performItemClick(null, list.getCount() - 1, 0);
		idle();
		// the receiver answers with the best last known location after its 10 s window
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);

		// The coordinate label shows latitude and longitude in brackets, as the fix gave them.
		assertEquals("(48.5, 2.25)", ((TextView) view.findViewById(R.id.addressManageEdit_textView_coordinate)).getText().toString());
		EditText address = (EditText) view.findViewById(R.id.addressManageEdit_editText_address);
		assertEquals("1 Quay Street, Paris", address.getText().toString());
		((EditText) view.findViewById(R.id.addressManageEdit_editText_title)).setText("Office");
		// The first selection button is the panel's OK.
		view.findViewById(R.id.globalSelectionButtons_button1).performClick();
		idle();

		// One stored address plus the add row.
		assertEquals(2, list.getCount());
		DataBox box = new DataBox(app);
		// Reads the raw table so that the stored name, address and both coordinates are checked
		// apart from the list.
		Cursor c = box.query("tableAddressPool", new String[]{"name", "address", "latitude", "longitude"}, null, null, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals("Office", c.getString(0));
		assertEquals("1 Quay Street, Paris", c.getString(1));
		// Doubles are compared with a tolerance of 1e-9.
		assertEquals(48.5, c.getDouble(2), 1e-9);
		assertEquals(2.25, c.getDouble(3), 1e-9);
		c.close();
		box.close();
	}

	/** J13: a fix within the 10 s window answers once; a refresh left by the panel's cancel frees its button. */
	@Test
	public void addressRefreshAnswersOnceAndCancelFreesTheButton() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// No last known location is set here; the only fix comes from simulateLocation below.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AddressManageView view = Robolectric.buildActivity(AddressManageView.class).setup().get();
		ListView list = (ListView) view.findViewById(R.id.toolkitCommonView_listView_content);
		list.performItemClick(null, list.getCount() - 1, 0);
		idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(2.25);
		// Delivers the fix to the listeners that the refresh registered, inside the 10 s window.
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		// Counts the location answers broadcast on the application. A fix inside the window and
		// the end of the window must still give a single answer.
		int answers = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.quavetro.journal.broadcast.SEND_LOCATION".equals(intent.getAction())) {
				answers++;
			}
		}
		assertEquals(1, answers);
		assertEquals("(48.5, 2.25)", ((TextView) view.findViewById(R.id.addressManageEdit_textView_coordinate)).getText().toString());

		Button refresh = (Button) view.findViewById(R.id.addressManageEdit_button_refresh);
		// A second refresh is started and the panel is cancelled at once with the second selection
		// button.
		refresh.performClick();
		view.findViewById(R.id.globalSelectionButtons_button2).performClick();
		// Lets the 10 s window of the left-over refresh run out.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		// The refresh button is enabled again after the cancelled panel's refresh has ended.
		assertTrue(refresh.isEnabled());
	}

	/** J14: a category is added with the picker's icon; deleting it moves its entries to the default. */
	@Test
	public void categoryIsSavedWithItsIconAndDeletingItMovesItsEntries() {
		CategoryManageView view = Robolectric.buildActivity(CategoryManageView.class).setup().get();
		ListView list = (ListView) view.findViewById(R.id.toolkitCommonView_listView_content);
		list.performItemClick(null, list.getCount() - 1, 0);
		// Tapping the icon starts the picker for a result instead of opening an in-app dialog.
		view.findViewById(R.id.categoryManageEdit_imageView_icon).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		Bitmap picked = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.BLUE);
		// Returns a 24 by 24 bitmap in the "data" extra, which is where this screen reads the
		// picked icon from.
		shadowOf(view).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		((EditText) view.findViewById(R.id.categoryManageEdit_editText_name)).setText("Garden");
		view.findViewById(R.id.globalSelectionButtons_button1).performClick();
		idle();
		// The new category plus the add row.
		assertEquals(2, list.getCount());

		// Opens the database with the activity as context, on the same database the screen writes.
		DataBox box = new DataBox(view);
		Cursor c = box.query("tableCategoryDiary", new String[]{"id", "name", "icon"}, null, null, null);
		assertTrue(c.moveToFirst());
		int id = c.getInt(0);
		assertEquals("Garden", c.getString(1));
		byte[] icon = c.getBlob(2);
		// The stored blob decodes back to a 24 pixel wide bitmap, so the picked icon was stored
		// and not a default one.
		assertEquals(24, BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth());
		c.close();
		// Adds an entry in the new category straight to the diary table, so the delete below has
		// an entry to move.
		ContentValues entry = new ContentValues();
		entry.put("id", 2);
		entry.put("category", id);
		box.insert("tableDiary", entry);

		// Selects the category row by its database id before the context command is run on it.
		list.performItemClick(null, 0, id);
		// Context item 1 is the delete command. It asks for confirmation in a dialog.
		view.onContextItemSelected(new RoboMenuItem(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
		idle();
		assertEquals(1, list.getCount());
		// A single query gives both the number of categories left and the category of the entry.
		c = box.rawQuery("SELECT (SELECT COUNT(*) FROM tableCategoryDiary), category FROM tableDiary");
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		// The entry now carries the default category id rather than the deleted one.
		assertEquals(EntryCategory.getDefaultCategoryId(), c.getInt(1));
		c.close();
		box.close();
	}

	/** J14: the activity is recreated while the picker is open; the picked icon still lands in the edit panel. */
	@Test
	public void pickedIconLandsAfterTheActivityIsRecreated() {
		// The controller is kept so that the same activity can be recreated while the picker is
		// open.
		ActivityController<CategoryManageView> controller = Robolectric.buildActivity(CategoryManageView.class).setup();
		CategoryManageView view = controller.get();
		ListView list = (ListView) view.findViewById(R.id.toolkitCommonView_listView_content);
		list.performItemClick(null, list.getCount() - 1, 0);
		((EditText) view.findViewById(R.id.categoryManageEdit_editText_name)).setText("Garden");
		view.findViewById(R.id.categoryManageEdit_imageView_icon).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(view).getNextStartedActivityForResult();
		// Recreation returns a new activity instance; the picker result has to reach this new one.
		view = controller.recreate().get();
		// The result is handed to the recreated activity using the intent that the old one
		// started.
		shadowOf(view).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)));
		view.findViewById(R.id.globalSelectionButtons_button1).performClick();
		idle();

		DataBox box = new DataBox(view);
		Cursor c = box.query("tableCategoryDiary", new String[]{"name", "icon"}, null, null, null);
		assertTrue(c.moveToFirst());
		// The name typed before recreation survived and was saved together with the icon.
		assertEquals("Garden", c.getString(0));
		byte[] icon = c.getBlob(1);
		assertEquals(24, BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth());
		c.close();
		box.close();
	}

	/** J15: a stored template becomes the default; a new one made in EditView is set default and starts a new entry. */
	@Test
	public void defaultTemplateStartsANewEntry() {
		// Stores one template through the entity's own save before the screen is opened.
		DataBox box = new DataBox(RuntimeEnvironment.getApplication());
		EntryTemplate morning = new EntryTemplate();
		morning.name = "Morning";
		morning.content = "Woke at:";
		morning.save(box);
		box.close();
		TemplateManageView view = Robolectric.buildActivity(TemplateManageView.class).setup().get();
		// Pref 110 holds the id of the default template. With one stored template, opening the
		// screen makes that one the default.
		assertEquals(morning.id, new SPC(view).getPreferences(110));

		ListView list = (ListView) view.findViewById(R.id.toolkitCommonView_listView_content);
		// Here the add row starts EditView with a template action instead of opening a panel.
		list.performItemClick(null, list.getCount() - 1, 0);
		Intent create = shadowOf(view).getNextStartedActivity();
		assertEquals("com.quavetro.journal.action.CREATE_TEMPLATE", create.getAction());
		// Builds the editor from the very intent the screen started.
		EditView editor = Robolectric.buildActivity(EditView.class, create).setup().get();
		idle();
		((EditText) editor.findViewById(R.id.editView_editText_templateName)).setText("Evening");
		((EditText) ((ScrollView) editor.getTabHost().getCurrentView()).getChildAt(0)).setText("Today I:");
		// The header's right button saves the template.
		editor.findViewById(R.id.globalHeader_button_right).performClick();
		// The list shows the new template even though the result is given back as cancelled.
		shadowOf(view).receiveResult(create, Activity.RESULT_CANCELED, null);
		// The new template is first in the list.
		assertEquals("Evening", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		// Context item 2 makes the selected template the default.
		view.onContextItemSelected(new RoboMenuItem(2));

		// A new journal entry started the way the home button starts one.
		editor = Robolectric.buildActivity(EditView.class, new Intent(view, EditView.class)
				.setAction("com.quavetro.journal.action.CREATE_JOURNAL")).setup().get();
		idle();
		// The body of the first tab starts with the default template's content.
		assertEquals("Today I:", ((EditText) ((ScrollView) editor.getTabHost().getCurrentView()).getChildAt(0)).getText().toString());
	}

	/** J16: without a card the toast says so; with one, the picked picture lands in the portraits folder. */
	@Test
	public void portraitFromThePickerLandsInThePortraitsFolder() throws Exception {
		// With external storage removed, the add row must not start the picker.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PortraitManageView view = Robolectric.buildActivity(PortraitManageView.class).setup().get();
		ListView list = (ListView) view.findViewById(R.id.toolkitCommonView_listView_content);
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(shadowOf(view).getNextStartedActivityForResult());
		// The toast uses the app's own layout, so its text is read from that layout's message
		// view.
		assertEquals(view.getString(R.string.global_toast_message_needsSDCard),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessageView_textView_message)).getText().toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list.performItemClick(null, list.getCount() - 1, 0);
		ShadowActivity.IntentForResult picker = shadowOf(view).getNextStartedActivityForResult();
		// The picker is asked to write into the file at this output Uri. The test writes a 40 by
		// 27 PNG there itself.
		Uri output = (Uri) picker.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picked = Bitmap.createBitmap(40, 27, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result intent carries nothing; the screen reads the picture from the output file.
		shadowOf(view).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		idle();

		// The new portrait plus the add row.
		assertEquals(2, list.getCount());
		// Portraits live in programFiles/portraits beside the app's databases folder. The first
		// portrait is saved as 0.png.
		File portrait = new File(view.getDatabasePath("umDB").getParentFile().getParent(), "programFiles/portraits/0.png");
		assertEquals(40, BitmapFactory.decodeFile(portrait.getPath()).getWidth());
		// The picked file at the output path is removed once it is copied.
		assertFalse(new File(output.getPath()).exists());

		HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
		// Two seconds on the main looper give the home screen time to load and show the portrait.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		Drawable shown = ((ImageView) home.findViewById(R.id.homeView_imageView_portrait)).getDrawable();
		// The home screen shows the 40 pixel wide portrait that was just added.
		assertEquals(40, ((BitmapDrawable) shown).getBitmap().getWidth());
	}
}
