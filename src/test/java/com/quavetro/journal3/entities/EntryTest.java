/*
 * Robolectric tests for Entry.delete and for the entry counts before and after a date. The helpers
 * save an entry, or a media row with a one-byte file, and then overwrite its hash column directly.
 * In these tests hash 2 marks an unsynced row, hash 1 a synced one, and hash 7 a row flagged as
 * deleted.
 */
package com.quavetro.journal3.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
	/**
	 * Each test gets its own DataBox, and tearDown closes it.
	 */
	private final DataBox box = new DataBox(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		box.close();
	}

	/**
	 * The hash is written with a raw update after save, so it holds exactly the value under test.
	 */
	private Entry entry(long date, long hash) {
		Entry entry = new Entry();
		entry.createdDate = date;
		assertTrue(entry.save(box));
		ContentValues cv = new ContentValues();
		cv.put("hash", hash);
		box.update("tableDiary", cv, "id=" + entry.id);
		return entry;
	}

	private Media media(Entry entry, long hash) {
		Media media = new Media();
		media.entryId = entry.id;
		media.type = 1;
		media.path = ".ultraMateHome3/1/1/multimedia/audio/" + entry.id + ".3gp";
		// The one-byte file is written at the stored media path, so the test can check later
		// whether delete removed it.
		assertTrue(PR.Methods.copyFile(new byte[]{1}, PR.Methods.getSDcardPath() + media.path));
		assertTrue(media.save(box));
		ContentValues cv = new ContentValues();
		cv.put("hash", hash);
		box.update("tableMedia", cv, "id=" + media.id);
		return media;
	}

	private long hashOf(String table, int id) {
		return DatabaseUtils.longForQuery(box.getDB(), "SELECT hash FROM " + table + " WHERE id=" + id, null);
	}

	@Test
	public void deleteRemovesAnUnsyncedEntryAndFlagsASyncedOneWithTheirMedia() {
		// External storage is marked as mounted before any media file is written under the SD card
		// path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Entry local = entry(100, 2);
		Media localMedia = media(local, 2);
		Entry synced = entry(200, 1);
		Media syncedMedia = media(synced, 1);

		// 0 means success: the unsynced entry's row, its media row and its media file are all
		// removed.
		assertEquals(0, Entry.delete(local.id, box, false));
		assertEquals(0, DatabaseUtils.queryNumEntries(box.getDB(), "tableDiary", "id=" + local.id));
		assertEquals(0, DatabaseUtils.queryNumEntries(box.getDB(), "tableMedia", "id=" + localMedia.id));
		assertFalse(new File(PR.Methods.getSDcardPath() + localMedia.path).exists());

		assertEquals(0, Entry.delete(synced.id, box, false));
		// The synced rows stay in the tables, but the entry and its media get hash 7.
		assertEquals(7, hashOf("tableDiary", synced.id));
		assertEquals(7, hashOf("tableMedia", syncedMedia.id));
		assertFalse(synced.reload(box));

		// An id that does not exist makes delete return -4.
		assertEquals(-4, Entry.delete(12345, box, false));
	}

	@Test
	public void countsBeforeAndAfterADateSkipDeletedEntries() {
		entry(100, 2);
		entry(150, 7);
		entry(200, 3);
		entry(300, 1);
		entry(350, 7);

		// The entries flagged with hash 7, at 150 and 350, are not counted. Before 200 counts only
		// the one at 100, so the date itself is excluded. After 200 counts only 300, and after 0
		// counts 100, 200 and 300.
		assertEquals(1, Entry.getEntryCountBeforeDate(box, 200));
		assertEquals(1, Entry.getEntryCountAfterDate(box, 200));
		assertEquals(3, Entry.getEntryCountAfterDate(box, 0));
	}
}
