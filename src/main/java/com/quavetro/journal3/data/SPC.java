/*
 * Stores the app's simple settings in one private SharedPreferences file, keying each setting by
 * its integer id written as a decimal string. The hundreds part of an id selects the value type:
 * getPreferences and savePreferences both compute targetId / 100 * 100 and dispatch to the
 * matching typed getter or putter. The constructor compares the stored version id with SPC_VERSION
 * and, when they differ, runs initialAll to write defaults only for missing keys, then records the
 * current version. resetAll rewrites with those same defaults only the keys that already exist,
 * and every save commits at once through one shared editor.
 */
package com.quavetro.journal3.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.quavetro.journal3.R;

public final class SPC {  
	
	/**
	 * Stored under intGlobalSPCVersion; when this value differs from the stored one, the next
	 * construction runs initialAll, which gives defaults to settings that have no key yet and
	 * leaves existing values as they are.
	 */
	public final static int SPC_VERSION = 7;
	
  /**
   * The 5 type of preferences, which are INT, FLOAT, STRING, BOOLEAN and LONG.
   * Their starter numbers are 100, 200, 300, 400, 500.
   * When defining a new preference, just follow its type to be named.
   * For example, an int-type preference should be named as "intXXXXXX", and assigned with a number 
   * in the range between 100 and 199.
   * */
  public final static int INT_TYPE_START = 100;
  /**
   * Each block holds 100 ids, so a type's ids must stay below the next start: an int id of 200
   * would be read and written as a float, because the dispatch looks only at the hundreds.
   */
  public final static int FLOAT_TYPE_START = 200;
  public final static int STRING_TYPE_START = 300;
  public final static int BOOLEAN_TYPE_START = 400;
  public final static int LONG_TYPE_START = 500;
	
	/** The bag for all the preferences of this app. It's different from DB. It's mainly 
	 * used for storing some simple preference.
	 * */
	public final static String PREFERENCES_BAG_NAME = "UltraMateJournalIIPreferences";  

	/** Boolean type */
	public final static boolean BOOLEAN_DEFAULT = false;  
	/** Long type */
	public final static long LONG_DEFAULT = -1L;
	/** Int type */
	public final static int INT_DEFAULT = -1;
	/** Float type */
	public final static float FLOAT_DEFAULT = -1.0f;
	/** String type */
	public final static String STRING_DEFAULT = "";
	
	// ----------------------------------------------- global preference---------------------------------------
	
	public final static int intGlobalSPCVersion = INT_TYPE_START + 1;
	/**
	 * The key is only the number, so a new setting must not take a number that an earlier setting
	 * stored under, or it would read that old value; skipped numbers such as 102 and 104 are
	 * simply unused here.
	 */
	public final static int intGlobalEntryContentSummaryLength = INT_TYPE_START + 3;
	public final static int intEditUITextSize = INT_TYPE_START + 5;
	public final static int intViewUITextSize = INT_TYPE_START + 6;
	public final static int intEntriesListUIEntryCount = INT_TYPE_START + 7;
	public final static int intGlobalEmendationTemperature = INT_TYPE_START + 8;
	public final static int intGlobalCurrentPid = INT_TYPE_START + 9;
	public final static int intEditUIDefaultTemplate = INT_TYPE_START + 10;
	public final static int intGlobalImportantVersion = INT_TYPE_START + 11;
	public final static int intGlobalEntryPreviewMode = INT_TYPE_START + 12;

	public final static int booleanGlobalIfUseFahrenheit = BOOLEAN_TYPE_START + 4;
	public final static int booleanEditUIAutoLockRotation = BOOLEAN_TYPE_START + 5;
	public final static int booleanViewUIAutoLockRotation = BOOLEAN_TYPE_START + 6;
	public final static int booleanGlobalIfPreviousLoginSucceed = BOOLEAN_TYPE_START + 8;
	public final static int booleanStarUIShowQuote = BOOLEAN_TYPE_START + 9;
	public final static int booleanGlobalIfShowDashLine = BOOLEAN_TYPE_START + 10;

	public final static int stringGlobalTimeFormat = STRING_TYPE_START + 1;
	public final static int stringGlobalDateFormat = STRING_TYPE_START + 2;
	public final static int stringFileBrowserLatestPath = STRING_TYPE_START + 3;
	public final static int stringGlobalLoginPassword = STRING_TYPE_START + 4;
	public final static int stringGlobalEncryptPassword = STRING_TYPE_START + 5;
	public final static int stringGlobalThumbnailSize  = STRING_TYPE_START + 6;
	public final static int stringGlobalBackupMailAccount = STRING_TYPE_START + 7;
	public final static int stringGlobalResetMailAccount = STRING_TYPE_START + 8;
	public final static int stringGlobalSyncAccount = STRING_TYPE_START + 9;
	public final static int stringGlobalSyncPassword = STRING_TYPE_START + 10;
	
