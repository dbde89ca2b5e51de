/*
 * Runs the backup and restore screens end to end under Robolectric and checks what they leave in
 * the database and on the emulated card. Each test seeds data, either through DataBox and files
 * under the card path or as hand-built zip archives in the current or old layout. It then drives
 * BackupView, RecoverView and FileBrowserView by clicks and dialog buttons. Because the screens do
 * their work on worker threads, the helpers poll: waitForState idles the main looper until the
 * status line changes, and restore waits for RecoverView's handler before it clicks start. The app
 * context and the portraits folder are set up fresh before each test.
 */
package com.quavetro.journal3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.data.ZipUtil;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.Media;
import com.quavetro.journal3.external.DataCentre;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J18 backup and J19 restore, through BackupView, RecoverView and FileBrowserView. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	/**
	 * Application context from Robolectric, reset before every test; the database paths and the
	 * portraits folder are derived from it.
	 */
	private Context app;
	/**
	 * Portraits folder beside the app's database folder; backups must carry it and restores must
	 * rebuild it.
	 */
	private File portraits;

	/**
	 * Marks external storage as mounted before each test, since archives, media and notes are all
	 * written under the card path.
	 */
	@Before
	public void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Climbs two levels from the database file, then appends the portraits folder. For
		// example, <app>/databases/umDB becomes <app>/programFiles/portraits.
		portraits = new File(app.getDatabasePath("umDB").getParentFile().getParent(), "programFiles/portraits");
	}

	/** Idles the main looper until the state line starts with the text (the work runs on a thread). */
	private static void waitForState(TextView state, String text) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 seconds. Each round idles the main looper so that
		// text posted from the worker thread reaches the TextView.
		for (int i = 0; i < 200 && !state.getText().toString().startsWith(text); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Compares only the prefix, and cuts at the shorter length so a short status cannot throw.
		// On timeout the failure shows what the line began with, e.g. "Backup" against "Backup
		// done".
		assertEquals(text, state.getText().toString().substring(0, Math.min(text.length(), state.getText().length())));
	}

	/**
	 * Real image bytes from a blank 64×48 bitmap at quality 90. They are also stored under .png
	 * names for the portraits, so only the bytes matter, not the extension.
	 */
	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The automatic search dialog's list of backups (it has no id). */
	private static ListView findList(View view) {
		// Depth-first search that returns the first ListView met, or null if the tree holds none.
		if (view instanceof ListView) return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Starts the restore of the file RecoverView shows as ready and waits for its end. */
	private static void restore(RecoverView view, String expected) throws InterruptedException {
		// Waits up to 100 × 20 ms for RecoverView's worker to publish its handler, so the start
		// click never comes before the worker exists.
		for (int i = 0; i < 100 && view.handlerRecover == null; i++) Thread.sleep(20);
		view.findViewById(R.id.recoverView_button_start).performClick();
		// The first button of the confirmation dialog accepts the restore.
		ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
		waitForState((TextView) view.findViewById(R.id.recoverView_textView_info), expected);
	}

	/** J18 + J19: backup, reset, restore found automatically: the entry, its picture and the portraits are back. */
	@Test
	public void backupThenRestoreIntoAResetApp() throws Exception {
		// Seeds one entry with one picture media row, writes the picture and two portraits to
		// disk, and only then starts the backup.
		DataBox box = new DataBox(app);
		Entry entry = new Entry();
		entry.content = "A day at the sea";
		entry.save(box);
		Media picture = new Media();
		picture.entryId = entry.id;
		// Media type 3 is used consistently: here, in the folder path and in the thumbnail name
		// checked after the restore.
		picture.type = 3;
		picture.path = Media.generateMediaFolderPath(entry.createdDate, 3, 2) + "sea.jpg";
		picture.save(box);
		box.close();
		// copyFile returns true on success; the picture must exist on disk for the backup to
		// include it.
		assertTrue(PR.Methods.copyFile(jpeg(), PR.Methods.getSDcardPath() + picture.path));
		// Two portraits are written, so the final count of 2 shows the whole folder came back.
		PR.Methods.copyFile(jpeg(), portraits + "/0.png");
		PR.Methods.copyFile(jpeg(), portraits + "/1.png");

		BackupView backup = Robolectric.buildActivity(BackupView.class).setup().get();
		// Short pause before clicking start, because the backup screen sets up its work on another
		// thread.
		Thread.sleep(100);
		backup.findViewById(R.id.backupView_button_start).performClick();
		waitForState((TextView) backup.findViewById(R.id.backupView_textView_info), "Backup done");
		// an old version's archive of the same name comes first in the list
		zip(new File(PR.Methods.getSDcardPath() + "Ultra_Mate2_Backup_Folder/" + backup.backupFileName + ".zip"), "notes.txt", "hello".getBytes());

		// the reset of the toolkit
		new SPC(app).resetAll();
		// Deletes the database, the media home folder and the portraits after the preferences
		// reset, so anything found later can only come from the restore.
		DataBox.destroy(app);
		PR.Methods.removeFolder(new File(PR.Methods.getSDcardPath() + ".ultraMateHome3"));
		PR.Methods.removeFolder(portraits);

		RecoverView recover = Robolectric.buildActivity(RecoverView.class).setup().get();
		// The auto radio button opens a dialog listing the found backups. Row 1 is this test's
		// backup, because the fake archive with the same name is listed first.
		recover.findViewById(R.id.recoverView_radioButton_auto).performClick();
		ListView files = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		files.setItemChecked(1, true);
		ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
		restore(recover, app.getString(R.string.recoverView_text_recoverDone));

		box = new DataBox(app);
		// Joins the media row to its entry through entryId, which checks that the restore kept the
		// link between the two tables.
		Cursor c = box.rawQuery("SELECT content, path FROM tableDiary, tableMedia WHERE entryId = tableDiary.id");
		assertTrue(c.moveToFirst());
		assertEquals("A day at the sea", c.getString(0));
		String path = c.getString(1);
		c.close();
		box.close();
		assertTrue(new File(PR.Methods.getSDcardPath() + path).isFile());
		// The gallery thumbnail must also exist, whether the restore copies it or builds it again.
		assertTrue(new File(PR.Methods.getSDcardPath() + Media.getNameForThumbNailGallery(path, 3)).isFile());
		assertEquals(2, portraits.list().length);
	}

	/** Writes a zip holding each (name, bytes) pair, folders first as ZipUtil.unzip needs them. */
	private static void zip(File target, Object... namesAndBytes) throws Exception {
		// Creates the backup folder if it is absent. The archive is written exactly as given: an
		// entry with null bytes has no content, which is how the folder entries ending in "/" are
		// made.
		target.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			// Arguments come as (name, bytes) pairs. An odd count would index past the end of the
			// array on its last name.
			for (int i = 0; i < namesAndBytes.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
				if (namesAndBytes[i + 1] != null) out.write((byte[]) namesAndBytes[i + 1]);
			}
		}
	}

	/**
	 * Reads a private static String constant of DataCentre by reflection. get(null) works only
	 * because the field is static.
	 */
	private static String schema(String name) throws Exception {
		Field field = DataCentre.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(null);
	}

	/** An old version's empty database, with the tables that DataCentre makes. */
	private SQLiteDatabase oldDatabase() throws Exception {
		// Creates the database in the cache folder under DataCentre.DB_NAME; the tests then zip
		// this same file as the old archive's database.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getCacheDir(), DataCentre.DB_NAME), null);
		for (String table : new String[]{"DIARY", "MEDIA", "ADDRESS_POOL", "CATEGORY_DIARY", "ENTRY_TEMPLATE"})
			db.execSQL(schema("CREATE_TABLE_" + table));
		// Sets the user version to 2 on the old-format database.
		db.setVersion(2);
		return db;
	}

	/** J19: an archive with no database is illegal; an old version's archive, picked in the file browser, restores. */
	@Test
	public void restoreOfAnOldVersionArchivePickedInTheFileBrowser() throws Exception {
		File oldDb = new File(app.getCacheDir(), DataCentre.DB_NAME);
		SQLiteDatabase db = oldDatabase();
		// The old database holds one category (id 1, with an icon blob), entry 5 in that category,
		// a picture media row, an address and a template. Every old table therefore has something
		// that must carry over into the new schema.
		db.execSQL("INSERT INTO tableCategoryDiary (categoryDiaryId, categoryDiaryName, categoryDiaryIcon) VALUES (1, 'Garden', ?)", new Object[]{jpeg()});
		db.execSQL("INSERT INTO tableDiary (entryId, entryCategory, entryContent, entryCreatedDate) VALUES (5, 1, 'Old roses', 1300000000000)");
		String oldPath = "/.ultraMateHome/2011/3/multimedia/picture/rose.jpg";
		db.execSQL("INSERT INTO tableMedia (mediaDiaryId, mediaSavingPath, mediaType) VALUES (5, ?, 3)", new Object[]{oldPath});
		db.execSQL("INSERT INTO tableAddressPool (addressPoolName, addressPoolAddress) VALUES ('Home', '2 Elm Road')");
		db.execSQL("INSERT INTO tableEntryTemplate (entryTemplateName, entryTemplateContent) VALUES ('Diary', 'Today:')");
		db.close();
		String backups = PR.Methods.getSDcardPath() + "Ultra_Mate2_Backup_Folder/";
		// The database goes in as "ultraMateII", and the folder entries come before the picture.
		// oldPath.substring(1) drops the leading slash so the name is relative, and a portrait is
		// included as well.
		zip(new File(backups + "old.zip"), "ultraMateII", java.nio.file.Files.readAllBytes(oldDb.toPath()),
				".ultraMateHome/", null, ".ultraMateHome/2011/", null, ".ultraMateHome/2011/3/", null,
				".ultraMateHome/2011/3/multimedia/", null, ".ultraMateHome/2011/3/multimedia/picture/", null,
				oldPath.substring(1), jpeg(), "portraits/", null, "portraits/me.jpg", jpeg());
		// This archive in the new backup folder has no database. The next step selects row 1 of
		// the auto list and expects the illegal-file message.
		zip(new File(PR.Methods.getSDcardPath() + "UltraMate3Backup/notes.zip"), "notes.txt", "hello".getBytes());

		RecoverView recover = Robolectric.buildActivity(RecoverView.class).setup().get();
		recover.findViewById(R.id.recoverView_radioButton_auto).performClick();
		findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setItemChecked(1, true);
		ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
		// Lets the dialog's selection settle before restore polls for the handler and clicks
		// start.
		Thread.sleep(100);
		restore(recover, app.getString(R.string.recoverView_text_illegalBackupFile));

		// The manual radio button starts FileBrowserView for a result. The test builds that
		// activity from the captured intent, opens the folder, picks old.zip, confirms, and then
		// hands the browser's result code and intent back to RecoverView.
		recover.findViewById(R.id.recoverView_radioButton_manu).performClick();
		Intent pick = shadowOf(recover).getNextStartedActivityForResult().intent;
		FileBrowserView browser = Robolectric.buildActivity(FileBrowserView.class, pick).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.fileBrowserView_listView_list);
		clickRow(list, "Ultra_Mate2_Backup_Folder");
		clickRow(list, "old.zip");
		ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
		assertTrue(browser.isFinishing());
		shadowOf(recover).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		restore(recover, app.getString(R.string.recoverView_text_recoverDone));

		DataBox box = new DataBox(app);
		// Maps the old columns onto the new ones: the entry's category must point at the restored
		// "Garden" row, and its media must point at the entry.
		Cursor c = box.rawQuery("SELECT content, name, path FROM tableDiary, tableCategoryDiary, tableMedia"
				+ " WHERE category = tableCategoryDiary.id AND entryId = tableDiary.id");
		assertTrue(c.moveToFirst());
		assertEquals("Old roses", c.getString(0));
		assertEquals("Garden", c.getString(1));
		assertTrue(new File(PR.Methods.getSDcardPath() + c.getString(2)).isFile());
		c.close();
		// Two scalar subqueries return the restored address and template in a single row.
		c = box.rawQuery("SELECT (SELECT address FROM tableAddressPool), (SELECT content FROM tableEntryTemplate)");
		c.moveToFirst();
		assertEquals("2 Elm Road", c.getString(0));
		assertEquals("Today:", c.getString(1));
		c.close();
		box.close();
		// Only me.jpg was in the archive's portraits folder, so it must be the single file listed.
		assertEquals("me.jpg", portraits.list()[0]);
	}

	/** J19: an entry whose custom category is missing from its backup fails the restore, which then adds nothing, in both formats. */
	@Test
	public void restoreOfAnEntryWithoutItsCategoryFailsAndAddsNothing() throws Exception {
		// A second database named "broken", in the current format, has an address and an entry
		// whose category 7 has no row. It is zipped as "umDB" in the new backup folder.
		DataBox broken = new DataBox(app, "broken");
		broken.getDB().execSQL("INSERT INTO tableAddressPool (id, address) VALUES (1, '2 Elm Road')");
		broken.getDB().execSQL("INSERT INTO tableDiary (id, category, content) VALUES (1, 7, 'Lost')");
		broken.close();
		zip(new File(PR.Methods.getSDcardPath() + "UltraMate3Backup/new.zip"), "umDB", Files.readAllBytes(app.getDatabasePath("broken").toPath()));
		SQLiteDatabase db = oldDatabase();
		// The same broken data in the old format: an address, and entry 5 pointing at the missing
		// category 7.
		db.execSQL("INSERT INTO tableAddressPool (addressPoolName, addressPoolAddress) VALUES ('Home', '2 Elm Road')");
		db.execSQL("INSERT INTO tableDiary (entryId, entryCategory, entryContent) VALUES (5, 7, 'Lost')");
		db.close();
		zip(new File(PR.Methods.getSDcardPath() + "Ultra_Mate2_Backup_Folder/old.zip"), "ultraMateII",
				Files.readAllBytes(new File(app.getCacheDir(), DataCentre.DB_NAME).toPath()));

		// Round 0 restores auto-list row 0 and round 1 restores row 1, one per format. Each must
		// report failure on a fresh RecoverView.
		for (int i = 0; i < 2; i++) {
			RecoverView recover = Robolectric.buildActivity(RecoverView.class).setup().get();
			recover.findViewById(R.id.recoverView_radioButton_auto).performClick();
			findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setItemChecked(i, true);
			ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
			restore(recover, app.getString(R.string.recoverView_text_recoverFailed));
		}
		// Both counts are 0, so a failed restore also dropped the valid address row instead of
		// keeping part of the data.
		DataBox box = new DataBox(app);
		Cursor c = box.rawQuery("SELECT (SELECT COUNT(*) FROM tableDiary), (SELECT COUNT(*) FROM tableAddressPool)");
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		assertEquals(0, c.getInt(1));
		c.close();
		box.close();
	}

	/** J18, J19: leaving the backup and restore screens ends their worker threads. */
	@Test
	public void leavingTheScreensEndsTheirWorkers() throws Exception {
		ActivityController<BackupView> backup = Robolectric.buildActivity(BackupView.class).setup();
		ActivityController<RecoverView> recover = Robolectric.buildActivity(RecoverView.class).setup();
		// Waits up to 2 seconds for both screens to publish their worker handlers. The worker
		// threads are then read from the handlers' loopers.
		for (int i = 0; i < 100 && (backup.get().handlerWorker == null || recover.get().handlerRecover == null); i++) Thread.sleep(20);
		Thread backupWorker = backup.get().handlerWorker.getLooper().getThread();
		Thread recoverWorker = recover.get().handlerRecover.getLooper().getThread();
		// Runs both screens through pause, stop and destroy, then gives each worker 2 seconds to
		// end before checking that it is no longer alive.
		backup.pause().stop().destroy();
		recover.pause().stop().destroy();
		backupWorker.join(2000);
		recoverWorker.join(2000);
		assertFalse(backupWorker.isAlive());
		assertFalse(recoverWorker.isAlive());
	}

	/** A single file zipped alone unzips under its own name. */
	@Test
	public void aSingleFileZipsUnderItsName() throws Exception {
		File note = new File(app.getCacheDir(), "note.txt");
		Files.write(note.toPath(), "hello".getBytes());
		// Zips one plain file and unzips it into "out". The file must come back as out/note.txt
		// with its text intact.
		ZipUtil.zip(app.getCacheDir() + "/note.zip", note);
		ZipUtil.unzip(app.getCacheDir() + "/note.zip", app.getCacheDir() + "/out");
		assertEquals("hello", new String(Files.readAllBytes(new File(app.getCacheDir(), "out/note.txt").toPath())));
	}

	private static void clickRow(ListView list, String name) {
		// Idles first so the list's adapter has its rows. Each row is then built with getView and
		// searched for the exact text.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (findText(row, name)) {
				// Clicks the matching row with its position as both the position and the id. If no
				// row matches, an AssertionError names the missing text.
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private static boolean findText(View view, String text) {
		// Exact, whole-text match on any TextView, searched recursively through ViewGroups.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}
}
