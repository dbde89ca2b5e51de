/*
 * Maps one tableDiary row to a mutable object and moves it between the object, the database and
 * the sync payload. reload fills the fields from the row with the current id, save writes them
 * back and adds the changed flag, and delete removes the row with its media or only flags it. The
 * hash column carries flags the methods share: save ORs in 2, delete writes 7 to a kept row, rows
 * received by PR.Methods.insertFromJS get value 1 ORed in, and reads and counts skip rows whose
 * hash has 4 set. The sync methods only describe the table's typed column groups and hand the work
 * to DataBox and PR.Methods.
 */
package com.quavetro.journal3.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row of tableDiary; id -1 marks an entry not yet stored. Entries share the delete and flag scheme
 * of templates and media: bit 4 of hash marks a row as deleted.
 */
public class Entry
{
	/**
	 * Length of the summary column, SPC's default for its summary length preference.
	 */
	private static final int SUMMARY_LENGTH = 25;

	/**
	 * The text fields can come back null from reload; only style is turned into "" there.
	 */
	public String content = null;
	public String style = null;
	public String font = null;
	public String writtenAddress = null;
	/**
	 * Stays -1 until save inserts the row; save chooses insert or update by this value alone.
	 */
	public int id = 0;
	public int category = 0;
	public int mood = 0;
	public long createdDate = 0;
	public double latitude = 0;
	public double longitude = 0;
	/**
	 * The flags as read from the row. save writes these plus 2, so an existing entry that was not
	 * reloaded first would have its stored flags replaced by just 2.
	 */
	public long hash = 0;

	public Entry()
	{
		content = "";
		style = "";
		font = "sans";
		writtenAddress = "";
		id = -1;
		// Font "sans" is one of the names PR.Methods.getTypefaceByName turns into a typeface; the
		// date is in epoch milliseconds.
		category = EntryCategory.getDefaultCategoryId();
		mood = Emotion.DEFAULT_EMO;
		createdDate = System.currentTimeMillis();
	}

	public boolean reload(DataBox dataBox)
	{
		boolean returnValue = false;

		// A row with 4 in hash counts as gone, so a deleted-but-kept row reloads as missing: the
		// method returns false and leaves every field as it was.
		Cursor cursor = dataBox.getDB().query("tableDiary", null,
				"id=? AND hash & 4 = 0", new String[]{String.valueOf(id)},
				null, null, null);
		if (cursor.moveToFirst())
		{
			content = cursor.getString(cursor.getColumnIndex("content"));
			createdDate = cursor.getLong(cursor.getColumnIndex("createdDate"));
			category = cursor.getInt(cursor.getColumnIndex("category"));
			mood = cursor.getInt(cursor.getColumnIndex("mood"));
			style = cursor.getString(cursor.getColumnIndex("style"));
			font = cursor.getString(cursor.getColumnIndex("font"));
			latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			// The column is spelled "longtitude" in the table.
			longitude = cursor.getDouble(cursor.getColumnIndex("longtitude"));
			writtenAddress = cursor.getString(cursor.getColumnIndex("writtenAddress"));
			hash = cursor.getLong(cursor.getColumnIndex("hash"));
			if (style == null)
				style = "";
			returnValue = true;
		}
		cursor.close();

		return returnValue;
	}

	public boolean save(DataBox dataBox)
	{
		ContentValues cv = new ContentValues(12);
		cv.put("content", content);
		cv.put("summary", generateSummary(content));
		cv.put("createdDate", createdDate);
		cv.put("category", category);
		cv.put("mood", mood);
		cv.put("style", style);
		cv.put("font", font);
		cv.put("latitude", latitude);
		cv.put("longtitude", longitude);
		cv.put("writtenAddress", writtenAddress);
		if (id == -1)
		{
			// A new row starts with only the changed flag, so while value 1 stays clear a non-sync
			// delete removes it outright.
			cv.put("hash", 2);
			cv.put("id", dataBox.getAvailableId("tableDiary"));
			// id takes what dataBox.insert returns; on -1 it stays -1, so the next save tries an
			// insert again.
			id = (int) dataBox.insert("tableDiary", cv);
			return id != -1;
		}
		// Example: a row received with hash 5 is stored as 5121 ((5 << 10) | 1); saving it writes
		// 5123, keeping the received part and value 1.
		cv.put("hash", hash | 2L);
		// True only when exactly one row changed; a missing id gives false.
		return dataBox.getDB().update("tableDiary", cv, "id=?", new String[]{String.valueOf(id)}) == 1;
	}

