/*
 * Owns the app's SQLite journal database. It creates the schema for entries, categories,
 * templates, media, weather, addresses and quotes through a SQLiteOpenHelper, wraps basic insert,
 * update, delete and query calls, and exports rows as JSON. Each constructor opens a writable
 * database at once, so onCreate builds the tables, the search view and the triggers on first open,
 * and every later call goes through the one shared SQLiteDatabase until close. Synced tables carry
 * a hash column of bit flags: collectAsJS reads it to sort rows into create, update and delete
 * groups, and toJs turns each group's cursor into a JSON array keyed by the short names in
 * DBColumnsMap. Triggers keep category and entry references in step when ids change or when
 * categories and quote sets are deleted.
 */
package com.quavetro.journal3.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.quavetro.journal3.entities.EntryCategory;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBox {

    /**
     * Indexes into the first dimension of the columns and columnsMap arrays given to toJs, and
     * they choose which Cursor getter reads each column: row 0 holds int columns, 1 blob, 2
     * double, 3 long and 4 string.
     */
    public static final int COLUMN_TYPE_INDEX_BLOB = 1;
    public static final int COLUMN_TYPE_INDEX_DOUBLE = 2;
    public static final int COLUMN_TYPE_INDEX_INT = 0;
    public static final int COLUMN_TYPE_INDEX_LONG = 3;
    /**
     * Highest type index, equal to the string index; toJs sizes its per-type arrays as MAX + 1,
     * which is five groups, so a type index above 4 would need this raised.
     */
    public static final int COLUMN_TYPE_INDEX_MAX = 4;
    public static final int COLUMN_TYPE_INDEX_STRING = 4;

    /**
     * Bit flags stored in each table's hash column. TOTAL is 1 | 2 | 4, all three bits, and
     * collectAsJS and the search view test the flags with a bitwise AND.
     */
    public static final int HASH_FILTER_SYNCED = 1;
    public static final int HASH_FILTER_TOTAL = 7;
    public static final int HASH_FILTER_TO_DELETE = 4;
    public static final int HASH_FILTER_TO_SYNC = 2;
    public static final String POSTCRIPT = ".um2";

    /**
     * Address pool table; its longitude column is spelled longitude, while tableDiary and
     * tableMedia use longtitude, so the matching DBColumns constants differ by table.
     */
    private static final String CREATE_TABLE_ADDRESS = "CREATE TABLE tableAddressPool(" +
            "address TEXT," +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "latitude REAL DEFAULT 0," +
            "longitude REAL DEFAULT 0," +
            "hash LONG DEFAULT 0, " +
            "name TEXT)" +
            ";";
    /**
     * Entry table. The category default is the default category id, the same id
     * TRIGGER_DELETE_CATEGORY assigns when a category row is removed, so new entries and entries
     * left without a category end up in one category.
     */
    private static final String CREATE_TABLE_ENTRY = "CREATE TABLE tableDiary(" +
            "alarmDate LONG DEFAULT 0, " +
            "category INTEGER DEFAULT " + EntryCategory.getDefaultCategoryId() + ", " +
            "content TEXT, " +
            "createdDate LONG DEFAULT 0, " +
            "fontColor INTEGER DEFAULT -16777216, " +
            "font TEXT, " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "isEncrypted INTEGER DEFAULT " + PR.Methods.booleanToInt(false) + ", " +
            "latitude REAL DEFAULT 0, " +
            "longtitude REAL DEFAULT 0, " +
            "mood INTEGER DEFAULT 0, " +
            "rate REAL DEFAULT 0," +
            "style TEXT, " +
            "summary TEXT, " +
            "type INTEGER DEFAULT 0," +
            "hash LONG DEFAULT 0, " +
            "writtenAddress TEXT," +
            "FOREIGN KEY(category) REFERENCES tableCategoryDiary(id));";
    /**
     * Category table; tableDiary and tableEntryTemplate reference its id, and the two category
     * triggers keep those references in step.
     */
    private static final String CREATE_TABLE_ENTRY_CATEGORY = "CREATE TABLE tableCategoryDiary(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT, " +
            "hash LONG DEFAULT 0, " +
            "icon BLOB);";
    private static final String CREATE_TABLE_ENTRY_TEMPLATE = "CREATE TABLE tableEntryTemplate(" +
            "category INTEGER DEFAULT " + EntryCategory.getDefaultCategoryId() + "," +
            "content TEXT," +
            "font TEXT," +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT," +
            "hash LONG DEFAULT 0, " +
            "style TEXT," +
            "FOREIGN KEY(category) REFERENCES " +
            "tableCategoryDiary(id));";
    /**
     * Media rows point at their entry through entryId, and TRIGGER_UPDATE_ENTRY_ID moves them when
     * that entry's id changes.
     */
    private static final String CREATE_TABLE_MEDIA = "CREATE TABLE tableMedia(" +
            "addressMade TEXT," +
            "comment TEXT," +
            "entryId INTEGER," +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "latitude REAL DEFAULT 0," +
            "longtitude REAL DEFAULT 0," +
            "path TEXT," +
            "size LONG," +
            "title TITLE," +
            "isFileValid INTEGER DEFAULT " + PR.Methods.booleanToInt(true) + ", " +
            "hash LONG DEFAULT 0, " +
            "type INTEGER DEFAULT 0, " +
            "FOREIGN KEY(entryId) REFERENCES tableDiary(id));";
    /**
     * Quotes table. Its id is not a primary key, so each row also has its own rowid, and a quote
     * belongs to a set only through setId, which TRIGGER_DELETE_QUOTE_SET uses to remove a set's
     * quotes.
     */
    private static final String CREATE_TABLE_QUOTES = "CREATE TABLE tableQuotes(" +
            "id INTEGER," +
            "name TEXT, " +
            "content TEXT, " +
            "setId INTEGER);";
    private static final String CREATE_TABLE_QUOTE_SET = "CREATE TABLE tableQuoteSet(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "description TEXT, " +
            "enabled INTEGER, " +
            "name TEXT, " +
            "packageName TEXT, " +
            "count INTEGER);";
    /**
     * Weather tied to one entry through entryId. Unlike tableWeatherCurrent it has no date column,
     * and TRIGGER_UPDATE_ENTRY_ID keeps its entryId in step with the entry.
     */
    private static final String CREATE_TABLE_WEATHER_ENTRY = "CREATE TABLE tableWeatherDiary(" +
            "condition TEXT, " +
            "humidity TEXT, " +
            "iconName TEXT, " +
            "temperatureCurrent REAL DEFAULT 0, " +
            "temperatureHigh REAL DEFAULT 0, " +
            "temperatureIndoor REAL DEFAULT 0, " +
            "temperatureLow REAL DEFAULT 0, " +
            "windCondition TEXT, " +
            "type INT DEFAULT 0," +
            "entryId INTEGER," +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "hash LONG DEFAULT 0, " +
            "FOREIGN KEY(entryId) REFERENCES tableDiary(id));";
    /**
     * Weather table not tied to any entry; rows carry their own date and have no hash column, so
     * they hold no sync flags.
     */
    private static final String CREATE_TABLE_WEATHER_FORCAST = "CREATE TABLE tableWeatherCurrent(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "condition TEXT, " +
            "humidity TEXT, " +
            "date LONG DEFAULT 0," +
            "iconName TEXT, " +
            "temperatureCurrent REAL DEFAULT 0, " +
            "temperatureHigh REAL DEFAULT 0, " +
            "temperatureIndoor REAL DEFAULT 0, " +
            "temperatureLow REAL DEFAULT 0, " +
            "windCondition TEXT, " +
            "type INT DEFAULT 0);";
    /**
     * Inner join of entries with their media. An entry with no media row does not appear in this
     * view, and entries or media flagged to-delete are filtered out.
     */
    private static final String CREATE_VIEW_SEARCH = "CREATE VIEW IF NOT EXISTS " +
            "searchView AS " +
            "SELECT " +
            "tableDiary.id, " +
            "tableDiary.mood, " +
            "tableDiary.summary, " +
            "tableDiary.createdDate, " +
            "tableDiary.category, " +
            "tableMedia.addressMade, " +
            "tableMedia.comment, " +
            "tableMedia.title " +
            "FROM tableDiary, tableMedia " +
            "WHERE tableMedia.entryId=tableDiary.id " +
            "AND tableMedia.hash & " + HASH_FILTER_TO_DELETE + "= 0 " +
            "AND tableDiary.hash & " + HASH_FILTER_TO_DELETE + "= 0";

    /**
     * Runs before a category row is removed and moves every entry and template in it to the
     * default category id, so no row keeps pointing at the removed id.
     */
    private static final String TRIGGER_DELETE_CATEGORY = "CREATE TRIGGER tableCategoryDiaryDeleteCategory " +
            "BEFORE DELETE ON tableCategoryDiary " +
            "BEGIN " +
            " UPDATE tableDiary SET category="
            + EntryCategory.getDefaultCategoryId() + " WHERE category = OLD.id; "
            + "UPDATE tableEntryTemplate SET category="
            + EntryCategory.getDefaultCategoryId() + " WHERE category = OLD.id; "
            + "END";
    /**
     * After a category's id changes, rewrites the category column in templates and entries from
     * the old id to the new one.
     */
    private static final String TRIGGER_UPDATE_CATEGORY_ID = "CREATE TRIGGER tableCategoryDiaryUpdateCategoryId " +
            "AFTER UPDATE OF id ON tableCategoryDiary " +
            "BEGIN " +
            " UPDATE tableEntryTemplate SET category= NEW.id WHERE category = OLD.id; "
            + "UPDATE tableDiary SET category = NEW.id WHERE category = OLD.id; "
            + "END";
    /**
     * After an entry's id changes, carries the change to its media and weather rows so their
     * entryId still matches the entry.
     */
    private static final String TRIGGER_UPDATE_ENTRY_ID = "CREATE TRIGGER tableDiaryUpdateEntryId " +
            "AFTER UPDATE OF id ON tableDiary " +
            "BEGIN " +
            " UPDATE tableMedia SET entryId= NEW.id WHERE entryId = OLD.id; "
            + "UPDATE tableWeatherDiary SET entryId = NEW.id WHERE entryId = OLD.id; "
            + "END";
    /**
     * Deleting a quote set first deletes every quote whose setId matches it.
     */
    private static final String TRIGGER_DELETE_QUOTE_SET = "CREATE TRIGGER tableQuoteSetDeleteQuoteSet " +
            "BEFORE DELETE ON tableQuoteSet " +
            "BEGIN " +
            " DELETE FROM tableQuotes WHERE setId = OLD.id; "
            + "END";

    /**
     * File name used by the one-argument constructor and by destroy.
     */
    public static final String DB_NAME = "umDB";
    /**
     * Handed to the helper; onCreate runs only when the file has no schema yet, and the empty
     * onUpgrade would run if this number were raised.
     */
    private static final int DB_VERSION = 1;

    /**
     * Kept so close can close the database the helper opened.
     */
    private UMLDbHelper dBHelper = null;
    /**
     * Writable handle opened in initial and shared by every insert, update, delete and query
     * method; it remains the closed handle after close.
     */
    private SQLiteDatabase journalDB = null;

    Context mContext = null;

    /**
     * Opens DB_NAME at once; if opening fails, initial ends the process rather than throwing.
     */
    public DataBox(Context context) {
        mContext = context;
        initial();
    }

    /**
     * Opens the database file under the given name. A failure to open arrives from initial as an
     * SQLException with initial's message and is rethrown to the caller unchanged.
     */
    public DataBox(Context context, String name) throws SQLException {
        mContext = context;
        try {
            initial(name);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * After a constructor returns, this is the open handle; close does not clear it.
     */
    public SQLiteDatabase getDB() {
        return journalDB;
    }

    /**
     * Reads the largest ROWID in the table and returns the next even number above it, so the
     * result is always even and greater than every existing rowid. For example, a largest rowid of
     * 7 gives 8, 8 gives 10, and an empty table gives 0 and then 2. The table name goes straight
     * into the SQL text.
     */
    public long getAvailableId(String table) {
        long result = 0;
        Cursor c = null;
        c = rawQuery("SELECT ROWID FROM " + table + " ORDER BY ROWID DESC LIMIT 1");
        // No row means an empty table, so result stays 0.
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        // An even maximum steps by 2 and an odd one by 1, so both land on the next even number.
        if (result % 2 == 0) {
            result += 2;
        } else {
            result += 1;
        }
        c.close();
        return result;
    }

    /**
     * Writes values to the row whose idColumn equals id, inserting the row if it is absent and
     * updating it otherwise, and returns true only when exactly that row was written. values is
     * changed in place: the id is added for an insert and removed for an update. The insert check
     * compares the returned rowid with id, so it holds only where idColumn is the table's INTEGER
     * PRIMARY KEY.
     */
    public static boolean updateOrCreate(ContentValues values, DataBox box, String idColumn, int id, String tableName) {
        boolean result;
        Cursor c = box.rawQuery("SELECT COUNT(" + idColumn + ") FROM " + tableName + " WHERE " + idColumn + "=" + id);
        // COUNT always yields one row, so this branch runs only if the query returns none, and the
        // result is false.
        if (!c.moveToFirst()) {
            c.close();
            result = false;
        } else {
            if (c.getInt(0) == 0) {
                values.put(idColumn, id);
                // insert returns the new rowid, or -1 on failure.
                if (box.insert(tableName, values) == id) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                // The id is left out of the update so the SET clause does not touch it, which also
                // keeps the AFTER UPDATE OF id triggers from firing.
                values.remove(idColumn);
                // Success requires exactly one changed row.
                if (box.update(tableName, values, idColumn + "=" + id) == 1) {
                    result = true;
                } else {
                    result = false;
                }
            }
            c.close();
        }
        return result;
    }

    /**
     * Real column names, used in SQL and in the columns arrays given to toJs. Several tables share
     * one string, such as latitude, and the entry and media longitude constants use the schema's
     * spelling, longtitude.
     */
    public static final class DBColumns {

        public static final String ADDRESS_ADDRESS_STRING = "address";
        public static final String ADDRESS_LATITUDE_REAL = "latitude";
        public static final String ADDRESS_LONGITUDE_REAL = "longitude";
        public static final String ADDRESS_NAME_STRING = "name";
        public static final String ENTRY_ALARM_DATE_LONG = "alarmDate";
        public static final String ENTRY_CATEGORY_INT = "category";
        public static final String ENTRY_CONTENT_STRING = "content";
        public static final String ENTRY_CREATED_DATE_LONG = "createdDate";
        public static final String ENTRY_FONT_COLOR_INT = "fontColor";
        public static final String ENTRY_FONT_STRING = "font";
        public static final String ENTRY_IS_ENCRYPTED_INT = "isEncrypted";
        public static final String ENTRY_LATITUDE_REAL = "latitude";
        public static final String ENTRY_LONGITUDE_REAL = "longtitude";
        public static final String ENTRY_MOOD_INT = "mood";
        public static final String ENTRY_RATE_REAL = "rate";
        public static final String ENTRY_STYLE_STRING = "style";
        public static final String ENTRY_SUMMARY_STRING = "summary";
        public static final String ENTRY_TYPE_INT = "type";
        public static final String ENTRY_WRITTEN_ADDRESS_STRING = "writtenAddress";
        public static final String ENTRYCATEGORY_NAME_STRING = "name";
        public static final String ENTRYCATEGORY_ICON_BLOB = "icon";
        public static final String ENTRYTEMPLATE_CATEGORY_INT = "category";
        public static final String ENTRYTEMPLATE_CONTENT_STRING = "content";
        public static final String ENTRYTEMPLATE_FONT_STRING = "font";
        public static final String ENTRYTEMPLATE_NAME_STRING = "name";
        public static final String ENTRYTEMPLATE_STYLE_STRING = "style";
        public static final String GLOBAL_ID_INT = "id";
        public static final String GLOBAL_HASH_LONG = "hash";
        public static final String MEDIA_ADDRESS_MADE_STRING = "addressMade";
        public static final String MEDIA_COMMENT_STRING = "comment";
        public static final String MEDIA_ENTRY_ID_INT = "entryId";
        public static final String MEDIA_LATITUDE_REAL = "latitude";
        public static final String MEDIA_LONGITUDE_REAL = "longtitude";
        public static final String MEDIA_PATH_STRING = "path";
        public static final String MEDIA_SIZE_LONG = "size";
        public static final String MEDIA_TITLE_STRING = "title";
        public static final String MEDIA_IS_FILE_VALID_INT = "isFileValid";
        public static final String MEDIA_TYPE_INT = "type";
        public static final String QUOTES_AUTHOR_STRING = "name";
        public static final String QUOTES_CONTENT_STRING = "content";
        public static final String QUOTES_SET_ID_INT = "setId";
        public static final String QUOTE_GLOBAL_DESCRIPTION_STRING = "description";
        public static final String QUOTE_GLOBAL_ENABLED_INT = "enabled";
        public static final String QUOTE_GLOBAL_NAME_STRING = "name";
        public static final String QUOTE_GLOBAL_PACKAGE_NAME = "packageName";
        public static final String QUOTE_GLOBAL_QUOTE_COUNT_INT = "count";
        public static final String WEATHER_CONDITION_STRING = "condition";
        public static final String WEATHER_DATE_LONG = "date";
        public static final String WEATHER_ENTRY_ID_INT = "entryId";
        public static final String WEATHER_HUMIDITY_STRING = "humidity";
        public static final String WEATHER_ICON_NAME_STRING = "iconName";
        public static final String WEATHER_TEMPERATURE_CURRENT_REAL = "temperatureCurrent";
        public static final String WEATHER_TEMPERATURE_HIGH_REAL = "temperatureHigh";
        public static final String WEATHER_TEMPERATURE_INDOOR_REAL = "temperatureIndoor";
        public static final String WEATHER_TEMPERATURE_LOW_REAL = "temperatureLow";
        public static final String WEATHER_TYPE_INT = "type";
        public static final String WEATHER_WIND_CONDITION_STRING = "windCondition";
    }

    /**
     * Short JSON key names for the same columns, used as the columnsMap side of toJs; each
     * constant pairs with the DBColumns constant of the same name. Keys repeat across tables, as
     * lati and drid_id do, and there are no quote keys.
     */
    public static final class DBColumnsMap {
        public static final String ADDRESS_ADDRESS_STRING = "addr";
        public static final String ADDRESS_LATITUDE_REAL = "lati";
        public static final String ADDRESS_LONGITUDE_REAL = "lgit";
        public static final String ADDRESS_NAME_STRING = "name";
        public static final String ENTRY_ALARM_DATE_LONG = "aldt";
        public static final String ENTRY_CATEGORY_INT = "cate";
        public static final String ENTRY_CONTENT_STRING = "cont";
        public static final String ENTRY_CREATED_DATE_LONG = "crdt";
        public static final String ENTRY_FONT_COLOR_INT = "colr";
        public static final String ENTRY_FONT_STRING = "font";
        public static final String ENTRY_IS_ENCRYPTED_INT = "isen";
        public static final String ENTRY_LATITUDE_REAL = "lati";
        public static final String ENTRY_LONGITUDE_REAL = "lgit";
        public static final String ENTRY_MOOD_INT = "moid";
        public static final String ENTRY_RATE_REAL = "rate";
        public static final String ENTRY_STYLE_STRING = "bgst";
        public static final String ENTRY_SUMMARY_STRING = "summ";
        public static final String ENTRY_TYPE_INT = "type";
        public static final String ENTRY_WRITTEN_ADDRESS_STRING = "addr";
        public static final String ENTRYCATEGORY_NAME_STRING = "name";
        public static final String ENTRYCATEGORY_ICON_BLOB = "icon";
        public static final String ENTRYTEMPLATE_CATEGORY_INT = "cate";
        public static final String ENTRYTEMPLATE_CONTENT_STRING = "cont";
        public static final String ENTRYTEMPLATE_FONT_STRING = "font";
        public static final String ENTRYTEMPLATE_NAME_STRING = "name";
        public static final String ENTRYTEMPLATE_STYLE_STRING = "styl";
        public static final String GLOBAL_ID_INT = "id";
        public static final String GLOBAL_HASH_LONG = "hash";
        public static final String MEDIA_ADDRESS_MADE_STRING = "admd";
        public static final String MEDIA_COMMENT_STRING = "cmmt";
        public static final String MEDIA_ENTRY_ID_INT = "drid_id";
        public static final String MEDIA_LATITUDE_REAL = "lati";
        public static final String MEDIA_LONGITUDE_REAL = "lgit";
        public static final String MEDIA_PATH_STRING = "svph";
        public static final String MEDIA_SIZE_LONG = "size";
        public static final String MEDIA_TITLE_STRING = "titl";
        public static final String MEDIA_IS_FILE_VALID_INT = "ivld";
        public static final String MEDIA_TYPE_INT = "type";
        public static final String WEATHER_CONDITION_STRING = "cond";
        public static final String WEATHER_DATE_LONG = "date";
        public static final String WEATHER_ENTRY_ID_INT = "drid_id";
        public static final String WEATHER_HUMIDITY_STRING = "humd";
        public static final String WEATHER_ICON_NAME_STRING = "icon";
        public static final String WEATHER_TEMPERATURE_CURRENT_REAL = "tmpr";
        public static final String WEATHER_TEMPERATURE_HIGH_REAL = "high";
        public static final String WEATHER_TEMPERATURE_INDOOR_REAL = "tpin";
        public static final String WEATHER_TEMPERATURE_LOW_REAL = "tlow";
        public static final String WEATHER_TYPE_INT = "type";
        public static final String WEATHER_WIND_CONDITION_STRING = "wdco";
    }

    /**
     * Table and view names that match the CREATE statements above.
     */
    public static final class Tables {

        public static final String ADDRESS = "tableAddressPool";
        public static final String ENTRY = "tableDiary";
        public static final String ENTRY_CATEGORY = "tableCategoryDiary";
        public static final String ENTRY_TEMPLATE = "tableEntryTemplate";
        public static final String MEDIA = "tableMedia";
        public static final String QUOTES = "tableQuotes";
        public static final String QUOTE_SET = "tableQuoteSet";
        public static final String WEATHER_ENTRY = "tableWeatherDiary";
        public static final String WEATHER_FORCAST = "tableWeatherCurrent";
        public static final String VIEW_SEARCH = "searchView";
    }

    /**
     * Turns every cursor row into a JSONObject and returns them as one array. columns[t] lists the
     * cursor columns of type index t, and columnsMap[t] gives the JSON key for each at the same
     * position, so the two arrays must have matching shapes. Returns null for a null or empty
     * cursor, or when any listed column is missing from the cursor.
     */
    public JSONArray toJs(String[][] columns, String[][] columnsMap, Cursor c) {
        JSONArray result;
        JSONObject element;
        int count;
        int index;
        int columnIndex;
        int innerIndex;

        // Per type index: the number of columns, and the cursor position of each.
        int[] columnCount = new int[COLUMN_TYPE_INDEX_MAX + 1];
        int[][] indexs = new int[COLUMN_TYPE_INDEX_MAX + 1][];
        if (c == null || c.getCount() < 1) {
            return null;
        }
        result = new JSONArray();
        count = c.getCount();
        for (index = 0; index <= COLUMN_TYPE_INDEX_MAX; index++) {
            // A null type row counts as zero columns, so callers fill in only the types they use.
            columnCount[index] = columns[index] == null ? 0 : columns[index].length;
            indexs[index] = new int[columnCount[index]];
        }
        // Every column position is looked up once before any row is read; a single name missing
        // from the cursor makes the whole result null rather than a partial array.
        for (index = 0; index <= COLUMN_TYPE_INDEX_MAX; index++) {
            for (columnIndex = 0; columnIndex < columnCount[index]; columnIndex++) {
                indexs[index][columnIndex] = c.getColumnIndex(columns[index][columnIndex]);
                if (indexs[index][columnIndex] == -1) {
                    return null;
                }
            }
        }
        for (index = 0; index < count; index++) {
            // Rows are visited by absolute position, so the cursor's starting position does not
            // matter.
            c.moveToPosition(index);
            element = new JSONObject();
            // columnIndex here runs over type indexes, not cursor columns, and the switch picks
            // the getter for that type.
            for (columnIndex = 0; columnIndex <= COLUMN_TYPE_INDEX_MAX; columnIndex++) {
                try {
                    for (innerIndex = 0; innerIndex < columnCount[columnIndex]; innerIndex++) {
                        switch (columnIndex) {
                            case COLUMN_TYPE_INDEX_BLOB:
                                // Blobs become Base64 text in the JSON. A null blob makes
                                // encodeToString throw NullPointerException, and the key is then
                                // put with a null value.
                                try {
                                    element.put(columnsMap[columnIndex][innerIndex],
                                            Base64.encodeToString(c.getBlob(indexs[columnIndex][innerIndex]),
                                                    Base64.DEFAULT));
                                } catch (NullPointerException e) {
                                    element.put(columnsMap[columnIndex][innerIndex], null);
                                }
                                break;
                            case COLUMN_TYPE_INDEX_DOUBLE:
                                element.put(columnsMap[columnIndex][innerIndex],
                                        c.getDouble(indexs[columnIndex][innerIndex]));
                                break;
                            case COLUMN_TYPE_INDEX_INT:
                                element.put(columnsMap[columnIndex][innerIndex],
                                        c.getInt(indexs[columnIndex][innerIndex]));
                                break;
                            case COLUMN_TYPE_INDEX_LONG:
                                element.put(columnsMap[columnIndex][innerIndex],
                                        c.getLong(indexs[columnIndex][innerIndex]));
                                break;
                            case COLUMN_TYPE_INDEX_STRING:
                                element.put(columnsMap[columnIndex][innerIndex],
                                        c.getString(indexs[columnIndex][innerIndex]));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException skips the remaining columns of the current type for this
                    // row; the loop goes on with the next type, and the row is still added.
                    continue;
                }
            }
            result.put(element);
        }
        return result;
    }

    /**
     * Builds the sync payload for one table from the hash flags. Rows with neither the synced nor
     * the to-delete bit go out as actionType 1, rows that are synced and flagged to sync but not
     * to delete go out as 2, and rows with all three bits go out as 3. Each non-empty group
     * becomes an object with actionType and data, and the result is {data: [...], type: table}, or
     * null when all three groups are empty. columnsAll is the projection for the first two queries
     * and must contain every name in columns.
     */
    public JSONObject collectAsJS(String table, String[] columnsAll, String[][] columns, String[][] columnsMap,
                                  String[][] columnsDelete, String[][] columnsDeleteMap) {
        Cursor c;
        JSONArray dataArray, elementArr;
        JSONObject result, elementObj;
        boolean hasData;

        hasData = false;
        dataArray = new JSONArray();
        result = new JSONObject();
        //create
        c = query(table, columnsAll, DataBox.DBColumns.GLOBAL_HASH_LONG + " & 5 = 0", null, null);
        // toJs returns null when there are no rows, so an empty group adds nothing to the payload.
        elementArr = toJs(columns, columnsMap, c);
        c.close();
        if (elementArr != null) {
            elementObj = new JSONObject();
            try {
                elementObj.put("actionType", 1);
                elementObj.put("data", elementArr);
                dataArray.put(elementObj);
                hasData = true;
            } catch (JSONException e) {
            }
        }
        //update
        c = query(table, columnsAll, DataBox.DBColumns.GLOBAL_HASH_LONG + " &7 = 3",
                null, null);
        elementArr = toJs(columns, columnsMap, c);
        c.close();
        if (elementArr != null) {
            elementObj = new JSONObject();
            try {
                elementObj.put("actionType", 2);
                elementObj.put("data", elementArr);
                dataArray.put(elementObj);
                hasData = true;
            } catch (JSONException e) {
            }
        }
        //delete
        c = query(table, new String[]{DataBox.DBColumns.GLOBAL_ID_INT},
                DataBox.DBColumns.GLOBAL_HASH_LONG + " &7 = 7",
                null, null);
        elementArr = toJs(columnsDelete, columnsDeleteMap, c);
        c.close();
        if (elementArr != null) {
            elementObj = new JSONObject();
            try {
                elementObj.put("actionType", 3);
                elementObj.put("data", elementArr);
                dataArray.put(elementObj);
                hasData = true;
            } catch (JSONException e) {
            }
        }
        // The table name is sent under type, alongside the groups.
        if (hasData) {
            try {
                result.put("data", dataArray);
                result.put("type", table);
            } catch (JSONException e) {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Opens or creates the named database, and getWritableDatabase runs onCreate on a new file. A
     * failure is replaced by an SQLException with a fixed message, so the original exception is
     * not attached.
     */
    private void initial(String name) throws SQLException {
        dBHelper = new UMLDbHelper(mContext, name);
        try {
            journalDB = dBHelper.getWritableDatabase();
        } catch (SQLException e) {
            throw new SQLException("Fail to open database. Good format?");
        }
    }

    // init db helper.
    private void initial() {
        // Opens DB_NAME. If it cannot be opened the process exits with status -1, so callers of
        // the one-argument constructor never see the failure.
        dBHelper = new UMLDbHelper(mContext);
        try {
            journalDB = dBHelper.getWritableDatabase();
        } catch (SQLException e) {
            System.exit(-1);
        }
    }

    /**
     * Returns the new rowid, or -1 if SQLite reports an error.
     */
    public long insert(String tableName, ContentValues values) {
        return journalDB.insert(tableName, null, values);
    }

    /**
     * No selection arguments are passed, so any values must already be written into the where
     * string; returns the number of rows changed.
     */
    public int update(String tableName, ContentValues values, String where) {
        return journalDB.update(tableName, values, where, null);
    }

    /**
     * Runs the SQL with no bind arguments; the caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql) {
        return journalDB.rawQuery(sql, null);
    }

    /**
     * Returns the number of rows deleted; like update, it takes no selection arguments.
     */
    public int delete(String tableName, String where) {
        return journalDB.delete(tableName, where, null);
    }

    /**
     * Passes no selection arguments, groupBy or having; a null columns array selects every column.
     */
    public Cursor query(String tableName, String[] columns, String where, String orderBy, String limit) {
        return journalDB.query(tableName, columns, where, null, null, null, orderBy, limit);
    }

    /**
     * Closes the helper and the database it opened; journalDB still refers to the closed handle,
     * so no other method may be used afterwards.
     */
    public void close() {
        dBHelper.close();
    }

    /**
     * Deletes only the file for DB_NAME, without needing an instance. A database opened under
     * another name is left alone, and the result of delete is ignored.
     */
    public static void destroy(Context context) {
        File dbFile;
        dbFile = context.getDatabasePath(DB_NAME);
        dbFile.delete();
    }

    // helper class.
    private static class UMLDbHelper extends SQLiteOpenHelper {



        public UMLDbHelper(Context tx) {
            super(tx, DB_NAME, null, DB_VERSION);
        }

        /**
         * Same schema and version as the default helper, under a file name chosen by the caller.
         */
        public UMLDbHelper(Context tx, String name) {
            super(tx, name, null, DB_VERSION);
        }

        /**
         * Builds the whole schema on a new file. Each trigger is created after the table it is
         * attached to, as SQLite requires, and the quote-set trigger follows tableQuoteSet. An
         * SQLException stops the sequence at the failing statement and is caught here, so the
         * statements after it do not run.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(CREATE_TABLE_ADDRESS);
                db.execSQL(CREATE_TABLE_WEATHER_FORCAST);
                db.execSQL(CREATE_TABLE_ENTRY_CATEGORY);
                db.execSQL(CREATE_TABLE_ENTRY);
                db.execSQL(CREATE_TABLE_MEDIA);
                db.execSQL(CREATE_TABLE_ENTRY_TEMPLATE);
                db.execSQL(CREATE_TABLE_WEATHER_ENTRY);
                db.execSQL(CREATE_VIEW_SEARCH);
                db.execSQL(TRIGGER_UPDATE_CATEGORY_ID);
                db.execSQL(TRIGGER_UPDATE_ENTRY_ID);
                db.execSQL(TRIGGER_DELETE_CATEGORY);
                db.execSQL(CREATE_TABLE_QUOTES);
                db.execSQL(CREATE_TABLE_QUOTE_SET);
                db.execSQL(TRIGGER_DELETE_QUOTE_SET);
            } catch (SQLException e) {
            }
        }

        /**
         * Empty, so raising DB_VERSION would leave existing tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
