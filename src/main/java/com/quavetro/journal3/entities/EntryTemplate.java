/*
 * Stores reusable entry templates, with style, font, name, content and default category, in
 * tableEntryTemplate and moves them between rows and objects. save chooses create or update by
 * whether id is -1. The hash bits follow the same scheme as categories: writes add bit 2, and
 * delete marks a row with 7 instead of removing it when bit 1 is set. Listings and reload skip
 * rows with bit 4 set, while getDeletedTemplates returns exactly those.
 */
package com.quavetro.journal3.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryTemplate
{
	public String style = null;
	public String font = null;
	public String name = null;
	public String content = null;
	public int id = 0;
	public int category = 0;
	public long hash = 0;

	/**
	 * A blank template has id -1 so that save inserts it, the sans font, and the default category
	 * 3000.
	 */
	public EntryTemplate()
	{
		style = "";
		font = "sans";
		name = "";
		content = "";
		id = -1;
		category = EntryCategory.getDefaultCategoryId();
	}

	static public void insertFromJS(DataBox dataBox, JSONArray jsArray)
	{
		// Slot for slot with columnGroups, column names map to shortened JSON keys, e.g. category
		// to 'cate' and content to 'cont'.
		String[][] columnGroups = new String[5][];
		columnGroups[0] = new String[]{"category"};
		columnGroups[1] = new String[0];
		columnGroups[2] = new String[0];
		columnGroups[3] = new String[0];
		columnGroups[4] = new String[]{"content", "font",
				"name", "style"};
		String[][] columnGroupsMap = new String[5][];
		columnGroupsMap[0] = new String[]{"cate"};
		columnGroupsMap[1] = new String[0];
		columnGroupsMap[2] = new String[0];
		columnGroupsMap[3] = new String[0];
		columnGroupsMap[4] = new String[]{"cont", "font",
				"name", "styl"};

		PR.Methods.insertFromJS(dataBox, jsArray, "tableEntryTemplate",
				columnGroups, columnGroupsMap,
				"id", "id");
	}

	/**
	 * Fills name[0] and id[0] with fresh parallel arrays for templates whose bit 4 is clear, so
	 * callers pass outer arrays with at least one slot. Index i of both arrays refers to the same
	 * row.
	 */
	static public void getAllTemplateInfo(DataBox dataBox, String[][] name, Integer[][] id)
	{
		Cursor cursor = dataBox.query("tableEntryTemplate",
				new String[]{"id", "name"},
				"hash & 4 = 0",
				"name", null);
		int cursorCount = cursor.getCount();

		int colName = cursor.getColumnIndex("name");
		int colId = cursor.getColumnIndex("id");
		name[0] = new String[cursorCount];
		id[0] = new Integer[cursorCount];

		for (int i = 0; i < cursorCount; i++)
		{
			cursor.moveToPosition(i);
			name[0][i] = cursor.getString(colName);
			id[0][i] = cursor.getInt(colId);
		}
		cursor.close();
		cursor = null;
	}

	/**
	 * Uses the same key mapping as insertFromJS, with id added to slot 0 of both arrays.
	 */
	static public JSONObject collectAsJS(DataBox dataBox)
	{
		String[] allColumns = new String[]{"category", "content", "font",
				"id", "name", "style"};

		String[][] columnGroups = new String[5][];
		columnGroups[0] = new String[]{"category", "id"};
		columnGroups[1] = new String[0];
		columnGroups[2] = new String[0];
		columnGroups[3] = new String[0];
		columnGroups[4] = new String[]{"content", "font",
				"name", "style"};

		String[][] columnGroupsMap = new String[5][];
		columnGroupsMap[0] = new String[]{"cate", "id"};
		columnGroupsMap[1] = new String[0];
		columnGroupsMap[2] = new String[0];
		columnGroupsMap[3] = new String[0];
		columnGroupsMap[4] = new String[]{"cont", "font",
				"name", "styl"};

		String[][] columnGroupsDelete = new String[5][];
		columnGroupsDelete[0] = new String[]{"id"};
		columnGroupsDelete[1] = new String[0];
		columnGroupsDelete[2] = new String[0];
		columnGroupsDelete[3] = new String[0];
		columnGroupsDelete[4] = new String[0];

		String[][] columnGroupsDeleteMap = new String[5][];
		columnGroupsDeleteMap[0] = new String[]{"id"};
		columnGroupsDeleteMap[1] = new String[0];
		columnGroupsDeleteMap[2] = new String[0];
		columnGroupsDeleteMap[3] = new String[0];
		columnGroupsDeleteMap[4] = new String[0];

		return dataBox.collectAsJS("tableEntryTemplate", allColumns,
				columnGroups, columnGroupsMap, columnGroupsDelete, columnGroupsDeleteMap);
	}

	/**
	 * Returns full templates, and only those whose hash has bit 4 set
	 * (deleted); hash itself is not copied into the results.
	 */
	static public ArrayList<EntryTemplate> getDeletedTemplates(DataBox dataBox)
	{
		ArrayList<EntryTemplate> returnValue = new ArrayList<>();

		Cursor cursor = dataBox.query("tableEntryTemplate",
				null,
				"hash & 4 != 0",
				"name",
				null);
		int cursorCount = cursor.getCount();

		int colStyle = cursor.getColumnIndex("style");
		int colFont = cursor.getColumnIndex("font");
		int colName = cursor.getColumnIndex("name");
		int colContent = cursor.getColumnIndex("content");
		int colId = cursor.getColumnIndex("id");
		int colCategory = cursor.getColumnIndex("category");

		for (int i = 0; i < cursorCount; i++)
		{
			cursor.moveToPosition(i);
			EntryTemplate tmp = new EntryTemplate();
			tmp.category = cursor.getInt(colCategory);
			tmp.content = cursor.getString(colContent);
			tmp.font = cursor.getString(colFont);
			tmp.id = cursor.getInt(colId);
			tmp.name = cursor.getString(colName);
			tmp.style = cursor.getString(colStyle);
			returnValue.add(tmp);
		}
		cursor.close();

		return returnValue;
	}

	/**
	 * Refreshes every field, including hash, from the row with this id. A missing row, or one with
	 * bit 4 set, returns false and leaves the fields as they were.
	 */
	public boolean reload(DataBox dataBox)
	{
		boolean returnValue = false;

		Cursor cursor = dataBox.query("tableEntryTemplate",
				null,
				"id=" + id + " AND hash & 4 = 0",
				null, null);
		if (cursor.moveToFirst())
		{
			category = cursor.getInt(cursor.getColumnIndex("category"));
			content = cursor.getString(cursor.getColumnIndex("content"));
			font = cursor.getString(cursor.getColumnIndex("font"));
			name = cursor.getString(cursor.getColumnIndex("name"));
			style = cursor.getString(cursor.getColumnIndex("style"));
			hash = cursor.getLong(cursor.getColumnIndex("hash"));

			returnValue = true;

			cursor.close();
			cursor = null;
		}
		else
		{
			cursor.close();
			cursor = null;
		}

		return returnValue;
	}

	public boolean save(DataBox dataBox)
	{
		boolean isTemplateSaved;
		if (id == -1)
		{
			isTemplateSaved = create(dataBox);
		}
		else
		{
			isTemplateSaved = update(dataBox, -1);
		}
		return isTemplateSaved;
	}

	/**
	 * New rows start with hash 2 and an id from getAvailableId. id then takes whatever insert
	 * returns, and -1 there means failure.
	 */
	private boolean create(DataBox dataBox)
	{
		ContentValues cv = new ContentValues(8);
		cv.put("category", category);
		cv.put("content", content);
		cv.put("font", font);
		cv.put("name", name);
		cv.put("style", style);
		cv.put("hash", 2);
		cv.put("id", dataBox.getAvailableId("tableEntryTemplate"));

		id = (int) dataBox.insert("tableEntryTemplate", cv);

		return (id != -1);
	}

	/**
	 * True only when exactly one row changes. A whereId of -1 means update the row at this.id; any
	 * other value also rewrites that row's id to this.id. Hash keeps its bits with 2 added, e.g. 5
	 * becomes 7.
	 */
	private boolean update(DataBox dataBox, int whereId)
	{
		boolean returnValue;
		ContentValues cv = new ContentValues(9);
		if (whereId != -1)
		{
			cv.put("id", id);
		}
		else
		{
			whereId = id;
		}
		cv.put("category", category);
		cv.put("content", content);
		cv.put("font", font);
		cv.put("name", name);
		cv.put("style", style);
		cv.put("hash", hash | 2L);

		returnValue = dataBox.update("tableEntryTemplate", cv, "id=" + whereId) == 1;

		return returnValue;
	}

	static public boolean delete(final DataBox dataBox, int whereId)
	{
		boolean returnValue = false;
		ContentValues cv = new ContentValues(1);
		cv.put("hash", 7);

		// Unlike EntryCategory.delete this returns a boolean. It is true for a hard delete of a
		// row with bit 1 clear, or for marking the row with hash 7 when bit 1 was set. It is false
		// when no row has this id.
		String condition = "id=" + whereId + " AND hash & 1 = 0";
		int deletedRows = dataBox.delete("tableEntryTemplate", condition);
		if (deletedRows <= 0)
		{
			returnValue = dataBox.update("tableEntryTemplate", cv, "id=" + whereId) == 1;
		}
		else
		{
			returnValue = true;
		}

		return returnValue;
	}

	static public void delete(DataBox dataBox, ArrayList<Integer> whereIds)
	{
		if (null == whereIds || whereIds.size() < 1)
			return;

		String todelete_template;
		String basicID = "id=";
		for (int i = 0, count = whereIds.size(); i < count; i++)
		{
			todelete_template = basicID + whereIds.get(i);
			// Rows are removed outright, without the bit 1 check made by the single-id delete.
			dataBox.delete("tableEntryTemplate", todelete_template);
		}
	}
}
