/*
 * Robolectric tests for PR.Methods. copyFile is called with a byte array, a path and a File as
 * source, and it returns true or false. insertFromJS reads records that DataBox.collectAsJS built
 * in one database and writes them into a second database, named "peerDB".
 */
package com.quavetro.journal3.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PRMethodsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyFileMakesFoldersOverwritesAndFailsOnMissingSource() throws Exception {
		File source = tmp.newFile("src.txt");
		Files.write(source.toPath(), "new".getBytes("UTF-8"));
		File target = new File(tmp.getRoot(), "a/b/c/target.txt");

		// Writing bytes to a/b/c/target.txt succeeds although a/b/c does not exist yet, so the
		// missing folders are created.
		assertTrue(PR.Methods.copyFile(new byte[]{'o', 'l', 'd', '!'}, target.getPath()));
		assertTrue(PR.Methods.copyFile(source.getPath(), target.getPath()));
		// The four bytes "old!" are fully replaced by the three bytes "new", with no old byte left
		// over.
		assertEquals("new", new String(Files.readAllBytes(target.toPath()), "UTF-8"));

		String other = new File(tmp.getRoot(), "x/y.txt").getPath();
		// A missing source fails for both the File and the path overloads.
		assertFalse(PR.Methods.copyFile(new File(tmp.getRoot(), "missing"), other));
		assertFalse(PR.Methods.copyFile(tmp.getRoot().getPath() + "/missing", other));
		// A failed copy leaves no target file behind.
		assertFalse(new File(other).exists());
	}

	/**
	 * A row goes out through DataBox.collectAsJS and comes back into another database through
	 * insertFromJS: every type slot survives, the hash is stored as (hash << 10) | 1, and a second
	 * record with the same id updates the row. The second import pairs keys and columns whose
	 * groups sit on other rows, as GoogleWeather's map does.
	 */
	@Test
	public void insertFromJSRoundTripThroughCollectAsJS() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The table has one column for each stored type, plus hash with a default of 0.
		String create = "CREATE TABLE tableProbe(id INTEGER PRIMARY KEY AUTOINCREMENT, n INTEGER, b BLOB,"
				+ " d REAL, l LONG, s TEXT, hash LONG DEFAULT 0)";
		DataBox local = new DataBox(context);
		DataBox peer = new DataBox(context, "peerDB");
		local.getDB().execSQL(create);
		peer.getDB().execSQL(create);

		ContentValues cv = new ContentValues();
		cv.put("id", 5);
		cv.put("n", 7);
		cv.put("b", new byte[]{1, 2, 3});
		cv.put("d", 1.5);
		cv.put("l", 1234567890123L);
		cv.put("s", "hello");
		local.insert("tableProbe", cv);

		// Each row of columns is one type slot, matched to this table's column types: row 0 is
		// integers (id, n), then blob, real, long and text. map gives the JSON key for each column
		// in the same place.
		String[][] columns = {{"id", "n"}, {"b"}, {"d"}, {"l"}, {"s"}};
		String[][] map = {{"id", "nn"}, {"bb"}, {"dd"}, {"ll"}, {"ss"}};
		JSONObject sent = local.collectAsJS("tableProbe", new String[]{"id", "n", "b", "d", "l", "s"},
				columns, map, new String[][]{{"id"}, {}, {}, {}, {}}, new String[][]{{"id"}, {}, {}, {}, {}});
		JSONObject group = sent.getJSONArray("data").getJSONObject(0);
		// The row is exported in a group whose actionType is 1.
		assertEquals(1, group.getInt("actionType"));
		JSONArray records = group.getJSONArray("data");
		// A hash of 3 is added to the record by hand before the import.
		records.getJSONObject(0).put("hash", 3);

		// id is left out of the import columns; the last two arguments pair the JSON key "id" with
		// the table's id column.
		String[][] importColumns = {{"n"}, {"b"}, {"d"}, {"l"}, {"s"}};
		String[][] importMap = {{"nn"}, {"bb"}, {"dd"}, {"ll"}, {"ss"}};
		PR.Methods.insertFromJS(peer, records, "tableProbe", importColumns, importMap, "id", "id");

		Cursor c = peer.rawQuery("SELECT id, n, b, d, l, s, hash FROM tableProbe");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The exported id 5 is kept, not replaced by a new autoincrement value.
		assertEquals(5, c.getInt(0));
		assertEquals(7, c.getInt(1));
		assertArrayEquals(new byte[]{1, 2, 3}, c.getBlob(2));
		assertEquals(1.5, c.getDouble(3), 0);
		assertEquals(1234567890123L, c.getLong(4));
		assertEquals("hello", c.getString(5));
		// 3 << 10 is 3072, and with | 1 the stored hash is 3073.
		assertEquals((3L << 10) | 1, c.getLong(6));
		c.close();

		JSONObject update = new JSONObject().put("id", 5).put("nn", 8).put("dd", 2.5).put("ss", "changed")
				.put("hash", 4);
		// groups on rows 0, 1 and 3 instead of 0, 2 and 4; keys pair with columns in reading order
		String[][] updateColumns = {{"n"}, {}, {"d"}, {}, {"s"}};
		String[][] shiftedMap = {{"nn"}, {"dd"}, {}, {"ss"}, {}};
		// The record carries id 5, which is already in the table, so the import updates that row.
		PR.Methods.insertFromJS(peer, new JSONArray().put(update), "tableProbe", updateColumns, shiftedMap, "id", "id");

		c = peer.rawQuery("SELECT id, n, b, d, l, s, hash FROM tableProbe");
		// Still one row, so the second import did not insert a copy.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(8, c.getInt(1));
		// b and l were not in the update record, so they keep their values.
		assertArrayEquals(new byte[]{1, 2, 3}, c.getBlob(2));
		assertEquals(2.5, c.getDouble(3), 0);
		assertEquals(1234567890123L, c.getLong(4));
		assertEquals("changed", c.getString(5));
		// 4 << 10 is 4096, and with | 1 the stored hash is 4097.
		assertEquals((4L << 10) | 1, c.getLong(6));
		c.close();
		local.close();
		peer.close();
	}
}