	public final static int longGlobalLastLogoutTime = LONG_TYPE_START + 1;
	
	/**
	 * The editor is created once in the constructor and reused by every save; each savePreferences
	 * call ends with commit, so edits never wait for a later call.
	 */
	SharedPreferences settings = null;  
	SharedPreferences.Editor editor = null;  
	Context ctx = null;
	
	/**
	 * settings and editor must be assigned before the version check below calls getPreferences and
	 * savePreferences, and ctx before initialAll reads resource arrays through it.
	 */
	public SPC(Context c) {
		settings = c.getSharedPreferences(PREFERENCES_BAG_NAME, Context.MODE_PRIVATE);  
		editor = settings.edit(); 
		ctx = c;
		
		//Whether need to reset preferences.
		if((Integer)getPreferences(intGlobalSPCVersion) != SPC.SPC_VERSION){
			// On a first run the version key is missing, so getPreferences yields INT_DEFAULT -1,
			// which differs from 7 and triggers initialAll; a stored 6 triggers it the same way.
			initialAll();
			// initialAll writes the version only when its key is missing, so this line is what
			// replaces an older stored version such as 6 with 7.
			savePreferences(intGlobalSPCVersion, SPC.SPC_VERSION);
		}
	}
	
	/**
	 * Every default is guarded by contains, so values the user already set survive; each save
	 * commits separately, so an exception part way leaves the earlier defaults written.
	 */
	private void initialAll(){
		if(!settings.contains(String.valueOf(booleanGlobalIfUseFahrenheit))){
			savePreferences(booleanGlobalIfUseFahrenheit, true);
		}
		
		if(!settings.contains(String.valueOf(booleanGlobalIfPreviousLoginSucceed))){
			savePreferences(booleanGlobalIfPreviousLoginSucceed, false);
		}
		if(!settings.contains(String.valueOf(booleanGlobalIfShowDashLine))){
			savePreferences(booleanGlobalIfShowDashLine, true);
		}
		if(!settings.contains(String.valueOf(booleanStarUIShowQuote))){
			savePreferences(booleanStarUIShowQuote, true);
		}
		

		if(!settings.contains(String.valueOf(intGlobalSPCVersion))){
			savePreferences(intGlobalSPCVersion, SPC.SPC_VERSION);
		}
		if(!settings.contains(String.valueOf(intGlobalEntryContentSummaryLength))){
			savePreferences(intGlobalEntryContentSummaryLength, 25);
		}
		if(!settings.contains(String.valueOf(intEditUITextSize))){
			savePreferences(intEditUITextSize, 16);
		}
		if(!settings.contains(String.valueOf(intViewUITextSize))){
			savePreferences(intViewUITextSize, 16);
		}
		if(!settings.contains(String.valueOf(intEntriesListUIEntryCount))){
			// The default entry count is the element at index 1 of the resource array parsed as an
			// int; a non-numeric element would throw NumberFormatException out of the constructor.
			savePreferences(intEntriesListUIEntryCount, Integer.parseInt(ctx.getResources().getStringArray(R.array.entriesListView_entryCount)[1]));
		}
		if(!settings.contains(String.valueOf(intGlobalEmendationTemperature))){
			savePreferences(intGlobalEmendationTemperature, -50);
		}
		if(!settings.contains(String.valueOf(intGlobalCurrentPid))){
			savePreferences(intGlobalCurrentPid, 0);
		}
		if(!settings.contains(String.valueOf(intEditUIDefaultTemplate))){
			savePreferences(intEditUIDefaultTemplate, 0);
		}
		if(!settings.contains(String.valueOf(intGlobalImportantVersion))){
			savePreferences(intGlobalImportantVersion, 0);
		}
		if(!settings.contains(String.valueOf(intGlobalEntryPreviewMode))){
			savePreferences(intGlobalEntryPreviewMode, 1);
		}
		
        
		if(!settings.contains(String.valueOf(longGlobalLastLogoutTime))){
			// The literal must be a long: savePreferences casts the value to Long for ids in the
			// 500 block, and a boxed Integer 0 would throw ClassCastException there.
			savePreferences(longGlobalLastLogoutTime, 0L);
		}
		
		if(!settings.contains(String.valueOf(stringGlobalDateFormat))){
			savePreferences(stringGlobalDateFormat, ctx.getResources().getStringArray(R.array.globalDateFormats)[0]);
		}
		if(!settings.contains(String.valueOf(stringGlobalTimeFormat))){
			savePreferences(stringGlobalTimeFormat, ctx.getResources().getStringArray(R.array.globalTimeFormats)[0]);
		}
		if(!settings.contains(String.valueOf(stringFileBrowserLatestPath))){
			// The default path is taken from the device's external storage directory at the moment
			// the default is written, not fixed in code.
			final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			savePreferences(stringFileBrowserLatestPath, basePath); 
		}
		if(!settings.contains(String.valueOf(stringGlobalEncryptPassword))){
			savePreferences(stringGlobalEncryptPassword, STRING_DEFAULT); 
		}
		if(!settings.contains(String.valueOf(stringGlobalLoginPassword))){
			savePreferences(stringGlobalLoginPassword, STRING_DEFAULT); 
		}
		if(!settings.contains(String.valueOf(stringGlobalThumbnailSize))){
			savePreferences(stringGlobalThumbnailSize, ctx.getResources().getStringArray(R.array.globalStringArrayThumbnailSizeValue)[1]); 
		}
		if(!settings.contains(String.valueOf(stringGlobalBackupMailAccount))){
			savePreferences(stringGlobalBackupMailAccount, STRING_DEFAULT); 
		}
		if(!settings.contains(String.valueOf(stringGlobalResetMailAccount))){
			savePreferences(stringGlobalResetMailAccount, STRING_DEFAULT); 
		}
		if(!settings.contains(String.valueOf(stringGlobalSyncAccount))){
			savePreferences(stringGlobalSyncAccount, STRING_DEFAULT); 
		}
		if(!settings.contains(String.valueOf(stringGlobalSyncPassword))){
			savePreferences(stringGlobalSyncPassword, STRING_DEFAULT); 
		}
	}

	
	/** Retrieve a preference.
	 * @param targetId the preference to be retrieved.
	 * @return the preference wrapped in Object. Please retrieve handle it as its correct type.
	 * If the type of the preference can't be recognized, it will return 
	 * <strong>null</strong>, rather than crash.
	 * */
	public Object getPreferences(int targetId) {  
		Object preference = null;
		
		// Integer division drops the last two digits, e.g. 305 / 100 * 100 = 300 selects STRING;
		// an id outside 100 to 599 matches no case and the method returns null.
		switch(targetId / 100 * 100){
		case INT_TYPE_START:
			// A missing key yields the type default, e.g. -1 for ints; a key stored with a
			// different type makes the SharedPreferences getter throw ClassCastException.
			preference = settings.getInt(String.valueOf(targetId), INT_DEFAULT);
			break;			
		case FLOAT_TYPE_START:
			preference = settings.getFloat(String.valueOf(targetId), FLOAT_DEFAULT);
			break; 
		case BOOLEAN_TYPE_START:
			preference = settings.getBoolean(String.valueOf(targetId), BOOLEAN_DEFAULT);
			break; 
		case STRING_TYPE_START:
			preference = settings.getString(String.valueOf(targetId), STRING_DEFAULT);  
			break;
		case LONG_TYPE_START:
			preference = settings.getLong(String.valueOf(targetId), LONG_DEFAULT);  
			break;
		}
		return preference;  
	}
	