	/**
	 * @return <code>0</code> if the row is deleted or marked deleted (hash 7)<br>
	 * <code>-4</code> when no row has that id. The entry's media go with it.
	 */
	static public int delete(int whereId, DataBox dataBox, boolean syncing)
	{
		String[] args = new String[]{String.valueOf(whereId)};
		// Media go first, whatever becomes of the row, and are given the same syncing mode.
		for (Media media : Media.fetchAllMedia(whereId, dataBox))
			media.delete(dataBox, syncing);

		// While syncing the row is removed whatever its flags; otherwise only a row never synced
		// (bit 1 clear) is removed and a synced one is kept with hash 7. A removed entry takes its
		// weather with it.
		if (dataBox.getDB().delete("tableDiary", syncing ? "id=?" : "id=? AND hash & 1 = 0", args) > 0)
		{
			GoogleWeather.delete(dataBox, whereId);
			return 0;
		}
		// Reached when nothing was removed: the row is missing, or it has value 1 and this is not
		// a sync. Writing 7 replaces the whole hash, so the shifted received value is dropped.
		ContentValues cv = new ContentValues(1);
		cv.put("hash", 7);
		// While syncing, a missing row goes straight to -4 without any update.
		if (!syncing && dataBox.getDB().update("tableDiary", cv, "id=?", args) == 1)
			return 0;
		return -4;
	}

	/**
	 * The first characters of the content on one line; null gives "".
	 */
	static public String generateSummary(String content)
	{
		if (content == null)
			return "";
		// Each line break character becomes a space, so "\r\n" gives two. Example: "Dear
		// diary,\nToday was long" gives "Dear diary, Today was lon", cut at 25 characters.
		String summary = content.replace('\n', ' ').replace('\r', ' ');
		return summary.length() > SUMMARY_LENGTH ? summary.substring(0, SUMMARY_LENGTH) : summary;
	}

	static public int getEntryCountBeforeDate(DataBox dataBox, long date)
	{
		return count(dataBox, "createdDate < ?", date);
	}

	static public int getEntryCountAfterDate(DataBox dataBox, long date)
	{
		return count(dataBox, "createdDate > ?", date);
	}

	private static int count(DataBox dataBox, String condition, long date)
	{
		// Rows flagged with 4 are left out. The comparison is strict, so an entry at exactly date
		// is counted by neither method.
		Cursor cursor = dataBox.getDB().rawQuery("SELECT COUNT(id) FROM tableDiary WHERE hash & 4 = 0 AND "
				+ condition, new String[]{String.valueOf(date)});
		int result = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return result;
	}

