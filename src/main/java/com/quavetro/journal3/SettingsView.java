/*
 * Builds the settings screen in code from four list preferences and one checkbox, and mirrors
 * every change into SPC. Each preference's key comes from SPC.getPreferenceKey, so the framework
 * writes values under those keys. The change listener turns each key back into an integer and
 * chooses a typed savePreferences call from its hundreds. The listener is registered once the
 * screen exists and is removed in onDestroy, where the DataBox opened in initialize is also
 * closed.
 */
package com.quavetro.journal3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.SPC;

import java.util.Calendar;

public final class SettingsView extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Supplies the preference keys and receives the typed copy of each changed value.
	 */
	SPC spc = null;
	DataBox box = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initialize; the DataBox is released after this.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if(box != null){
			box.close();
			box = null;
		}
		super.onDestroy();
	}

	private void initialize() {
		// widget
		setTitle(R.string.title_settingsView);
		getWindow().setBackgroundDrawableResource(R.drawable.global_bg);

		// data
		spc = new SPC(this);
		box = new DataBox(this);

		// set preference screen
		this.setPreferenceScreen(createPreferenceHierarchy());
		// Must follow setPreferenceScreen, because getPreferenceScreen has nothing to return
		// before a screen is set.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// 1 - List preference entry preview mode
		ListPreference mListPreference = new ListPreference(this);
		// ListPreference stores strings, so the integer mode is kept as "0" or "1" and parsed in
		// the INT branch of onSharedPreferenceChanged. The default of 1 is the mode StartView
		// treats as the list view.
		String[] values = {String.valueOf(0), String.valueOf(1) };
		mListPreference.setEntryValues(values);
		mListPreference.setEntries(R.array.settingsView_label_entryPreviewMode);
		mListPreference.setDialogTitle(R.string.settingsView_dialog_title_entryPreviewMode);
		mListPreference.setKey(spc.getPreferenceKey(SPC.intGlobalEntryPreviewMode));
		mListPreference.setTitle(R.string.settingsView_label_entryPreviewMode);
		mListPreference.setSummary(R.string.settingsView_summary_entryPreviewMode);
		mListPreference.setDefaultValue(values[1]);
		root.addPreference(mListPreference);
		
		// 2 - List preference date format
		String[] formats = getResources().getStringArray(R.array.globalDateFormats);
		Calendar	c = Calendar.getInstance();
		// A fixed sample moment gives each format option a concrete preview; hour 13 makes 12-hour
		// and 24-hour patterns render differently.
		c.set(2011, 11, 28, 13, 54, 32);
		
		mListPreference = new ListPreference(this);
		// Entries show rendered samples, while the entry values are the raw patterns, so the saved
		// value is the pattern itself. Indices 0 to 8 are read, so the array needs at least nine
		// items.
		mListPreference.setEntries(new String[]{
				(String)DateFormat.format(formats[0], c),
				(String)DateFormat.format(formats[1], c),
				(String)DateFormat.format(formats[2], c),				
				(String)DateFormat.format(formats[3], c),
				(String)DateFormat.format(formats[4], c),
				(String)DateFormat.format(formats[5], c),
				(String)DateFormat.format(formats[6], c),
				(String)DateFormat.format(formats[7], c),
				(String)DateFormat.format(formats[8], c)
				});
		mListPreference.setEntryValues(formats);
		mListPreference.setDialogTitle(R.string.settingsView_dialog_title_dateFormat);
		mListPreference.setKey(spc.getPreferenceKey(SPC.stringGlobalDateFormat));
		mListPreference.setTitle(R.string.settingsView_label_dateFormat);
		mListPreference.setDefaultValue(formats[0]);
		root.addPreference(mListPreference);
		
		// 3 - List preference time format
		formats = getResources().getStringArray(R.array.globalTimeFormats);
		// The same Calendar is reused; only its time fields matter for these previews.
		c.set(2010, 11, 28, 13, 54, 32);
		
		mListPreference = new ListPreference(this);
		// The fourth entry is a hide-time label instead of a rendered sample, so choosing it
		// stores formats[3]. The array needs at least four items.
		mListPreference.setEntries(new String[]{
				(String)DateFormat.format(formats[0], c),
				(String)DateFormat.format(formats[1], c),
				(String)DateFormat.format(formats[2], c),				
				getString(R.string.settingsView_label_hideTime)				
				});
		mListPreference.setEntryValues(formats);
		mListPreference.setDialogTitle(R.string.settingsView_dialog_title_timeFormat);
		mListPreference.setKey(spc.getPreferenceKey(SPC.stringGlobalTimeFormat));
		mListPreference.setTitle(R.string.settingsView_label_timeFormat);
		mListPreference.setDefaultValue(formats[0]);
		root.addPreference(mListPreference);
		
		// 4 - List preference thumbnail size
		mListPreference = new ListPreference(this);
		mListPreference.setEntries(R.array.settingsView_label_thumbnailSize);
		// Labels come from one resource array and values from another, so the two arrays must have
		// matching order and length.
		values = getResources().getStringArray(R.array.globalStringArrayThumbnailSizeValue);
		mListPreference.setEntryValues(values);
		mListPreference.setDialogTitle(R.string.settingsView_dialog_title_thumbnailSize);
		mListPreference.setKey(spc.getPreferenceKey(SPC.stringGlobalThumbnailSize));
		mListPreference.setTitle(R.string.settingsView_label_thumbnailSize);
		mListPreference.setDefaultValue(values[1]);
		root.addPreference(mListPreference);
		
		// 5 - Checkbox in single row
		CheckBoxPreference mCheckBoxPreference = new CheckBoxPreference(this);
		mCheckBoxPreference.setKey(spc.getPreferenceKey(SPC.booleanGlobalIfShowDashLine));
		mCheckBoxPreference.setTitle(R.string.settingsView_label_underline);
		mCheckBoxPreference.setSummaryOn(R.string.settingsView_summary_underline_on);
		mCheckBoxPreference.setSummaryOff(R.string.settingsView_summary_underline_off);
		mCheckBoxPreference.setDefaultValue(true);
		root.addPreference(mCheckBoxPreference);
		
		return root;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// get setting key
		int keyIntValue = Integer.parseInt(key);
		
		// categorize setting key by its hundreds
		switch(keyIntValue / 100 * 100){
		case SPC.BOOLEAN_TYPE_START:
			spc.savePreferences(keyIntValue, sharedPreferences.getBoolean(key, false));
			break;
		case SPC.FLOAT_TYPE_START:
			// Float, int and long values arrive as strings from list preferences, so each is
			// parsed here; a missing value falls back to "0".
			spc.savePreferences(keyIntValue, Float.parseFloat(sharedPreferences.getString(key, "0")));
			break;
		case SPC.INT_TYPE_START:
			spc.savePreferences(keyIntValue, Integer.parseInt(sharedPreferences.getString(key, "0")));
			break;
		case SPC.LONG_TYPE_START:
			spc.savePreferences(keyIntValue, Long.parseLong(sharedPreferences.getString(key, "0")));
			break;
		case SPC.STRING_TYPE_START:
			spc.savePreferences(keyIntValue, sharedPreferences.getString(key, ""));
			break;
		}

	}
}
