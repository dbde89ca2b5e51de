/*
 * Loads, saves, deletes and serializes diary entry categories of two kinds: user rows in
 * tableCategoryDiary with ids below 3000, and fourteen built-in presets with ids 3000 to 3013
 * whose name and icon come from app resources rather than the table. The hash column is a bit set:
 * created and updated rows get bit 2, the getAll queries skip rows with bit 4 set, and the
 * single-id delete removes a row outright only while bit 1 is clear, otherwise stamping hash 7.
 * getPresetNames and getPresetIds build parallel arrays that the getAll methods append after user
 * rows, and initialAllCategoriesForFilter pairs them back up by index.
 */
package com.quavetro.journal3.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavetro.journal3.R;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryCategory
{
	/**
	 * Boundary between the two id ranges: ids below it are table rows and ids from it up are
	 * presets. It is also the default category id and the fallback in getIconById.
	 */
	private static final int CATEGORY_DIARY_PREDEFINED_START = 3000;

	/**
	 * Bit flags copied from the row by reload; update writes them back with bit 2 added. The
	 * preset branch of reload never sets it.
	 */
	public long hash;
	/**
	 * -1 means not yet stored, which makes save call create.
	 */
	public int id = -1;
	public Bitmap icon = null;
	public String name = "";

	/**
	 * Refills name, icon and, for table rows, hash from the current id. Returns false and leaves
	 * the fields untouched when no row matches, or when a preset id outside 3000 to 3013 is given.
	 */
	public boolean reload(DataBox dataBox, Context appContext)
	{
		boolean returnValue = false;
		if (id < CATEGORY_DIARY_PREDEFINED_START)
		{
			// Reads every column of the row with no hash filter, so a row with bit 4 set still
			// loads.
			Cursor cursor = dataBox.query("tableCategoryDiary", null, "id=" + id, null, null);
			if (cursor.moveToFirst())
			{
				byte[] buffer = cursor.getBlob(cursor.getColumnIndex("icon"));
				// A row stored without an icon blob shows the generic unknown-category drawable.
				if (buffer != null)
				{
					icon = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				}
				else
				{
					icon = BitmapFactory.decodeResource(appContext.getResources(),
							R.drawable.global_category_entry_unknown);
				}

				name = cursor.getString(cursor.getColumnIndex("name"));
				hash = cursor.getLong(cursor.getColumnIndex("hash"));

				cursor.close();
				cursor = null;

				returnValue = true;
			}
			else
			{
				cursor.close();
				cursor = null;
			}
		}
		else
		{
			int iconRawId = -1;
			int nameRawId = -1;
			// Each preset id maps to one string and one drawable; an id with no case keeps
			// nameRawId at -1.
			switch (id)
			{
				case 3000:
				{
					nameRawId = R.string.global_label_entryCategory_daily;
					iconRawId = R.drawable.global_category_entry_daily;
					break;
				}
				case 3001:
				{
					nameRawId = R.string.global_label_entryCategory_ambition;
					iconRawId = R.drawable.global_category_entry_ambition;
					break;
				}
				case 3002:
				{
					nameRawId = R.string.global_label_entryCategory_entertainment;
					iconRawId = R.drawable.global_category_entry_entertainment;
					break;
				}
				case 3003:
				{
					nameRawId = R.string.global_label_entryCategory_business;
					iconRawId = R.drawable.global_category_entry_bussines;
					break;
				}
				case 3004:
				{
					nameRawId = R.string.global_label_entryCategory_holiday;
					iconRawId = R.drawable.global_category_entry_holiday;
					break;
				}
				case 3005:
				{
					nameRawId = R.string.global_label_entryCategory_mood;
					iconRawId = R.drawable.global_category_entry_mood;
					break;
				}
				case 3006:
				{
					nameRawId = R.string.global_label_entryCategory_meditation;
					iconRawId = R.drawable.global_category_entry_muse;
					break;
				}
				case 3007:
				{
					nameRawId = R.string.global_label_entryCategory_study;
					iconRawId = R.drawable.global_category_entry_study;
					break;
				}
				case 3008:
				{
					nameRawId = R.string.global_label_entryCategory_travel;
					iconRawId = R.drawable.global_category_entry_travel;
					break;
				}
				case 3009:
				{
					nameRawId = R.string.global_label_entryCategory_delight;
					iconRawId = R.drawable.global_category_entry_delight;
					break;
				}
				case 3010:
				{
					nameRawId = R.string.global_label_entryCategory_dream;
					iconRawId = R.drawable.global_category_entry_dream;
					break;
				}
				case 3011:
				{
					nameRawId = R.string.global_label_entryCategory_inspiration;
					iconRawId = R.drawable.global_category_entry_inspiration;
					break;
				}
				case 3012:
				{
					nameRawId = R.string.global_label_entryCategory_love;
					iconRawId = R.drawable.global_category_entry_love;
					break;
				}
				case 3013:
				{
					nameRawId = R.string.global_label_entryCategory_health;
					iconRawId = R.drawable.global_category_entry_health;
					break;
				}
			}

			// Only a matched case sets name and icon, so for example id 3020 returns false with
			// nothing changed.
			if (nameRawId != -1)
			{
				name = appContext.getString(nameRawId);
				icon = BitmapFactory.decodeResource(appContext.getResources(), iconRawId);
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Returns a decoded icon for any id: a table row's blob, the unknown drawable for a row
	 * without a blob, or a preset drawable. An id below 3000 with no row is redirected to 3000,
	 * and an unmatched id at or above 3000 hits the default case, so both end on the daily icon.
	 */
	public static Bitmap getIconById(Context appContext, DataBox dataBox, int itemId)
	{
		Bitmap returnValue;

		final int defaultId = CATEGORY_DIARY_PREDEFINED_START;

		if (itemId < CATEGORY_DIARY_PREDEFINED_START)
		{
			Cursor cursor = dataBox.query("tableCategoryDiary",
					new String[]{"icon"},
					"id=" + itemId, null, null);
			if (cursor.moveToFirst())
			{
				byte[] buffer = cursor.getBlob(cursor.getColumnIndex("icon"));
				if (buffer != null)
				{
					returnValue = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				}
				else
				{
					returnValue = BitmapFactory.decodeResource(appContext.getResources(),
							R.drawable.global_category_entry_unknown);
				}
				cursor.close();
				cursor = null;
				return returnValue;
			}

			cursor.close();
			cursor = null;

			// Missing row: fall through to the preset switch as the default category, e.g. itemId
			// 42 with no row yields the daily icon.
			itemId = defaultId;
		}

		int drawableId;
		switch (itemId)
		{
			case 3000:
			{
				drawableId = R.drawable.global_category_entry_daily;
				break;
			}
			case 3001:
			{
				drawableId = R.drawable.global_category_entry_ambition;
				break;
			}
			case 3002:
			{
				drawableId = R.drawable.global_category_entry_entertainment;
				break;
			}
			case 3003:
			{
				drawableId = R.drawable.global_category_entry_bussines;
				break;
			}
			case 3004:
			{
				drawableId = R.drawable.global_category_entry_holiday;
				break;
			}
			case 3005:
			{
				drawableId = R.drawable.global_category_entry_mood;
				break;
			}
			case 3006:
			{
				drawableId = R.drawable.global_category_entry_muse;
				break;
			}
			case 3007:
			{
				drawableId = R.drawable.global_category_entry_study;
				break;
			}
			case 3008:
			{
				drawableId = R.drawable.global_category_entry_travel;
				break;
			}
			case 3009:
			{
				drawableId = R.drawable.global_category_entry_delight;
				break;
			}
			case 3010:
			{
				drawableId = R.drawable.global_category_entry_dream;
				break;
			}
			case 3011:
			{
				drawableId = R.drawable.global_category_entry_inspiration;
				break;
			}
			case 3012:
			{
				drawableId = R.drawable.global_category_entry_love;
				break;
			}
			case 3013:
			{
				drawableId = R.drawable.global_category_entry_health;
				break;
			}

			default:
			{
				drawableId = R.drawable.global_category_entry_daily;
				break;
			}
		}
		returnValue = BitmapFactory.decodeResource(appContext.getResources(), drawableId);
		return returnValue;
	}

	public static int getDefaultCategoryId()
	{
		return CATEGORY_DIARY_PREDEFINED_START;
	}

	/**
	 * Creates a row when id is -1, otherwise rewrites the row whose id equals the current id;
	 * passing -1 as whereId keeps that row's id column unchanged.
	 */
	public boolean save(DataBox dataBox, Context appContext)
	{
		boolean returnValue;

		if (id == -1)
		{
			returnValue = create(dataBox, appContext);
		}
		else
		{
			returnValue = update(dataBox, appContext, -1);
		}

		return returnValue;
	}

	/**
	 * Delegates to the shared importer with two parallel five-slot arrays: columnGroups holds
	 * table column names and columnGroupsMap holds the JSON keys at the same slot and position;
	 * for categories both are identical. Only icon and name are listed in the groups, with id
	 * passed separately as the last two arguments.
	 */
	static public void insertFromJS(DataBox dataBox, JSONArray jsArray)
	{
		String[][] columnGroups = new String[5][];
		columnGroups[0] = new String[0];
		columnGroups[1] = new String[]{"icon"};
		columnGroups[2] = new String[0];
		columnGroups[3] = new String[0];
		columnGroups[4] = new String[]{"name"};

		String[][] columnGroupsMap = new String[5][];
		columnGroupsMap[0] = new String[0];
		columnGroupsMap[1] = new String[]{"icon"};
		columnGroupsMap[2] = new String[0];
		columnGroupsMap[3] = new String[0];
		columnGroupsMap[4] = new String[]{"name"};

		PR.Methods.insertFromJS(dataBox, jsArray, "tableCategoryDiary",
				columnGroups, columnGroupsMap,
				"id", "id");
	}

	/**
	 * Exports the category table through DataBox using the same slot layout as insertFromJS, this
	 * time with id in slot 0. A second pair, columnGroupsDelete and its map, names only id.
	 */
	static public JSONObject collectAsJS(DataBox dataBox)
	{
		String[] allColumns = new String[]{"icon", "id", "name"};

		String[][] columnGroups = new String[5][];
		columnGroups[0] = new String[]{"id"};
		columnGroups[1] = new String[]{"icon"};
		columnGroups[2] = new String[0];
		columnGroups[3] = new String[0];
		columnGroups[4] = new String[]{"name"};

		String[][] columnGroupsMap = new String[5][];
		columnGroupsMap[0] = new String[]{"id"};
		columnGroupsMap[1] = new String[]{"icon"};
		columnGroupsMap[2] = new String[0];
		columnGroupsMap[3] = new String[0];
		columnGroupsMap[4] = new String[]{"name"};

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

		return dataBox.collectAsJS("tableCategoryDiary", allColumns,
				columnGroups, columnGroupsMap, columnGroupsDelete, columnGroupsDeleteMap);
	}

	/**
	 * Inserts a new row with hash 2 and the next id from getAvailableId, then replaces this.id
	 * with the value insert returns. A -1 from insert makes the method return false and leaves id
	 * at -1, so a later save tries create again.
	 */
	private boolean create(DataBox dataBox, Context appContext)
	{
		ContentValues cv = new ContentValues();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// A null icon is stored as the PNG of the unknown drawable, so every created row gets an
		// icon blob.
		if (icon == null)
		{
			BitmapFactory.decodeResource(appContext.getResources(), R.drawable.global_category_entry_unknown).
					compress(Bitmap.CompressFormat.PNG, 100, baos);
		}
		else
		{
			icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
		}

		cv.put("icon", baos.toByteArray());
		cv.put("name", name);
		cv.put("hash", 2);
		cv.put("id", dataBox.getAvailableId("tableCategoryDiary"));

		id = (int) dataBox.insert("tableCategoryDiary", cv);

		return (id != -1);
	}

	/**
	 * Rewrites icon, name and hash of one row and reports success only when exactly one row
	 * changed. A whereId of -1 targets the row with this.id; any other whereId targets that row
	 * and also moves its id column to this.id.
	 */
	private boolean update(DataBox dataBox, Context appContext, int whereId)
	{
		boolean returnValue = true;

		// No write happens for ids above 3000 or below -2, so presets 3001 to 3013 report false.
		if (id > CATEGORY_DIARY_PREDEFINED_START || id < -2)
		{
			returnValue = false;
		}
		else
		{
			ContentValues cv = new ContentValues();

			if (whereId != -1)
				cv.put("id", id);
			else
				whereId = id;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if (icon == null)
			{
				BitmapFactory.decodeResource(appContext.getResources(), R.drawable.global_category_entry_unknown).
						compress(Bitmap.CompressFormat.PNG, 100, baos);
			}
			else
			{
				icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
			}

			cv.put("icon", baos.toByteArray());
			cv.put("name", name);
			// Existing flags are kept and bit 2 is added, e.g. hash 1 becomes 3 and hash 2 stays
			// 2.
			cv.put("hash", hash | 2L);

			returnValue = dataBox.update("tableCategoryDiary", cv, "id=" + whereId) == 1;
		}

		return returnValue;
	}

	/**
	 * @param whereId id of category
	 * @param dataBox database wrapper
	 * @return <code>0</code> if the row is deleted or its hash is updated<br>
	 * <code>-4</code> failed to delete data
	 */
	static public int delete(int whereId, DataBox dataBox)
	{
		int returnValue = 0;

		ContentValues cv = new ContentValues(1);
		cv.put("hash", 7);

		// The method has two steps. First comes a hard delete limited to rows with bit 1 clear.
		// When that removes nothing, an update sets hash to 7, setting bits 1, 2 and 4, so the
		// getAll queries skip the row. Example: hash 2 is deleted outright and returns 0; hash 3
		// becomes 7 and returns 0; an unknown id updates no row and returns -4.
		final String condition = "id=" + whereId + " AND hash & 1 = 0";
		int deletedRows = dataBox.delete("tableCategoryDiary", condition);

		if (deletedRows <= 0)
		{
			if (dataBox.update("tableCategoryDiary", cv, "id=" + whereId) != 1)
			{
				returnValue = -4;
			}
		}

		return returnValue;
	}

	/*
	 * get the names of the 14 predefined categories
	 */
	static public String[] getPresetNames(Context context)
	{
		// Order matters: position i names the preset at position i of getPresetIds, e.g. index 1
		// is health with id 3013 and index 10 is meditation with id 3006.
		String[] result = new String[]{
				context.getString(R.string.global_label_entryCategory_daily),
				context.getString(R.string.global_label_entryCategory_health),
				context.getString(R.string.global_label_entryCategory_love),
				context.getString(R.string.global_label_entryCategory_business),
				context.getString(R.string.global_label_entryCategory_delight),
				context.getString(R.string.global_label_entryCategory_dream),
				context.getString(R.string.global_label_entryCategory_ambition),
				context.getString(R.string.global_label_entryCategory_entertainment),
				context.getString(R.string.global_label_entryCategory_holiday),
				context.getString(R.string.global_label_entryCategory_inspiration),
				context.getString(R.string.global_label_entryCategory_meditation),
				context.getString(R.string.global_label_entryCategory_mood),
				context.getString(R.string.global_label_entryCategory_study),
				context.getString(R.string.global_label_entryCategory_travel)
		};
		return result;
	}

	/**
	 * ids(int) of 14 preset categories
	 */
	static public int[] getPresetIds()
	{
		// The non-sequential order mirrors getPresetNames; reordering one array without the other
		// mislabels categories in initialAllCategoriesForFilter.
		int[] result = new int[14];
		result[0] = CATEGORY_DIARY_PREDEFINED_START;
		result[1] = CATEGORY_DIARY_PREDEFINED_START + 13;
		result[2] = CATEGORY_DIARY_PREDEFINED_START + 12;
		result[3] = CATEGORY_DIARY_PREDEFINED_START + 3;
		result[4] = CATEGORY_DIARY_PREDEFINED_START + 9;
		result[5] = CATEGORY_DIARY_PREDEFINED_START + 10;
		result[6] = CATEGORY_DIARY_PREDEFINED_START + 1;
		result[7] = CATEGORY_DIARY_PREDEFINED_START + 2;
		result[8] = CATEGORY_DIARY_PREDEFINED_START + 4;
		result[9] = CATEGORY_DIARY_PREDEFINED_START + 11;
		result[10] = CATEGORY_DIARY_PREDEFINED_START + 6;
		result[11] = CATEGORY_DIARY_PREDEFINED_START + 5;
		result[12] = CATEGORY_DIARY_PREDEFINED_START + 7;
		result[13] = CATEGORY_DIARY_PREDEFINED_START + 8;
		return result;
	}

	/**
	 * get all n + 14 EntryCategoryNames of database
	 */
	static public String[] getAllEntryCategoryNames(DataBox dataBox, String[] presetNames)
	{
		String[] returnValue;
		// Only rows with bit 4 clear are read. User names fill the front of the array and
		// presetNames are copied after them, e.g. 2 rows plus 14 presets give 16 entries with
		// presets at positions 2 to 15.
		Cursor cursor = dataBox.query("tableCategoryDiary", new String[]{"name"},
				"hash & 4 = 0", null, null);
		final int tempLength = cursor.getCount();
		returnValue = new String[presetNames.length + tempLength];
		for (int i = 0; i < tempLength; i++)
		{
			cursor.moveToPosition(i);
			returnValue[i] = cursor.getString(0);
		}
		for (int i = tempLength; i < presetNames.length + tempLength; i++)
		{
			returnValue[i] = presetNames[i - tempLength];
		}
		cursor.close();
		cursor = null;
		return returnValue;
	}

	/**
	 * get all n + 14 ids of database
	 */
	static public int[] getAllEntryCategoryIds(DataBox dataBox, int[] presetIds)
	{
		int[] returnValue;

		// Same filter and layout as getAllEntryCategoryNames. The two results line up by index
		// only when both queries return rows in the same order.
		Cursor cursor = dataBox.query("tableCategoryDiary",
				new String[]{"id"},
				"hash & 4 = 0",
				null, null);
		final int tempLength = cursor.getCount();
		returnValue = new int[presetIds.length + tempLength];
		for (int i = 0; i < tempLength; i++)
		{
			cursor.moveToPosition(i);
			returnValue[i] = cursor.getInt(0);
		}
		for (int i = tempLength; i < presetIds.length + tempLength; i++)
		{
			returnValue[i] = presetIds[i - tempLength];
		}
		cursor.close();
		cursor = null;
		return returnValue;
	}

	/**
	 * delete a set of entrycategories by Ids
	 */
	static public void delete(DataBox dataBox, ArrayList<Integer> whereIds)
	{
		// A null or empty list is a no-op.
		if (null == whereIds || whereIds.size() < 1)
			return;

		String todelete_category;
		String basicID = "id=";
		for (int i = 0, count = whereIds.size(); i < count; i++)
		{
			todelete_category = basicID + whereIds.get(i);
            // Each id is removed outright, one delete per id, without the bit 1 check that the
            // single-id delete makes.
            dataBox.delete("tableCategoryDiary", todelete_category);
		}
	}

	/**
	 * initial AllCategoryIds AND Names
	 */
	static public void initialAllCategoriesForFilter(int[][] category_ids, String[][] category_names,
													 DataBox dataBox, Context appContext)
	{
		// Collects the distinct category ids used by diary rows with bit 4 clear. The new arrays
		// are stored in category_ids[0] and category_names[0], so callers must pass outer arrays
		// with at least one slot.
		Cursor cursor = dataBox.rawQuery("SELECT DISTINCT category FROM tableDiary WHERE hash & 4 = 0");
		int count = cursor.getCount();
		category_ids[0] = new int[count];
		category_names[0] = new String[count];
		for (int i = 0; i < count; i++)
		{
			cursor.moveToPosition(i);
			category_ids[0][i] = cursor.getInt(0);
		}
		cursor.close();
		cursor = null;
		String[] allCategoryNames = getAllEntryCategoryNames(dataBox, getPresetNames(appContext));
		int[] allCategoryIds = getAllEntryCategoryIds(dataBox, getPresetIds());
		int allCategoryIdsCount = allCategoryIds.length;
		// A linear search pairs each used id with its name. An id found in neither the listed user
		// rows nor the presets, such as a category whose row has bit 4 set, leaves a null name.
		for (int i = 0; i < count; ++i)
		{
			for (int j = 0; j < allCategoryIdsCount; ++j)
			{
				if (category_ids[0][i] == allCategoryIds[j])
				{
					category_names[0][i] = allCategoryNames[j];
					break;
				}
			}
		}
	}
}