	/**
	 * The entry rows to sync (creates, updates and deletes by the hash bits, see
	 * DataBox.collectAsJS), keyed by DataBox's ENTRY_* column maps.
	 */
	static public JSONObject collectAsJS(DataBox dataBox)
	{
		String[] allColumns = new String[]{DataBox.DBColumns.ENTRY_ALARM_DATE_LONG, DataBox.DBColumns.ENTRY_CATEGORY_INT,
				DataBox.DBColumns.ENTRY_CONTENT_STRING, DataBox.DBColumns.ENTRY_CREATED_DATE_LONG,
				DataBox.DBColumns.ENTRY_FONT_COLOR_INT, DataBox.DBColumns.ENTRY_FONT_STRING, DataBox.DBColumns.GLOBAL_ID_INT,
				DataBox.DBColumns.ENTRY_IS_ENCRYPTED_INT, DataBox.DBColumns.ENTRY_LATITUDE_REAL,
				DataBox.DBColumns.ENTRY_LONGITUDE_REAL, DataBox.DBColumns.ENTRY_MOOD_INT, DataBox.DBColumns.ENTRY_RATE_REAL,
				DataBox.DBColumns.ENTRY_STYLE_STRING, DataBox.DBColumns.ENTRY_SUMMARY_STRING, DataBox.DBColumns.ENTRY_TYPE_INT,
				DataBox.DBColumns.ENTRY_WRITTEN_ADDRESS_STRING};

		// Slots follow the type order PR.Methods.insertFromJS reads (0 int, 1 blob, 2 double, 3
		// long, 4 string). Slot 1 is empty because no entry column is a blob, and the 16 columns
		// here are the same set as allColumns.
		String[][] columnGroups = new String[5][];
		columnGroups[0] = new String[]{DataBox.DBColumns.GLOBAL_ID_INT, DataBox.DBColumns.ENTRY_CATEGORY_INT,
				DataBox.DBColumns.ENTRY_FONT_COLOR_INT, DataBox.DBColumns.ENTRY_IS_ENCRYPTED_INT,
				DataBox.DBColumns.ENTRY_MOOD_INT, DataBox.DBColumns.ENTRY_TYPE_INT};
		columnGroups[1] = new String[0];
		columnGroups[2] = new String[]{DataBox.DBColumns.ENTRY_LATITUDE_REAL, DataBox.DBColumns.ENTRY_LONGITUDE_REAL,
				DataBox.DBColumns.ENTRY_RATE_REAL};
		columnGroups[3] = new String[]{DataBox.DBColumns.ENTRY_ALARM_DATE_LONG, DataBox.DBColumns.ENTRY_CREATED_DATE_LONG};
		columnGroups[4] = new String[]{DataBox.DBColumns.ENTRY_CONTENT_STRING, DataBox.DBColumns.ENTRY_FONT_STRING,
				DataBox.DBColumns.ENTRY_STYLE_STRING, DataBox.DBColumns.ENTRY_SUMMARY_STRING,
				DataBox.DBColumns.ENTRY_WRITTEN_ADDRESS_STRING};

		// Each key must sit at the same position as its column above, since the two are paired by
		// position.
		String[][] columnGroupsMap = new String[5][];
		columnGroupsMap[0] = new String[]{DataBox.DBColumnsMap.GLOBAL_ID_INT, DataBox.DBColumnsMap.ENTRY_CATEGORY_INT,
				DataBox.DBColumnsMap.ENTRY_FONT_COLOR_INT, DataBox.DBColumnsMap.ENTRY_IS_ENCRYPTED_INT,
				DataBox.DBColumnsMap.ENTRY_MOOD_INT, DataBox.DBColumnsMap.ENTRY_TYPE_INT};
		columnGroupsMap[1] = new String[0];
		columnGroupsMap[2] = new String[]{DataBox.DBColumnsMap.ENTRY_LATITUDE_REAL, DataBox.DBColumnsMap.ENTRY_LONGITUDE_REAL,
				DataBox.DBColumnsMap.ENTRY_RATE_REAL};
		columnGroupsMap[3] = new String[]{DataBox.DBColumnsMap.ENTRY_ALARM_DATE_LONG, DataBox.DBColumnsMap.ENTRY_CREATED_DATE_LONG};
		columnGroupsMap[4] = new String[]{DataBox.DBColumnsMap.ENTRY_CONTENT_STRING, DataBox.DBColumnsMap.ENTRY_FONT_STRING,
				DataBox.DBColumnsMap.ENTRY_STYLE_STRING, DataBox.DBColumnsMap.ENTRY_SUMMARY_STRING,
				DataBox.DBColumnsMap.ENTRY_WRITTEN_ADDRESS_STRING};

		// For deleted rows only the id is sent.
		String[][] columnGroupsDelete = new String[][]{{DataBox.DBColumns.GLOBAL_ID_INT}, {}, {}, {}, {}};
		String[][] columnGroupsDeleteMap = new String[][]{{DataBox.DBColumnsMap.GLOBAL_ID_INT}, {}, {}, {}, {}};

		return dataBox.collectAsJS(DataBox.Tables.ENTRY, allColumns,
				columnGroups, columnGroupsMap, columnGroupsDelete, columnGroupsDeleteMap);
	}

