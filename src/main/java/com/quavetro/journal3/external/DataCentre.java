/*
 * Opens one SQLite journal database through a nested open helper at schema version 2 and sends all
 * reads and writes to that single writable handle. Table names, the column names in the nested DB
 * class and the CREATE TABLE strings built from them together describe the schema. When an older
 * file is opened, the helper's upgrade step rebuilds or extends the diary, media and address pool
 * tables. Callers construct the object, make insert, update, delete, query or rawQuery calls, and
 * finish with close. Where clauses are raw SQL with no bound arguments.
 */
package com.quavetro.journal3.external;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import com.quavetro.journal3.data.PR;

public final class DataCentre {

	/**
	 * Table names used in the CREATE strings below and passed by callers as the tableName argument
	 * of every data method; these values are the names stored in existing files, so changing one
	 * cuts callers off from the existing table.
	 */
	public static final String TABLE_DIARY = "tableDiary";
	public static final String TABLE_QUOTES = "tableQuotes";
	public static final String TABLE_QUOTES_SUMMARY = "tableQuotesSummary";
	public static final String TABLE_WEATHER_CURRENT = "tableWeatherCurrent";
	public static final String TABLE_WEATHER_DIARY = "tableWeatherDiary";
	public static final String TABLE_WEATHER_UNKNOWN = "tableWeatherUnknown";
	public static final String TABLE_MEDIA = "tableMedia";
	public static final String TABLE_ADDRESS_POOL = "tableAddressPool";
	public static final String TABLE_CATEGORY_DIARY = "tableCategoryDiary";
	public static final String TABLE_ENTRY_TEMPLATE = "tableEntryTemplate";
	
	/**
	 * Database name used by the one-argument constructor; the address constructor passes its own
	 * name instead.
	 */
	public static final String DB_NAME = "ultraMateII";
	public static final String POSTCRIPT = ".um2";

	/**
	 * Given to SQLiteOpenHelper; a file stored with a lower version triggers onUpgrade on its
	 * first open, so raising this number runs the upgrade again on every existing file.
	 */
	private static final int DB_VERSION = 2;