	/** Obtain the key of a preference. It is just the integer transformed into string.
	 * */
	public String getPreferenceKey(int targetId){
		// Gives the same string that getPreferences and savePreferences use internally, e.g.
		// intEditUITextSize (105) becomes "105".
		return String.valueOf(targetId);  
	}
	
	/** Save a preference. Data type of preferences is unpredictable, so the 
	 * value is passed as an Object. 
	 * @param targetId the preference to be saved.
	 * @param value, the new value of the preference. The type of the value should match the type of 
	 * corresponding preference.
	 * */
	public void savePreferences(int targetId, Object value) {  		
		// The value is cast to the wrapper class of the id's type, so a mismatch such as an
		// Integer for a long id throws ClassCastException before anything is put; an id with no
		// matching case puts nothing but still commits.
		switch(targetId / 100 * 100){
		case INT_TYPE_START:
			editor.putInt(String.valueOf(targetId), (Integer)value);
			break;
		case FLOAT_TYPE_START:
			editor.putFloat(String.valueOf(targetId), (Float)value);
			break;
		case BOOLEAN_TYPE_START:
			editor.putBoolean(String.valueOf(targetId), (Boolean)value);
			break;
		case STRING_TYPE_START:
			editor.putString(String.valueOf(targetId), (String)value);  
			break;
		case LONG_TYPE_START:
			editor.putLong(String.valueOf(targetId), (Long)value);  
			break;
		}			
		// commit writes synchronously and returns whether it succeeded; that result is dropped
		// here, so a failed write is not reported to callers.
		editor.commit(); 
	}  