	static public void insertFromJS(DataBox dataBox, JSONArray jsArray)
	{
		// The global id is left out of the groups because PR.Methods.insertFromJS reads it through
		// idKey and uses it to pick the row to update or create.
		String[][] columnGroups = new String[5][];
		columnGroups[0] = new String[]{DataBox.DBColumns.ENTRY_CATEGORY_INT, DataBox.DBColumns.ENTRY_FONT_COLOR_INT,
				DataBox.DBColumns.ENTRY_IS_ENCRYPTED_INT, DataBox.DBColumns.ENTRY_MOOD_INT, DataBox.DBColumns.ENTRY_TYPE_INT};
		columnGroups[1] = new String[0];
		columnGroups[2] = new String[]{DataBox.DBColumns.ENTRY_LATITUDE_REAL, DataBox.DBColumns.ENTRY_LONGITUDE_REAL,
				DataBox.DBColumns.ENTRY_RATE_REAL};
		columnGroups[3] = new String[]{DataBox.DBColumns.ENTRY_ALARM_DATE_LONG, DataBox.DBColumns.ENTRY_CREATED_DATE_LONG};
		columnGroups[4] = new String[]{DataBox.DBColumns.ENTRY_CONTENT_STRING, DataBox.DBColumns.ENTRY_FONT_STRING,
				DataBox.DBColumns.ENTRY_STYLE_STRING, DataBox.DBColumns.ENTRY_SUMMARY_STRING,
				DataBox.DBColumns.ENTRY_WRITTEN_ADDRESS_STRING};

		// Keys pair with columns by their running position across all slots. An extra key in slot
		// 0 would therefore send each later value to the column after its own.
		String[][] columnGroupsMap = new String[5][];
		columnGroupsMap[0] = new String[]{DataBox.DBColumnsMap.ENTRY_CATEGORY_INT, DataBox.DBColumnsMap.ENTRY_FONT_COLOR_INT,
				DataBox.DBColumnsMap.ENTRY_IS_ENCRYPTED_INT, DataBox.DBColumnsMap.ENTRY_MOOD_INT, DataBox.DBColumnsMap.ENTRY_TYPE_INT};
		columnGroupsMap[1] = new String[0];
		columnGroupsMap[2] = new String[]{DataBox.DBColumnsMap.ENTRY_LATITUDE_REAL, DataBox.DBColumnsMap.ENTRY_LONGITUDE_REAL,
				DataBox.DBColumnsMap.ENTRY_RATE_REAL};
		columnGroupsMap[3] = new String[]{DataBox.DBColumnsMap.ENTRY_ALARM_DATE_LONG, DataBox.DBColumnsMap.ENTRY_CREATED_DATE_LONG};
		columnGroupsMap[4] = new String[]{DataBox.DBColumnsMap.ENTRY_CONTENT_STRING, DataBox.DBColumnsMap.ENTRY_FONT_STRING,
				DataBox.DBColumnsMap.ENTRY_STYLE_STRING, DataBox.DBColumnsMap.ENTRY_SUMMARY_STRING,
				DataBox.DBColumnsMap.ENTRY_WRITTEN_ADDRESS_STRING};

		PR.Methods.insertFromJS(dataBox, jsArray, DataBox.Tables.ENTRY, columnGroups, columnGroupsMap,
				DataBox.DBColumns.GLOBAL_ID_INT, DataBox.DBColumnsMap.GLOBAL_ID_INT);
	}
}