	/**
	 * Current diary schema, used by onUpgrade when it recreates an empty diary table. Columns
	 * typed LONG get NUMERIC affinity under SQLite's rules, so whole-number dates are still stored
	 * as integers. The font colour default is Color.BLACK's int value, and the encryption flag
	 * default is whatever PR.Methods.booleanToInt(false) returns.
	 */
	private static final String CREATE_TABLE_DIARY = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_DIARY)
	.append("(").append(DB.DIARY_ALARM_DATE_LONG).append(" LONG DEFAULT 0")
	.append(", ").append(DB.DIARY_BACKGROUNDSET_STRING).append(" TEXT")
	.append(", ").append(DB.DIARY_CATEGORY_INT).append(" INTEGER DEFAULT 0")
	.append(", ").append(DB.DIARY_MOOD_ID_INT).append(" INTEGER DEFAULT 0")
	.append(", ").append(DB.DIARY_CONTENT_STRING).append(" TEXT")
	.append(", ").append(DB.DIARY_CREATED_DATE_LONG).append(" LONG DEFAULT 0")
	.append(", ").append(DB.DIARY_MODIFIED_DATE_LONG).append(" LONG DEFAULT 0")
	.append(", ").append(DB.DIARY_FONT_COLOR_INT).append(" INTEGER DEFAULT ").append(Color.BLACK)
	.append(", ").append(DB.DIARY_FONT_STRING).append(" TEXT")
	.append(", ").append(DB.DIARY_ID_INT).append(" INTEGER PRIMARY KEY AUTOINCREMENT")
	.append(", ").append(DB.DIARY_IS_ENCRYPTED_INT).append(" INTEGER DEFAULT ").append(PR.Methods.booleanToInt(false))
	.append(", ").append(DB.DIARY_LATEST_SYNC_DATE_LONG).append(" INTEGER DEFAULT 0")
	.append(", ").append(DB.DIARY_LATITUDE_REAL).append(" REAL DEFAULT 0")
	.append(", ").append(DB.DIARY_LONGITUDE_REAL).append(" REAL DEFAULT 0")
	.append(", ").append(DB.DIARY_RATE_REAL).append(" REAL DEFAULT 0")
	.append(", ").append(DB.DIARY_SUMMARY_STRING).append(" TEXT")
	.append(", ").append(DB.DIARY_WRITTEN_ADDRESS_STRING).append(" TEXT")
	.append(");").toString();

	/**
	 * Declares no primary key, so its rows are keyed only by SQLite's implicit rowid; the icon is
	 * kept as raw bytes in a BLOB column.
	 */
	private static final String CREATE_TABLE_WEATHER_UNKNOWN = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_WEATHER_UNKNOWN)
	.append("(").append(DB.WEATHER_UNKNOWN_ICON_ID_INT).append(" INTEGER")
	.append(", ").append(DB.WEATHER_UNKNOWN_ICON_KEYWORD_STRING).append(" TEXT")
	.append(", ").append(DB.WEATHER_UNKNOWN_ICON_BLOB).append(" BLOB")
	.append(");").toString();


	/**
	 * Weather rows tied to diary entries: the same columns as the current-weather table plus a
	 * diary id column that links each row to an entry.
	 */
	private static final String CREATE_TABLE_WEATHER = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_WEATHER_DIARY)
	.append("(").append(DB.WEATHER_CONDITION_STRING).append(" TEXT")
	.append(", ").append(DB.WEATHER_CURRENT_TEMPERATURE_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_DATE_LONG).append(" LONG DEFAULT 0")
	.append(", ").append(DB.WEATHER_DIARY_ID_INT).append(" INTEGER")
	.append(", ").append(DB.WEATHER_HUMIDITY_STRING).append(" TEXT")
	.append(", ").append(DB.WEATHER_ICON_ID_INT).append(" INTEGER")
	.append(", ").append(DB.WEATHER_TEMPERATURE_HIGH_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_TEMPERATURE_INDOOR_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_TEMPERATURE_LOW_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_TYPE_INT).append(" INTEGER")
	.append(", ").append(DB.WEATHER_WIND_CONDITION_STRING).append(" TEXT")
	.append(");").toString();


	/**
	 * The same weather columns without the diary id, so rows here belong to no entry.
	 */
	private static final String CREATE_TABLE_WEATHER_CURRENT = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_WEATHER_CURRENT)
	.append("(").append(DB.WEATHER_CONDITION_STRING).append(" TEXT")
	.append(", ").append(DB.WEATHER_CURRENT_TEMPERATURE_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_DATE_LONG).append(" LONG DEFAULT 0")
	.append(", ").append(DB.WEATHER_HUMIDITY_STRING).append(" TEXT")
	.append(", ").append(DB.WEATHER_ICON_ID_INT).append(" INTEGER")
	.append(", ").append(DB.WEATHER_TEMPERATURE_HIGH_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_TEMPERATURE_INDOOR_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_TEMPERATURE_LOW_REAL).append(" REAL")
	.append(", ").append(DB.WEATHER_TYPE_INT).append(" INTEGER")
	.append(", ").append(DB.WEATHER_WIND_CONDITION_STRING).append(" TEXT")
	.append(");").toString();


	/**
	 * Current media schema, used by onUpgrade when it recreates an empty media table; the diary id
	 * and diary date columns declare no foreign key, so SQL does not keep them in step with the
	 * diary table.
	 */
	private static final String CREATE_TABLE_MEDIA = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_MEDIA)
	.append("(").append(DB.MEDIA_ADDRESS_MADE_STRING).append(" TEXT")
	.append(", ").append(DB.MEDIA_COMMENT_STRING).append(" TEXT")
	.append(", ").append(DB.MEDIA_DIARY_DATE_LONG).append(" LONG DEFAULT 0")
	.append(", ").append(DB.MEDIA_DIARY_ID_INT).append(" INTEGER")
	.append(", ").append(DB.MEDIA_ID_INT).append(" INTEGER PRIMARY KEY AUTOINCREMENT")
	.append(", ").append(DB.MEDIA_LATITUDE_REAL).append(" REAL DEFAULT 0")
	.append(", ").append(DB.MEDIA_LONGITUDE_REAL).append(" REAL DEFAULT 0")
	.append(", ").append(DB.MEDIA_SAVING_PATH_STRING).append(" TEXT")
	.append(", ").append(DB.MEDIA_SIZE_LONG).append(" LONG DEFAULT 0")
	.append(", ").append(DB.MEDIA_TITLE_STRING).append(" TEXT")
	.append(", ").append(DB.MEDIA_TYPE_INT).append(" INTEGER DEFAULT 0")
	.append("); ").toString();


	/**
	 * Current address pool schema, also used by onUpgrade; latitude and longitude default to 0,
	 * the same default that the upgrade's ALTER TABLE statements give.
	 */
	private static final String CREATE_TABLE_ADDRESS_POOL = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_ADDRESS_POOL)
	.append("(").append(DB.ADDRESS_POOL_ID_INT).append(" INTEGER  PRIMARY KEY AUTOINCREMENT")
	.append(",").append(DB.ADDRESS_POOL_ADDRESS_STRING).append(" TEXT")
	.append(", ").append(DB.ADDRESS_POOL_NAME_STRING).append(" TEXT")
	.append(", ").append(DB.ADDRESS_POOL_LATITUDE_REAL).append(" REAL DEFAULT 0")
	.append(", ").append(DB.ADDRESS_POOL_LONGITUDE_REAL).append(" REAL DEFAULT 0")
	.append(");").toString();
	
	/**
	 * The icon is stored as a BLOB next to an autoincrement id.
	 */
	private static final String CREATE_TABLE_CATEGORY_DIARY = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_CATEGORY_DIARY)
	.append("(").append(DB.CATEGORY_DIARY_ICON_BLOB).append(" BLOB")
	.append(", ").append(DB.CATEGORY_DIARY_NAME_STRING).append(" TEXT")
	.append(", ").append(DB.CATEGORY_DIARY_ID_INT).append(" INTEGER  PRIMARY KEY AUTOINCREMENT")
	.append(");").toString();
	
	private static final String CREATE_TABLE_ENTRY_TEMPLATE = new StringBuilder()
	.append("CREATE TABLE ").append(TABLE_ENTRY_TEMPLATE)
	.append("(").append(DB.ENTRY_TEMPLATE_ID_INT).append(" INTEGER  PRIMARY KEY AUTOINCREMENT")
	.append(",").append(DB.ENTRY_TEMPLATE_CATEGORY_INT).append(" INTEGER DEFAULT 0")
	.append(",").append(DB.ENTRY_TEMPLATE_FONT_STRING).append(" TEXT")
	.append(", ").append(DB.ENTRY_TEMPLATE_NAME_STRING).append(" TEXT")
	.append(", ").append(DB.ENTRY_TEMPLATE_CONTENT_STRING).append(" TEXT")
	.append(", ").append(DB.ENTRY_TEMPLATE_STYLE_STRING).append(" TEXT")
	.append(");").toString();

	/**
	 * Owns the open database; close goes through it rather than through journalDB.
	 */
	private UMLDbHelper dBHelper = null;
	/**
	 * Writable handle used by every data method; only initial sets it, so it is non-null once a
	 * constructor returns normally.
	 */
	private SQLiteDatabase journalDB = null;
	private Context mContext = null;


	/**
	 * Opens the default file at once; if opening fails, initial ends the whole process with exit
	 * status -1 instead of throwing.
	 */
	public DataCentre(Context context){
		this.mContext = context;
		initial();
	}
	
	/**
	 * Opens the database named by address; a failure to open reaches the caller as an SQLException
	 * carrying the message set in initial(String).
	 */
	public DataCentre(Context context, String address) throws SQLException{
		this.mContext = context;
		try {
			initial(address);
		} catch (SQLException e) {
			throw e;
		}
	}

	private void initial(String address) throws SQLException{
		dBHelper = new UMLDbHelper(mContext, address);
		try {
			// getWritableDatabase creates the file or runs onUpgrade as needed, so upgrade errors
			// surface here too.
			journalDB = dBHelper.getWritableDatabase();
		} catch (SQLException e) {
			// The original exception is replaced by one with only a fixed message, so its cause is
			// not passed on.
			throw new SQLException("Fail to open database. Good format?");
		}
	}
	
	private void initial(){
		dBHelper = new UMLDbHelper(mContext);
		try {
			journalDB = dBHelper.getWritableDatabase();
		} catch (SQLException e) {
			// Exits the process instead of reporting the error, so this constructor never returns
			// without an open database.
			System.exit(-1);
		}
	}
	
	 /**
     * Insert a row of data into table
     *
     * @param data data to be inserted
     * @return rowID
     */
    public long insert(String tableName, ContentValues data) {
        // Returns the new row's ID, or -1 when SQLite rejects the row. With no null-column hack,
        // an empty ContentValues cannot be inserted and also yields -1.
        return journalDB.insert(tableName, null, data);
    }
    
    /**
     * Update the rows matching the given where clause
     *
     * @param updateData the data which wants to update
     * @param where      the where clause selecting the rows to update
     * @return the number of rows affected
     */
    public int update(String tableName, ContentValues updateData, String where) {
        // where is plain SQL with no bound arguments, so values must be written into it literally;
        // a null where updates every row of the table.
        return journalDB.update(tableName, updateData, where, null);
    }
    
    public Cursor rawQuery(String command){
    	// Runs the SQL text exactly as given, with no bound arguments; the caller owns the
    	// returned Cursor and must close it.
    	return journalDB.rawQuery(command, null);
    }
    
    /**
     * delete the rows matching the where clause
     *
     * @param where the where clause selecting the rows to delete
     * @return the number of rows affected
     */
    public int delete(String tableName, String where) {
        // A null where deletes every row; as with update, values go inline in the where text.
        return journalDB.delete(tableName, where, null);
    }
    
    /**
     * Query and get a cursor which points to the collection of data 
     *
     * @param columns
     * 			specific which field to query
     * @param selection
     * 			selection conditions used to query
     * @param orderBy
     * 			ascend or descend
     * @param limit
     * 			the number of samples queried at most
     * 
     * @return Cursor
     * 			a cursor to the collection of data
     */
    public Cursor query(String tableName, String[] columns, String selection, String orderBy, String limit){
    	// Group-by and having are always null and selection has no arguments; limit is SQL text
    	// such as "10", and null columns returns every column.
    	return journalDB.query(tableName, columns, selection, null, null, null, orderBy, limit);
    }

	public void close(){//close db
		// Closing the helper also closes journalDB, so any later data call on this object fails on
		// the closed handle.
		dBHelper.close();
	}

	/**
	 * Opens the file at DB_VERSION and, for older files, brings three tables up to the current
	 * schema.
	 */
	private static class UMLDbHelper extends SQLiteOpenHelper {

		public UMLDbHelper(Context context){
			// Delegates with DB_NAME so both constructors take one path.
			this(context, DB_NAME);
		}

		public UMLDbHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
		}

		// Empty tables are recreated; populated ones get their missing coordinate columns added
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Reads all rows only to learn the row count and the current column names. oldVersion
			// and newVersion are not consulted, so the same checks run for any upgrade. Each of
			// the three tables must already exist, because querying a missing table throws and
			// aborts the upgrade.
			Cursor cursor = db.query(TABLE_DIARY, null, null, null, null, null, null);
			if(cursor.getCount() == 0){
				// Drops only an empty table, so no rows are lost, and CREATE_TABLE_DIARY then
				// supplies every current column.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIARY);
				db.execSQL(CREATE_TABLE_DIARY);
			}
			else {
				// getColumnIndex returns -1 for a column the cursor lacks. For example, a diary
				// table with 5 rows and no entryLatitudeR gets that column added, and all 5 rows
				// then read 0 in it.
				if(cursor.getColumnIndex(DB.DIARY_LATITUDE_REAL) == -1){
					db.execSQL("ALTER TABLE " + TABLE_DIARY + " ADD COLUMN " + DB.DIARY_LATITUDE_REAL + " REAL DEFAULT 0;");
				}
				if(cursor.getColumnIndex(DB.DIARY_LONGITUDE_REAL) == -1){
					db.execSQL("ALTER TABLE " + TABLE_DIARY + " ADD COLUMN " + DB.DIARY_LONGITUDE_REAL + " REAL DEFAULT 0;");
				}
			}
			// Closed before the variable is reused for the next table, so each cursor is released.
			cursor.close();
			
			// The same drop-or-extend check, applied to the media table's coordinate columns.
			cursor = db.query(TABLE_MEDIA, null, null, null, null, null, null);
			if(cursor.getCount() == 0){
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
				db.execSQL(CREATE_TABLE_MEDIA);
			}
			else {
				if(cursor.getColumnIndex(DB.MEDIA_LATITUDE_REAL) == -1){
					db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + DB.MEDIA_LATITUDE_REAL + " REAL DEFAULT 0;");
				}
				if(cursor.getColumnIndex(DB.MEDIA_LONGITUDE_REAL) == -1){
					db.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + DB.MEDIA_LONGITUDE_REAL + " REAL DEFAULT 0;");
				}
			}
			cursor.close();
			
			// The same check again, for the address pool's coordinate columns.
			cursor = db.query(TABLE_ADDRESS_POOL, null, null, null, null, null, null);
			if(cursor.getCount() == 0){
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESS_POOL);
				db.execSQL(CREATE_TABLE_ADDRESS_POOL);
			}
			else {
				if(cursor.getColumnIndex(DB.ADDRESS_POOL_LATITUDE_REAL) == -1){
					db.execSQL("ALTER TABLE " + TABLE_ADDRESS_POOL + " ADD COLUMN " + DB.ADDRESS_POOL_LATITUDE_REAL + " REAL DEFAULT 0;");
				}
				if(cursor.getColumnIndex(DB.ADDRESS_POOL_LONGITUDE_REAL) == -1){
					db.execSQL("ALTER TABLE " + TABLE_ADDRESS_POOL + " ADD COLUMN " + DB.ADDRESS_POOL_LONGITUDE_REAL + " REAL DEFAULT 0;");
				}
			}
			cursor.close();

		}
	}

	/**
	 * Column names for every table. The string values are the names stored in the files and looked
	 * up by onUpgrade, so changing one makes existing columns unreachable. Each constant's suffix
	 * matches its declared SQL type, except DIARY_LATEST_SYNC_DATE_LONG, which is declared
	 * INTEGER.
	 */
	public static final class DB{
		// table diary column
		public static final String DIARY_ALARM_DATE_LONG = "entryAlarmDate";
		public static final String DIARY_BACKGROUNDSET_STRING = "entryBackgroundSet";
		public static final String DIARY_CATEGORY_INT = "entryCategory";
		public static final String DIARY_MOOD_ID_INT = "entryMoodId";
		public static final String DIARY_CONTENT_STRING = "entryContent";
		public static final String DIARY_CREATED_DATE_LONG = "entryCreatedDate";
		public static final String DIARY_MODIFIED_DATE_LONG = "entryModifiedDate";
		public static final String DIARY_FONT_COLOR_INT = "entryFontColor";
		public static final String DIARY_FONT_STRING = "entryFont";
		public static final String DIARY_ID_INT = "entryId";
		public static final String DIARY_IS_ENCRYPTED_INT = "entryIsEncrypted";
		public static final String DIARY_LATEST_SYNC_DATE_LONG = "entryLatestSyncDate";
		/**
		 * onUpgrade adds this column and the longitude column below to older diary tables, so
		 * these spellings must stay exactly as they are.
		 */
		public static final String DIARY_LATITUDE_REAL = "entryLatitudeR";
		public static final String DIARY_LONGITUDE_REAL = "entryLongtitudeR";
		public static final String DIARY_RATE_REAL = "entryRate";
		public static final String DIARY_SUMMARY_STRING = "entrySummary";
		public static final String DIARY_WRITTEN_ADDRESS_STRING = "entryWrittenAddress";

		// table weather column
		public static final String WEATHER_CONDITION_STRING = "weatherCondition";
		/**
		 * These weather names are shared by both weather tables.
		 */
		public static final String WEATHER_CURRENT_TEMPERATURE_REAL = "weatherCurrentTemperature";
		public static final String WEATHER_DATE_LONG = "weatherDate";
		/**
		 * Exists only in the diary weather table, where it holds the linked entry's id.
		 */
		public static final String WEATHER_DIARY_ID_INT = "weatherDiaryId";
		public static final String WEATHER_HUMIDITY_STRING = "weatherHumidity";
		public static final String WEATHER_ICON_ID_INT = "weatherIcon";
		public static final String WEATHER_TEMPERATURE_HIGH_REAL = "weatherTemperatureHigh";
		public static final String WEATHER_TEMPERATURE_INDOOR_REAL = "weatherTemperatureIndoor";
		public static final String WEATHER_TEMPERATURE_LOW_REAL = "weatherTemperatureLow";
		public static final String WEATHER_TYPE_INT = "weatherType";
		public static final String WEATHER_WIND_CONDITION_STRING = "weatherWindCondition";

		// table weather icon column
		public static final String WEATHER_UNKNOWN_ICON_ID_INT = "weatherUnknownIconId";
		public static final String WEATHER_UNKNOWN_ICON_KEYWORD_STRING = "weatherUnknownIconKeyword";
		public static final String WEATHER_UNKNOWN_ICON_BLOB = "weatherUnknownIcon";

		// table media column
		public static final String MEDIA_ADDRESS_MADE_STRING = "mediaAddressMade";
		public static final String MEDIA_COMMENT_STRING = "mediaComment";
		public static final String MEDIA_DIARY_DATE_LONG = "mediaDiaryDate";
		public static final String MEDIA_DIARY_ID_INT = "mediaDiaryId";
		public static final String MEDIA_ID_INT = "mediaId";
		/**
		 * onUpgrade adds this column and the longitude column below to older media tables.
		 */
		public static final String MEDIA_LATITUDE_REAL = "mediaLatitudeR";
		public static final String MEDIA_LONGITUDE_REAL = "mediaLongtitudeR";
		public static final String MEDIA_SAVING_PATH_STRING = "mediaSavingPath";
		public static final String MEDIA_SIZE_LONG = "mediaSize";
		public static final String MEDIA_TITLE_STRING = "mediaTitle";
		public static final String MEDIA_TYPE_INT = "mediaType";
		
		//table address pool
		public static final String ADDRESS_POOL_ID_INT = "addressPoolId";
		public static final String ADDRESS_POOL_ADDRESS_STRING = "addressPoolAddress";
		public static final String ADDRESS_POOL_LATITUDE_REAL = "addressPoolLatitudeR";
		public static final String ADDRESS_POOL_LONGITUDE_REAL = "addressPoolLongitudeR";
		public static final String ADDRESS_POOL_NAME_STRING = "addressPoolName";
		
		//table category diary
		public static final String CATEGORY_DIARY_ID_INT = "categoryDiaryId";
		public static final String CATEGORY_DIARY_ICON_BLOB = "categoryDiaryIcon";
		public static final String CATEGORY_DIARY_NAME_STRING = "categoryDiaryName";
		
		//table entry template
		public static final String ENTRY_TEMPLATE_ID_INT = "entryTemplateId";
		public static final String ENTRY_TEMPLATE_CATEGORY_INT = "entryTemplateCategory";
		public static final String ENTRY_TEMPLATE_FONT_STRING = "entryTemplateFont";
		public static final String ENTRY_TEMPLATE_NAME_STRING = "entryTemplateName";
		public static final String ENTRY_TEMPLATE_CONTENT_STRING = "entryTemplateContent";
		public static final String ENTRY_TEMPLATE_STYLE_STRING = "entryTemplateStyle";
	}

}
