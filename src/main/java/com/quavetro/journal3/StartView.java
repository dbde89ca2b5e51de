/*
 * Root tabbed screen whose three tabs are tagged with the string form of their index constants and
 * are switched by a radio group instead of by the blank tab indicators. The third tab's activity
 * is chosen once, at creation, from the saved entry preview mode. Other screens can raise a
 * one-shot data-changed flag, read it back once, or call restart to rebuild everything.
 */
package com.quavetro.journal3;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.quavetro.journal3.data.SPC;

/*
 *main screen for app, a tabActivity that holds three tabs
 *   1.ToolkitView
 *   2.HomeView
 *   3.EntriesListView or EntriesCalendarView
 */
public final class StartView extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {
	// tab index
	public static final int TAB_INDEX_TOOLS = 1;
	/**
	 * These values serve both as tab tags, in string form, and as arguments to setCurrentTab.
	 */
	public static final int TAB_INDEX_HOME = 2;
	public static final int TAB_INDEX_ENTRIES = 3;

	private TabHost m_tabHost = null;
	private RadioGroup radioGroupButtons = null;
	/**
	 * Set by setDataChanged and cleared by getDataChanged.
	 */
	private boolean ifDataChange = false;

	// data
	private SPC spc = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeBase();
		initializeWidgets();
	}

	private void initializeBase() {
		spc = new SPC(this);
	}

	// initialize components widgets
	public void initializeWidgets() {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_view_tab);

		m_tabHost = getTabHost();

		// tab for toolkit
		m_tabHost.addTab(m_tabHost.newTabSpec(String.valueOf(TAB_INDEX_TOOLS))
				.setIndicator("")
				.setContent(new Intent(this, ToolkitView.class)));

		// tab for home
		m_tabHost.addTab(m_tabHost.newTabSpec(String.valueOf(TAB_INDEX_HOME))
				.setIndicator("")
				.setContent(new Intent(this, HomeView.class)));

		// tab for entry-collection (list or calendar)
		if ((Integer) spc
				.getPreferences(SPC.intGlobalEntryPreviewMode) == 1) {
			// A preview mode of 1 shows the list; any other value shows the calendar.
			m_tabHost.addTab(m_tabHost
					.newTabSpec(String.valueOf(TAB_INDEX_ENTRIES))
					.setIndicator("")
					.setContent(new Intent(this, EntriesListView.class)));
		} else {
			m_tabHost.addTab(m_tabHost
					.newTabSpec(String.valueOf(TAB_INDEX_ENTRIES))
					.setIndicator("")
					.setContent(new Intent(this, EntriesCalendarView.class)));
		}

		// radio group
		radioGroupButtons = (RadioGroup) this
				.findViewById(R.id.startView_radioGroup_buttons);
		radioGroupButtons.setOnCheckedChangeListener(this);
		// Called after the listener is attached so that a change in the checked button goes
		// through onCheckedChanged.
		radioGroupButtons.check(R.id.startView_radioButton_home);
	}

	public void setDataChanged() {
		this.ifDataChange = true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Ids not listed here leave the current tab unchanged.
		switch (checkedId) {
		case R.id.startView_radioButton_tools:
			m_tabHost.setCurrentTabByTag(String.valueOf(TAB_INDEX_TOOLS));
			break;
		case R.id.startView_radioButton_home:
			m_tabHost.setCurrentTabByTag(String.valueOf(TAB_INDEX_HOME));
			break;
		case R.id.startView_radioButton_entries:
			m_tabHost.setCurrentTabByTag(String.valueOf(TAB_INDEX_ENTRIES));
			break;
		}
	}

	/**
	 * Goes through the radio group so the checked button and the visible tab stay in step. An
	 * unknown index does nothing.
	 */
	public void setCurrentTab(int originTabIndex) {
		switch (originTabIndex) {
		case StartView.TAB_INDEX_TOOLS:
			radioGroupButtons.check(R.id.startView_radioButton_tools);
			break;
		case StartView.TAB_INDEX_HOME:
			radioGroupButtons.check(R.id.startView_radioButton_home);
			break;
		case StartView.TAB_INDEX_ENTRIES:
			radioGroupButtons.check(R.id.startView_radioButton_entries);
			break;
		}
	}

	/**
	 * Read and clear: after a true result, later calls return false until setDataChanged is called
	 * again.
	 */
	public boolean getDataChanged() {
		boolean changed = ifDataChange;
		ifDataChange = false;
		return changed;
	}

	/**
	 * Starts a fresh instance before finishing this one, so onCreate runs again and picks the
	 * third tab from the current preview mode.
	 */
	public void restart() {
		Intent intent = new Intent(this, StartView.class);
		startActivity(intent);
		finish();
	}

}