	/**
	 * Resets every preference that is already stored back to its default value.
	 */
	public void resetAll(){
		// Only keys already present are rewritten, so a setting that was never stored stays absent
		// and keeps reading as its type default; the version key is rewritten too, and the
		// password and account strings become empty.
		if(settings.contains(String.valueOf(booleanGlobalIfUseFahrenheit))){
			savePreferences(booleanGlobalIfUseFahrenheit, true);
		}
		if(settings.contains(String.valueOf(booleanGlobalIfPreviousLoginSucceed))){
			savePreferences(booleanGlobalIfPreviousLoginSucceed, false);
		}
		if(settings.contains(String.valueOf(booleanGlobalIfShowDashLine))){
			savePreferences(booleanGlobalIfShowDashLine, true);
		}
		if(settings.contains(String.valueOf(booleanStarUIShowQuote))){
			savePreferences(booleanStarUIShowQuote, true);
		}
		

		if(settings.contains(String.valueOf(intGlobalSPCVersion))){
			savePreferences(intGlobalSPCVersion, SPC.SPC_VERSION);
		}
		if(settings.contains(String.valueOf(intGlobalEntryContentSummaryLength))){
			savePreferences(intGlobalEntryContentSummaryLength, 25);
		}
		if(settings.contains(String.valueOf(intEditUITextSize))){
			savePreferences(intEditUITextSize, 16);
		}
		if(settings.contains(String.valueOf(intViewUITextSize))){
			savePreferences(intViewUITextSize, 16);
		}
		if(settings.contains(String.valueOf(intEntriesListUIEntryCount))){
			// The same index 1 element as in initialAll is used, so reset and first-run defaults
			// stay equal; both places must change together.
			savePreferences(intEntriesListUIEntryCount, Integer.parseInt(ctx.getResources().getStringArray(R.array.entriesListView_entryCount)[1]));
		}
		if(settings.contains(String.valueOf(intGlobalEmendationTemperature))){
			savePreferences(intGlobalEmendationTemperature, -50);
		}
		if(settings.contains(String.valueOf(intGlobalCurrentPid))){
			savePreferences(intGlobalCurrentPid, 0);
		}
		if(settings.contains(String.valueOf(intEditUIDefaultTemplate))){
			savePreferences(intEditUIDefaultTemplate, 0);
		}
		if(settings.contains(String.valueOf(intGlobalImportantVersion))){
			savePreferences(intGlobalImportantVersion, 0);
		}
		if(settings.contains(String.valueOf(intGlobalEntryPreviewMode))){
			savePreferences(intGlobalEntryPreviewMode, 1);
		}
		
        
		if(settings.contains(String.valueOf(longGlobalLastLogoutTime))){
			savePreferences(longGlobalLastLogoutTime, 0L);
		}
		
		if(settings.contains(String.valueOf(stringGlobalDateFormat))){
			savePreferences(stringGlobalDateFormat, ctx.getResources().getStringArray(R.array.globalDateFormats)[0]);
		}
		if(settings.contains(String.valueOf(stringGlobalTimeFormat))){
			savePreferences(stringGlobalTimeFormat, ctx.getResources().getStringArray(R.array.globalTimeFormats)[0]);
		}
		if(settings.contains(String.valueOf(stringFileBrowserLatestPath))){
			// The path is recomputed from the current external storage directory, so it may differ
			// from the value written at first run.
			final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			savePreferences(stringFileBrowserLatestPath, basePath); 
		}
		if(settings.contains(String.valueOf(stringGlobalEncryptPassword))){
			savePreferences(stringGlobalEncryptPassword, STRING_DEFAULT); 
		}
		if(settings.contains(String.valueOf(stringGlobalLoginPassword))){
			savePreferences(stringGlobalLoginPassword, STRING_DEFAULT); 
		}
		if(settings.contains(String.valueOf(stringGlobalThumbnailSize))){
			// Thumbnail size resets to element 1 of its resource array, matching the default
			// chosen in initialAll.
			savePreferences(stringGlobalThumbnailSize, ctx.getResources().getStringArray(R.array.globalStringArrayThumbnailSizeValue)[1]); 
		}
		if(settings.contains(String.valueOf(stringGlobalBackupMailAccount))){
			savePreferences(stringGlobalBackupMailAccount, STRING_DEFAULT); 
		}
		if(settings.contains(String.valueOf(stringGlobalResetMailAccount))){
			savePreferences(stringGlobalResetMailAccount, STRING_DEFAULT); 
		}
		if(settings.contains(String.valueOf(stringGlobalSyncAccount))){
			savePreferences(stringGlobalSyncAccount, STRING_DEFAULT); 
		}
		if(settings.contains(String.valueOf(stringGlobalSyncPassword))){
			savePreferences(stringGlobalSyncPassword, STRING_DEFAULT); 
		}
	}
}
