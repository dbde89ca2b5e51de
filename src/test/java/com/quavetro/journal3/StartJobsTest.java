/*
 * Runs the password gate, the access password screen, the settings, the main tabs, the home screen
 * and the toolkit's shortcut, PDF export and reset jobs the way a user drives them. Each test
 * builds its activity through Robolectric, clicks views by id, runs the main looper and reads back
 * the started intents, toasts, broadcasts, files and SPC preferences. Preference 304 is read and
 * written as the access password in these tests, and preference 112 decides which view the entries
 * tab opens. A helper that picks the calendar in the settings is shared by two tests.
 */
package com.quavetro.journal3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** J1, J3, J4, J10, J17, J20, J21, J22: the start screen and the tools, run as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * Application context used for SPC, strings, files and the package manager in every test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Each test starts with external storage mounted, so the screens that need the card can run.
	 */
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a view and then runs the work it posted, so toasts, dialogs and started activities
	 * are there to be checked.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The app's toasts use their own layout, so the text is read from the message view inside it
	 * rather than from the toast text.
	 */
	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.toastMessageView_textView_message)).getText().toString();
	}

	/**
	 * Returns the class name of the next activity that was started, or null if none was started.
	 */
	private static String nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Presses a button of the app's own dialog that is showing now. */
	private static void dialogButton(int id) {
		// Uses the dialog shown last; the button id is found in that dialog's views only.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	@Test
	public void j1_passwordGate() {
		// With no access password stored, AuthView goes straight to StartView and finishes itself.
		Activity auth = Robolectric.buildActivity(AuthView.class).setup().get();
		assertEquals(StartView.class.getName(), nextStarted(auth));
		assertTrue(auth.isFinishing());

		new SPC(app).savePreferences(304, "secret");
		auth = Robolectric.buildActivity(AuthView.class).setup().get();
		// With a password stored, AuthView stays open and waits for input.
		assertFalse(auth.isFinishing());
		type(auth, R.id.authView_editText_password, "wrong");
		click(auth, R.id.authView_button_access);
		// A wrong password empties the field, shows the incorrect password toast and starts
		// nothing.
		assertEquals("", ((EditText) auth.findViewById(R.id.authView_editText_password)).getText().toString());
		assertEquals(app.getString(R.string.authView_toast_message_incorrectPassword), toastText());
		assertNull(nextStarted(auth));

		type(auth, R.id.authView_editText_password, "secret");
		click(auth, R.id.authView_button_access);
		// The right password opens StartView.
		assertEquals(StartView.class.getName(), nextStarted(auth));
	}

	@Test
	public void j10_accessPassword() {
		Activity view = Robolectric.buildActivity(PasswordView.class).setup().get();
		// With no password set, the old password field is hidden and only the new one and its
		// confirmation are asked for.
		assertEquals(View.GONE, view.findViewById(R.id.passwordView_editText_oldPassword).getVisibility());
		type(view, R.id.passwordView_editText_newPassword, "abc");
		type(view, R.id.passwordView_editText_confirmPassword, "abc");
		click(view, R.id.passwordView_button_set);
		// Matching new and confirm fields store the password under pref 304.
		assertEquals("abc", new SPC(app).getPreferences(304));

		type(view, R.id.passwordView_editText_oldPassword, "bad");
		type(view, R.id.passwordView_editText_newPassword, "xyz");
		type(view, R.id.passwordView_editText_confirmPassword, "xyz");
		click(view, R.id.passwordView_button_set);
		// A wrong old password leaves the stored one unchanged and shows the matching toast.
		assertEquals("abc", new SPC(app).getPreferences(304));
		assertEquals(app.getString(R.string.passwordView_toast_message_oldPasswordIncorrect), toastText());

		type(view, R.id.passwordView_editText_oldPassword, "abc");
		click(view, R.id.passwordView_button_remove);
		// Removing with the right old password stores an empty string instead of the password.
		assertEquals("", new SPC(app).getPreferences(304));
	}

	@Test
	public void j17_settingReachesSPC() {
		chooseCalendarInSettings();
		// Choosing the first item of the list preference, the calendar, stores 0 under pref 112.
		assertEquals(0, new SPC(app).getPreferences(112));
	}

	private static void chooseCalendarInSettings() {
		ActivityController<SettingsView> controller = Robolectric.buildActivity(SettingsView.class).setup();
		SettingsView settings = controller.get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The list preference's key is the SPC number as a string.
		ListPreference mode = (ListPreference) settings.findPreference("112");
		// Finds the screen position of that preference and clicks it there, which opens its choice
		// dialog.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (screen.getPreference(i) == mode) screen.onItemClick(null, null, i, 0);
		}
		idle();
		// Item 0 of the choice dialog is the calendar.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the calendar
		idle();
		controller.pause().stop().destroy(); // the user leaves the settings
	}

	/**
	 * Depth-first search that returns the first ListView under the given view, or null when there
	 * is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void j20_shortcutBroadcast() {
		Activity toolkit = Robolectric.buildActivity(ToolkitView.class).setup().get();
		click(toolkit, R.id.toolkitView_linearLayout_shortcutInstaller);
		// The shortcut installer's dialog has no list id to look up, so the first ListView in its
		// window is used.
		ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		list.performItemClick(null, 1, 1); // the second type in the list: entry type 3
		dialogButton(R.id.globalSelectionButtons_button1);

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// One click sends exactly one shortcut install broadcast.
		assertEquals(1, sent.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		// The shortcut name is taken from the same array position as the clicked row, index 1.
		assertEquals(app.getResources().getStringArray(R.array.toolkitView_label_shortcuts)[1],
				sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent opens = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(EditView.class.getName(), opens.getComponent().getClassName());
		assertEquals("com.quavetro.journal.action.CREATE_JOURNAL", opens.getAction());
		// The shortcut opens the editor with the entry type of the chosen row, 3, and -1 if the
		// extra were missing.
		assertEquals(3, opens.getIntExtra("entryType", -1));
	}

	/** Robolectric's TabHost keeps the tab's intent without starting it. */
	private static Intent tabIntent(StartView start) {
		// Reads the current tab's content intent from the TabHost shadow.
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(start.getTabHost()).getCurrentTabSpec()))
				.getContentAsIntent();
	}

	/** Starts the current tab's intent as StartView's child. */
	private static <T extends Activity> T currentTab(StartView start, Class<T> type) {
		Intent intent = tabIntent(start);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> child = Robolectric.buildActivity(type, intent);
		// The tab's activity is given StartView as its parent before setup, as it has when the tab
		// host starts it.
		shadowOf(child.get()).setParent(start);
		return child.setup().get();
	}

	private static String tabAfter(StartView start, int radio) {
		// Clicks a radio button of the tab bar and returns the class that the tab now holds.
		click(start, radio);
		return tabIntent(start).getComponent().getClassName();
	}

	@Test
	public void j3_mainTabs() {
		StartView start = Robolectric.buildActivity(StartView.class).setup().get();
		// Home is the tab shown at start.
		assertEquals(HomeView.class.getName(), tabIntent(start).getComponent().getClassName());
		assertEquals(ToolkitView.class.getName(), tabAfter(start, R.id.startView_radioButton_tools));
		assertEquals(EntriesListView.class.getName(), tabAfter(start, R.id.startView_radioButton_entries));
		assertEquals(HomeView.class.getName(), tabAfter(start, R.id.startView_radioButton_home));

		// With pref 112 set to 0, a new StartView makes the entries tab open the calendar view
		// instead of the list.
		new SPC(app).savePreferences(112, 0);
		start = Robolectric.buildActivity(StartView.class).setup().get();
		assertEquals(EntriesCalendarView.class.getName(), tabAfter(start, R.id.startView_radioButton_entries));
	}

	@Test
	public void j4_home() throws Exception {
		StartView start = Robolectric.buildActivity(StartView.class).setup().get();
		HomeView home = currentTab(start, HomeView.class);
		// With no quote stored, home shows the default quote, and the speaker is shown with a
		// leading tilde.
		assertEquals(app.getString(R.string.homeView_defaultQuote_content),
				((TextView) home.findViewById(R.id.homeView_textView_quoteContent)).getText().toString());
		assertEquals("~" + app.getString(R.string.homeView_defaultQuote_author),
				((TextView) home.findViewById(R.id.homeView_textView_quoteSpeaker)).getText().toString());

		// A portrait written straight into the portraits folder beside the databases folder.
		File portrait = new File(app.getDatabasePath("umDB").getParentFile().getParent(), "programFiles/portraits/p.png");
		portrait.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(portrait)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(home, R.id.homeView_imageView_portrait);
		// Two seconds on the main looper let the tapped portrait view load the picture.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		ImageView shown = (ImageView) home.findViewById(R.id.homeView_imageView_portrait);
		// The shown bitmap is the 30 pixel wide file written above.
		assertEquals(30, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		click(home, R.id.homeView_button_new);
		Intent editor = shadowOf(home).getNextStartedActivity();
		// The home screen's new button starts the editor with the create journal action.
		assertEquals(EditView.class.getName(), editor.getComponent().getClassName());
		assertEquals("com.quavetro.journal.action.CREATE_JOURNAL", editor.getAction());
	}

	@Test
	public void j22_exportPdf() {
		Activity toolkit = Robolectric.buildActivity(ToolkitView.class).setup().get();
		click(toolkit, R.id.toolkitView_linearLayout_exportPDF);
		// Without the exporter package installed, confirming the dialog opens a store search for
		// it with ACTION_VIEW.
		dialogButton(R.id.globalSelectionButtons_button1);
		Intent market = shadowOf(toolkit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.quavetro.exporter", market.getDataString());

		PackageInfo exporter = new PackageInfo();
		exporter.packageName = "com.quavetro.exporter";
		// Once the package manager knows the exporter package, the same click starts the export
		// action instead.
		shadowOf(app.getPackageManager()).installPackage(exporter);
		click(toolkit, R.id.toolkitView_linearLayout_exportPDF);
		assertEquals("com.quavetro.journal.action.EXPORT_PDF", shadowOf(toolkit).getNextStartedActivity().getAction());
	}

	@Test
	public void j21_reset() throws Exception {
		// Builds up state for the reset: an access password, the calendar setting, a media file on
		// the card, a portrait file and the database.
		new SPC(app).savePreferences(304, "secret");
		chooseCalendarInSettings();
		File media = new File(PR.Methods.getSDcardPath() + ".ultraMateHome3/media/a.jpg");
		media.getParentFile().mkdirs();
		media.createNewFile();
		File portrait = new File(app.getDatabasePath("umDB").getParentFile().getParent(), "programFiles/portraits/p.jpg");
		portrait.getParentFile().mkdirs();
		portrait.createNewFile();
		new DataBox(app).close();
		assertTrue(app.getDatabasePath("umDB").exists());

		StartView start = Robolectric.buildActivity(StartView.class).setup().get();
		click(start, R.id.startView_radioButton_tools);
		Activity toolkit = currentTab(start, ToolkitView.class);
		// The reset button is clicked in the tools tab, which runs as StartView's child, and then
		// confirmed in its dialog.
		click(toolkit, R.id.toolkitView_button_reset);
		dialogButton(R.id.globalSelectionButtons_button1);

		// The access password is cleared, the database file is deleted, and the media folder on
		// the card and the portraits folder are removed.
		assertEquals("", new SPC(app).getPreferences(304));
		assertFalse(app.getDatabasePath("umDB").exists());
		assertFalse(new File(PR.Methods.getSDcardPath() + ".ultraMateHome3").exists());
		assertFalse(portrait.getParentFile().exists());
		// The reset starts StartView again and finishes the old one.
		assertEquals(StartView.class.getName(), nextStarted(start));
		assertTrue(start.isFinishing());

		// Pref 112 is back to 1, its value after the reset.
		assertEquals(1, new SPC(app).getPreferences(112));
		// Settings show the defaults again, so choosing the calendar reaches SPC once more.
		chooseCalendarInSettings();
		assertEquals(0, new SPC(app).getPreferences(112));
	}
}
