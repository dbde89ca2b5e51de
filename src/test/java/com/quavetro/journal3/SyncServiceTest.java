/*
 * Runs account, sync and password reset jobs against a SyncServer started for each test on the
 * loopback address with its data in a temporary folder. Setup points the server preference at that
 * server and hands the SyncService binder to any bindService call, so views reach the same running
 * service. The service's worker answers by broadcast and notification, so the waitFor helper runs
 * the main looper and polls until a condition holds. Shared helpers register an account, save an
 * entry with a picture and run a sync from HomeView, checking the progress broadcasts and the
 * final notification.
 */
package com.quavetro.journal3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.EntryCategory;
import com.quavetro.journal3.entities.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServer;

/** J11, J12 and J2 against the sync server stand-in, started here on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	/**
	 * Gives each test a fresh folder for the server's data files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SyncServer server;
	private File serverData;
	private Application app;
	private SPC spc;
	private SyncServiceBinder binder;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		serverData = folder.newFolder("server");
		// The port that the server actually bound is read back from getAddress below.
		server = SyncServer.start(0, serverData);
		spc = new SPC(app);
		// The app's server setting (pref 311, over the syncServer_address resource) names the stand-in.
		spc.savePreferences(311, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
		// As the system does, binding SyncService hands the views the running service's binder.
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		// The binder of the service created here is handed out for every bindService of
		// SyncService.
		binder = SyncServiceBinder.Stub.asInterface(service.onBind(new Intent(app, SyncService.class)));
		// Without this, the views' bindService would reach no service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), binder.asBinder());
	}

	@After
	public void tearDown() {
		// Stops the server after each test.
		server.stop();
	}

	@Test
	public void j11_registerThenTestRightAndWrongPassword() throws Exception {
		Activity manage = Robolectric.buildActivity(SyncAccountManageView.class).setup().get();
		// The register row starts SyncAccountEditView; the test builds that activity from the
		// started intent.
		manage.findViewById(R.id.syncAccountManageView_linearLayout_register).performClick();
		final Activity register = Robolectric.buildActivity(SyncAccountEditView.class,
				shadowOf(manage).getNextStartedActivity()).setup().get();
		idle();
		type(register, R.id.syncAccountEditView_editText_userName, "ann@example.org");
		type(register, R.id.syncAccountEditView_editText_newPassword, "secret1");
		type(register, R.id.syncAccountEditView_editText_confirmPassword, "secret1");
		register.findViewById(R.id.syncAccountEditView_button_positive).performClick();
		// The edit view finishes itself once the service's answer comes back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		});
		assertEquals("Register done", toastText());
		// A successful register stores the account and password under prefs 309 and 310.
		assertEquals("ann@example.org", spc.getPreferences(309));
		assertEquals("secret1", spc.getPreferences(310));

		// The fill row opens the edit view for an account that already exists.
		manage.findViewById(R.id.syncAccountManageView_linearLayout_fill).performClick();
		Activity existing = Robolectric.buildActivity(SyncAccountEditView.class,
				shadowOf(manage).getNextStartedActivity()).setup().get();
		idle();
		type(existing, R.id.syncAccountEditView_editText_oldPassword, "wrong");
		// The negative button tests the typed account against the server. A wrong password gives
		// the failure toast, and the stored one gives the ok toast.
		existing.findViewById(R.id.syncAccountEditView_button_negative).performClick();
		waitForToast("Test failed Incorrect account info");
		type(existing, R.id.syncAccountEditView_editText_oldPassword, "secret1");
		existing.findViewById(R.id.syncAccountEditView_button_negative).performClick();
		waitForToast("Test ok");
	}

	@Test
	public void j11_changePasswordWaitsForTheServiceAndNeedsTheStoredOldPassword() throws Exception {
		account("gil@example.org", "pw");
		Intent change = new Intent(app, SyncAccountEditView.class).putExtra(SyncAccountEditView.EXTRA_ACTION_INT, SyncAccountEditView.ACTION_CHANGE_PASSWORD);
		// The activity is not made visible and the looper is not run, so the service connection
		// has not arrived yet when the button is tapped.
		final Activity edit = Robolectric.buildActivity(SyncAccountEditView.class, change).create().start().postCreate(null).resume().get();
		type(edit, R.id.syncAccountEditView_editText_oldPassword, "pw");
		type(edit, R.id.syncAccountEditView_editText_newPassword, "pw2");
		type(edit, R.id.syncAccountEditView_editText_confirmPassword, "pw2");
		// tapped before the service has connected
		edit.findViewById(R.id.syncAccountEditView_button_positive).performClick();
		// Tapping before the connection is delivered gives the busy toast.
		assertEquals("Service busy", toastText());
		// Running the looper delivers the service connection.
		idle();

		type(edit, R.id.syncAccountEditView_editText_oldPassword, "wrong");
		edit.findViewById(R.id.syncAccountEditView_button_positive).performClick();
		// The wrong old password is rejected at once against pref 310, with no wait, and the
		// stored password stays as it was.
		assertEquals("Old password incorrect", toastText());
		assertEquals("pw", spc.getPreferences(310));

		type(edit, R.id.syncAccountEditView_editText_oldPassword, "pw");
		edit.findViewById(R.id.syncAccountEditView_button_positive).performClick();
		// The change finishes the activity once the server has accepted it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals("Change ok", toastText());
		// The new password replaces the stored one in pref 310.
		assertEquals("pw2", spc.getPreferences(310));
	}

	@Test
	public void j12_syncTappedBeforeTheServiceConnectsSaysItIsBusy() {
		// The same lifecycle without making the activity visible or running the looper, so no
		// connection exists when sync is tapped.
		Activity home = Robolectric.buildActivity(HomeView.class).create().start().postCreate(null).resume().get();
		home.findViewById(R.id.homeView_button_sync).performClick();
		assertEquals("Service busy", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j12_entryWithPictureGoesUpAndComesBackAfterReset() throws Exception {
		account("bob@example.org", "pw");
		Media picture = entryWithPicture();
		// The picture's bytes are kept to compare them with the file that comes back after the
		// reset.
		byte[] pictureBytes = Files.readAllBytes(new File(PR.Methods.getSDcardPath() + picture.path).toPath());

		syncFromHome();
		// After the upload, the server's account file holds the entry's text.
		assertTrue(new String(Files.readAllBytes(new File(serverData, "accounts.json").toPath()), StandardCharsets.UTF_8)
				.contains("Planted tulips today"));

		// The app is reset as ToolkitView's reset does, then the account is entered again.
		spc.resetAll();
		DataBox.destroy(app);
		PR.Methods.removeFolder(new File(PR.Methods.getSDcardPath() + ".ultraMateHome3"));
		// The input action lets an existing account be typed in again.
		Intent input = new Intent(app, SyncAccountEditView.class).putExtra(SyncAccountEditView.EXTRA_ACTION_INT, SyncAccountEditView.ACTION_INPUT);
		Activity edit = Robolectric.buildActivity(SyncAccountEditView.class, input).setup().get();
		type(edit, R.id.syncAccountEditView_editText_userName, "bob@example.org");
		type(edit, R.id.syncAccountEditView_editText_oldPassword, "pw");
		edit.findViewById(R.id.syncAccountEditView_button_positive).performClick();

		// This sync brings the account's data back down into the empty database.
		syncFromHome();
		DataBox box = new DataBox(app);
		// Joins the entry, its category and its media row, so a single row proves all three came
		// back and stayed linked.
		Cursor c = box.rawQuery("SELECT tableDiary.content, tableCategoryDiary.name, tableMedia.path, tableMedia.isFileValid"
				+ " FROM tableDiary, tableCategoryDiary, tableMedia"
				+ " WHERE tableDiary.category = tableCategoryDiary.id AND tableMedia.entryId = tableDiary.id");
		assertTrue(c.moveToFirst());
		assertEquals("Planted tulips today", c.getString(0));
		assertEquals("Garden", c.getString(1));
		assertEquals(picture.path, c.getString(2));
		// isFileValid is 1, so the downloaded picture file is marked as present.
		assertEquals(1, c.getInt(3));
		c.close();
		box.close();
		// The downloaded picture is byte for byte the uploaded one.
		assertTrue(java.util.Arrays.equals(pictureBytes, Files.readAllBytes(new File(PR.Methods.getSDcardPath() + picture.path).toPath())));
		// A thumbnail file is also made for the picture, with the same size argument 3 used here.
		assertTrue(new File(PR.Methods.getSDcardPath() + Media.getNameForThumbNailGallery(picture.path, 3)).isFile());
	}

	@Test
	public void j2_forgotPasswordTakesTheNewAccessPasswordFromTheServer() throws Exception {
		spc.savePreferences(304, "old");
		final Activity auth = Robolectric.buildActivity(AuthView.class).setup().get();
		auth.findViewById(R.id.authView_button_forgot).performClick();
		// With no sync account stored, the reset dialog answers with the empty account message.
		clickDialogButton("Reset");
		assertTrue(dialogText().contains(app.getString(R.string.authView_dialog_message_syncAccountEmpty)));

		account("cy@example.org", "pw");
		auth.findViewById(R.id.authView_button_forgot).performClick();
		clickDialogButton("Reset");
		// Waits until the worker has replaced the old access password.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !"old".equals(spc.getPreferences(304));
			}
		});
		// The server writes mail to outbox.txt. The pattern takes the word after the colon on the
		// body line of the message sent to this account.
		Matcher mailed = Pattern.compile("To: cy@example.org\nSubject: Your new access password[^\n]*\n[^\n]*\n\n[^\n]*: (\\w+)")
				.matcher(new String(Files.readAllBytes(new File(serverData, "outbox.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(mailed.find());
		// The stored access password is the one that was mailed.
		assertEquals(mailed.group(1), spc.getPreferences(304));
		assertTrue(dialogText().contains(app.getString(R.string.authView_dialog_message_resetDone)));
		// The new access password shows in no notification.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		// The mailed password opens StartView.
		type(auth, R.id.authView_editText_password, mailed.group(1));
		auth.findViewById(R.id.authView_button_access).performClick();
		assertEquals(StartView.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletedEntryStaysDeletedWithItsPicture() throws Exception {
		account("dan@example.org", "pw");
		Media picture = entryWithPicture();
		syncFromHome();
		DataBox box = new DataBox(app);
		// Deletes the synced entry locally; the next sync must send the deletion up.
		Entry.delete(picture.entryId, box, false);
		syncFromHome();
		// No entry and no media row came back from the server.
		assertEquals(0, box.rawQuery("SELECT id FROM tableDiary UNION SELECT id FROM tableMedia").getCount());
		box.close();
		// The picture file is gone, and the server data no longer mentions the entry.
		assertTrue(!new File(PR.Methods.getSDcardPath() + picture.path).exists());
		assertTrue(!new String(Files.readAllBytes(new File(serverData, "accounts.json").toPath()), StandardCharsets.UTF_8).contains("tulips"));
	}

	@Test
	public void syncedRowsAFreshAccountNeverHadSurviveAndGoUp() throws Exception {
		account("eve@example.org", "pw");
		entryWithPicture();
		syncFromHome();
		// Switching to a second account that never synced keeps the rows that were synced under
		// the first account.
		account("fay@example.org", "pw");
		syncFromHome();
		DataBox box = new DataBox(app);
		// One entry, one media row and one category are left, with none doubled.
		assertEquals(3, box.rawQuery("SELECT id FROM tableDiary UNION ALL SELECT id FROM tableMedia UNION ALL SELECT id FROM tableCategoryDiary").getCount());
		box.close();
		// Reads the second account's object from the server's account file.
		String fay = new JSONObject(new String(Files.readAllBytes(new File(serverData, "accounts.json").toPath()), StandardCharsets.UTF_8))
				.getJSONObject("fay@example.org").toString();
		assertTrue(fay.contains("Planted tulips today") && fay.contains("Garden") && fay.contains("tulips.jpg"));
		// The picture went up into fay's own folder beside eve's.
		assertEquals(2, new File(serverData, "files").list().length);
	}

	/** An entry in a new category with a picture file, saved as the editor saves them. */
	private Media entryWithPicture() throws Exception {
		// Saves the category, then the entry in it, then writes the picture file, and only then
		// saves the media row pointing at it.
		DataBox box = new DataBox(app);
		EntryCategory category = new EntryCategory();
		category.name = "Garden";
		category.save(box, app);
		Entry entry = new Entry();
		entry.content = "Planted tulips today";
		entry.category = category.id;
		entry.save(box);
		Media picture = new Media();
		picture.entryId = entry.id;
		picture.type = 3;
		// The media path is relative; the card path is put in front of it wherever the file is
		// read or written.
		picture.path = Media.generateMediaFolderPath(entry.createdDate, 3, 2) + "tulips.jpg";
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff22aa44);
		// The media folder may not exist yet, so it is created before the file is written.
		new File(PR.Methods.getSDcardPath() + picture.path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(PR.Methods.getSDcardPath() + picture.path);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		picture.save(box);
		box.close();
		return picture;
	}

	/** A registered account entered as prefs 309 and 310. */
	private void account(String account, String password) throws Exception {
		// Old broadcasts are cleared so that the wait below ends only on the answer to this
		// register call.
		shadowOf(app).clearBroadcastIntents();
		// Registers through the binder directly, with no screen involved.
		binder.registerAccount(account, password);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(app).getBroadcastIntents().isEmpty();
			}
		});
		// Stores the account in the preferences only after the server has answered.
		spc.savePreferences(309, account);
		spc.savePreferences(310, password);
	}

	/** Home's sync button, then the result notification; the progress steps went out before it. */
	private void syncFromHome() throws Exception {
		// A fresh HomeView for each sync. It is destroyed at the end so that it does not stay
		// bound.
		ActivityController<HomeView> controller = Robolectric.buildActivity(HomeView.class).setup();
		Activity home = controller.get();
		// Running the looper delivers the service connection before sync is tapped.
		idle();
		// Cleared so that only this sync's progress broadcasts are counted below.
		shadowOf(app).clearBroadcastIntents();
		home.findViewById(R.id.homeView_button_sync).performClick();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the one notification no longer shows the progress text, which means the sync
		// has ended.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Notification> all = shadowOf(manager).getAllNotifications();
				return all.size() == 1 && !"Sync select to cancel".equals(shadowOf(all.get(0)).getContentText());
			}
		});
		assertEquals("Sync done", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
		List<Integer> steps = new ArrayList<Integer>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.quavetro.journal.broadcast.SYNC_START_DOING".equals(intent.getAction())) {
				steps.add(intent.getIntExtra("extraStep", 0));
			}
		}
		// The three steps were broadcast in order, once each.
		assertEquals("[1, 2, 3]", steps.toString());
		// Clears the notifications, so the next sync's wait again sees a single notification.
		manager.cancelAll();
		controller.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The worker thread answers by broadcast: run the main looper until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times with 50 ms between tries, about ten seconds, running the main
		// looper before each check.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		// The condition never held within the allowed tries.
		throw new AssertionError("timed out");
	}

	private void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The latest toast's text is compared on each poll, so an earlier toast does not
				// end the wait.
				return text.equals(toastText());
			}
		});
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessageView_textView_message)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void clickDialogButton(String text) {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (View view : views(dialog.getWindow().getDecorView())) {
			// Skips hidden buttons, so a button with the same text that is not showing is never
			// clicked.
			if (view instanceof Button && text.contentEquals(((Button) view).getText()) && view.isShown()) {
				view.performClick();
				idle();
				return;
			}
		}
		// No button with that text is showing in the latest dialog.
		throw new AssertionError("no button " + text);
	}

	private static String dialogText() {
		StringBuilder text = new StringBuilder();
		for (View view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
			// Button extends TextView, so buttons are left out to keep only the dialog's message
			// text, one view per line.
			if (view instanceof TextView && !(view instanceof Button)) {
				text.append(((TextView) view).getText()).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Lists the root and then every view under it, depth-first and parents before their children.
	 */
	private static List<View> views(View root) {
		List<View> result = new ArrayList<View>();
		result.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				result.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return result;
	}
}
