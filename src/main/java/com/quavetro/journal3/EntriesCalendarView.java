/*
 * Shows the journal's entries as a month grid in a tab of StartView. A model holds the shown
 * month, its title and the counts of entries before and after it. A controller is at once the
 * grid's adapter and the listener for the grid and both header buttons. initializeWidgets hands
 * the controller to those widgets, so initializeMVC must have built it first. Each path that
 * changes the month (start, resume, jump, refresh) updates the model before notifyDataSetChanged,
 * so the grid reads the new data. The list command saves a preference and restarts the parent.
 */
package com.quavetro.journal3;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.quavetro.journal3.controllers.EntryCalendarController;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.models.EntriesCalendarModel;
import com.quavetro.journal3.parents.ViewBase;

import java.util.Calendar;

/**
 * The entries tab as a month grid.
 */
public final class EntriesCalendarView extends ViewBase {

	private EntryCalendarController controller	= null;
	private EntriesCalendarModel model			= null;

	private Button buttonPrevious				= null;
	private Button buttonNext					= null;
	private TextView textViewTitle				= null;

	@Override
	public void initializeMVC() {
		model		= new EntriesCalendarModel(this);
		// The model comes first because the controller is built around it.
		controller	= new EntryCalendarController(this, model);
	}

	@Override
	public void finalizeMVC() {
		model.finalizeModel();
	}

	@Override
	public void startView() {
		model.initializeModel();
		// the month of today
		model.refreshCalendar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// an entry written from the home tab shows when this tab comes back
		StartView parent = (StartView) getParent();
		// getParent answers null when this activity is not embedded in another, so the check keeps
		// a standalone start from failing here.
		if (parent != null && parent.getDataChanged()) {
			model.refreshCalendar();
			// The model is refreshed before the adapter is told, since the grid reads its cells
			// from the model.
			controller.notifyDataSetChanged();
		}
	}

	@Override
	public void initializeWidgets() {
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entry_calendar_view);

		GridView grid = (GridView) findViewById(R.id.entryCalendarView_gridView_calendar);
		grid.setAdapter(controller);
		grid.setOnItemClickListener(controller);
		grid.setOnItemLongClickListener(controller);
		grid.setOnTouchListener(controller);

		buttonPrevious = (Button) findViewById(R.id.globalHeader_button_left);
		buttonPrevious.setOnClickListener(controller);
		buttonPrevious.setVisibility(View.VISIBLE);
		buttonNext = (Button) findViewById(R.id.globalHeader_button_right);
		buttonNext.setOnClickListener(controller);
		buttonNext.setVisibility(View.VISIBLE);
		textViewTitle = (TextView) findViewById(R.id.globalHeader_textView_title);
	}

	/** Shows the month of the model and the counts of the entries before and after it. */
	public void refreshDate() {
		textViewTitle.setText(model.getTitleDate());
		buttonPrevious.setText(model.getPreviousEntryCount());
		buttonNext.setText(model.getNextEntryCount());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, EntryCalendarController.MENU_CMD_JUMP, 0, R.string.entriesCalendarView_menu_jump).setIcon(R.drawable.menu_jump);
		menu.add(0, EntryCalendarController.MENU_CMD_LIST, 0, R.string.entriesCalendarView_menu_list).setIcon(R.drawable.menu_list);
		menu.add(0, EntryCalendarController.MENU_CMD_REFRESH, 0, R.string.global_menu_refresh).setIcon(R.drawable.menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EntryCalendarController.MENU_CMD_JUMP:
			Calendar c = Calendar.getInstance();
			// The picker opens on the month shown. Calendar and DatePicker both count months from
			// 0, so for March jump receives 2, and the chosen day is ignored.
			c.setTimeInMillis(model.getCurrentDate());
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker picker, int year, int month, int day) {
					model.jump(year, month);
					controller.notifyDataSetChanged();
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			dialog.setTitle(R.string.entriesCalendarView_dialog_title_jump);
			dialog.show();
			return true;
		case EntryCalendarController.MENU_CMD_LIST:
			// Mode 1 is written here and mode 0 by EntriesListView's calendar command; the parent
			// is then restarted.
			new SPC(this).savePreferences(SPC.intGlobalEntryPreviewMode, 1);
			StartView parent = (StartView) getParent();
			if (parent != null)
				parent.restart();
			return true;
		case EntryCalendarController.MENU_CMD_REFRESH:
			model.refreshCalendar();
			controller.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, is handed to the controller.
		controller.onActivityResult(requestCode, resultCode, data);
	}
}
