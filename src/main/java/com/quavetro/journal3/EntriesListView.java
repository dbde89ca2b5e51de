/*
 * Shows the journal's entries as a list with a search header, keeping only widget state while the
 * controller does the work. The controller is the list's adapter and its click and scroll
 * listener, and the click listener for the batch buttons and the search button. It reads the
 * search through getSearchKeyword, getSelectedCategories and isDoingAdvancedSearch. It drives the
 * batch tools bar, the entry-count window, the delete dialog and toasts through the public methods
 * here. The advanced search menu fills the category list and categoryIds together, and
 * getSelectedCategories later maps checked positions back to ids through them.
 */
package com.quavetro.journal3;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.controllers.EntriesListController;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.external.AlertDialog;
import com.quavetro.journal3.models.EntriesListModel;
import com.quavetro.journal3.parents.ViewBase;

import java.util.Arrays;

/**
 * The entries tab as a paged list with keyword and category search.
 */
public final class EntriesListView extends ViewBase {

	private EntriesListController controller	= null;
	private EntriesListModel model				= null;

	private ListView listViewEntries			= null;
	private ListView listViewCategories			= null;
	private EditText editTextSearch				= null;
	private View linearLayoutBatchTools			= null;
	private View linearLayoutEntryInfo			= null;
	private TextView textViewTopCount			= null;
	private TextView textViewBottomCount		= null;
	/**
	 * Category ids parallel to the rows of listViewCategories, so row i stands for categoryIds[i].
	 * It is null until the advanced search command has run, and getSelectedCategories needs it
	 * set.
	 */
	private int[] categoryIds					= null;

	/**
	 * One toast with a custom layout, reused for every message.
	 */
	private Toast toastShower					= null;
	/**
	 * Built on the first delete request and reused afterwards.
	 */
	private AlertDialog dialogDelete			= null;

	@Override
	public void initializeMVC() {
		model		= new EntriesListModel(this);
		// The controller needs the model, so the model is built first.
		controller	= new EntriesListController(this, model);
	}

	@Override
	public void finalizeMVC() {
		model.finalizeModel();
	}

	@Override
	public void startView() {
		model.initializeModel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// an entry written from the home tab shows when this tab comes back
		StartView parent = (StartView) getParent();
		// The list is reset only when the parent flags changed data; otherwise it is left as it
		// was.
		if (parent != null && parent.getDataChanged())
			controller.resetData();
	}

	@Override
	public void initializeWidgets() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entries_list_view);

		// the list reports a first scroll as soon as it gets its listener, so the counts come first
		linearLayoutEntryInfo = findViewById(R.id.entryListView_linearLayout_entryInfo);
		textViewTopCount = (TextView) findViewById(R.id.entryListViewEntryInfo_textView_topCount);
		textViewBottomCount = (TextView) findViewById(R.id.entryListViewEntryInfo_textView_bottomCount);
		showEntryInfoWindow(false);

		listViewEntries = (ListView) findViewById(R.id.entriesListView_listView_entries);
		listViewEntries.setAdapter(controller);
		listViewEntries.setOnItemClickListener(controller);
		listViewEntries.setOnScrollListener(controller);

		linearLayoutBatchTools = findViewById(R.id.entriesListView_linearLayout_batchTools);
		findViewById(R.id.entriesListView_button_view).setOnClickListener(controller);
		findViewById(R.id.entriesListView_button_delete).setOnClickListener(controller);
		View buttonMore = findViewById(R.id.entriesListView_button_more);
		buttonMore.setOnClickListener(controller);
		// Registering the button lets openContextMenu(View) show its menu, and a long press on it
		// opens the same menu.
		registerForContextMenu(buttonMore);
		// The batch tools start hidden until toggleBatchTools(true).
		toggleBatchTools(false);

		editTextSearch = (EditText) findViewById(R.id.globalHeader_editText_search);
		findViewById(R.id.globalHeader_imageButton_right).setOnClickListener(controller);
		listViewCategories = (ListView) findViewById(R.id.globalHeader_listView_categories);

		toastShower = new Toast(this);
		// The inflated view is the toast's content; showToastMessage passes this toast on for each
		// message.
		toastShower.setView(LayoutInflater.from(this).inflate(R.layout.toast_message_view, null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, EntriesListController.MENU_CMD_ADVANCED_SEARCH, 0, R.string.entriesListView_menu_advancedSearch).setIcon(R.drawable.menu_advanced_search);
		menu.add(0, EntriesListController.MENU_CMD_CALENDAR, 0, R.string.entriesListView_menu_calendar).setIcon(R.drawable.menu_calendar);
		menu.add(0, EntriesListController.MENU_CMD_REFRESH, 0, R.string.global_menu_refresh).setIcon(R.drawable.menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EntriesListController.MENU_CMD_ADVANCED_SEARCH:
			// the categories that entries use, read again each time they are shown
			int[][] ids = new int[1][];
			String[][] names = new String[1][];
			// One-element arrays act as out parameters: the model sets ids[0] and names[0],
			// parallel arrays whose position i is row i of the category list.
			model.initialAllCategoriesForFilter(ids, names, this);
			categoryIds = ids[0];
			listViewCategories.setAdapter(new ArrayAdapter<String>(this, R.layout.entry_list_search_node, names[0]));
			// Showing the list is what marks an advanced search as running, since
			// isDoingAdvancedSearch checks its visibility.
			listViewCategories.setVisibility(View.VISIBLE);
			return true;
		case EntriesListController.MENU_CMD_CALENDAR:
			// Mode 0 selects the calendar, the value that EntriesCalendarView's list command
			// replaces with 1.
			new SPC(this).savePreferences(SPC.intGlobalEntryPreviewMode, 0);
			StartView parent = (StartView) getParent();
			if (parent != null)
				parent.restart();
			return true;
		case EntriesListController.MENU_CMD_REFRESH:
			controller.resetData();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, EntriesListController.CONTEXT_MENU_CMD_CLEAR_CHECKED, 0, R.string.entriesListView_contextMenu_deselectAll);
		menu.add(0, EntriesListController.CONTEXT_MENU_CMD_MAIL_CHECKED, 0, R.string.entriesListView_contextMenu_mailChecked);
		menu.add(0, EntriesListController.CONTEXT_MENU_CMD_EXPORT_PDF_CHECKED, 0, R.string.entriesListView_contextMenu_exportPDF);
		menu.add(0, EntriesListController.CONTEXT_MENU_CMD_RETURN, 0, R.string.global_menu_return);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The controller gets the first try; only items it does not handle fall through to the
		// default handling.
		return controller.onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		controller.onActivityResult(requestCode, resultCode, data);
	}

	public void openContextMenu() {
		// Opens the menu built in onCreateContextMenu for the More button without a long press.
		openContextMenu(findViewById(R.id.entriesListView_button_more));
	}

	public void showDeleteDialog() {
		if (dialogDelete == null) {
			DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deletion runs only on the positive button; cancel just closes the dialog.
					controller.deleteChecked();
				}
			};
			dialogDelete = new AlertDialog.Builder(this)
					.setTitle(R.string.entriesListView_dialog_title_delete)
					.setMessage(R.string.entriesListView_dialog_message_delete)
					.setPositiveButton(R.string.global_button_delete, deleteListener, 1)
					.setNegativeButton(R.string.global_button_cancel, null).create();
		}
		dialogDelete.show();
	}

	public void leadToInstallPDFExporter() {
		DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.quavetro.exporter")));
			}
		};
		// A new dialog each time, with only an OK button, which opens the market search for the
		// exporter's package.
		new AlertDialog.Builder(this)
				.setTitle(R.string.entriesListView_dialog_title_exportPDF)
				.setMessage(R.string.entriesListView_dialog_message_exportPDF)
				.setPositiveButton(R.string.global_button_ok, installListener)
				.create().show();
	}

	public void toggleBatchTools(boolean isVisible) {
		linearLayoutBatchTools.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public boolean isDoingAdvancedSearch() {
		// The category list's visibility is the only record of advanced search mode.
		return listViewCategories.getVisibility() == View.VISIBLE;
	}

	public void hideAdvancedSearch() {
		listViewCategories.setVisibility(View.GONE);
	}

	/** The ids of the categories checked in the advanced search list. */
	public int[] getSelectedCategories() {
		SparseBooleanArray checked = listViewCategories.getCheckedItemPositions();
		// The result is sized for the case where every row is checked and is then trimmed. With
		// categoryIds {4, 7, 9} and rows 0 and 2 checked, result fills as {4, 9, 0}, count ends at
		// 2, and {4, 9} is returned. With none checked, the result is empty.
		int[] result = new int[categoryIds.length];
		int count = 0;
		for (int i = 0; i < categoryIds.length; i++)
			if (checked.get(i))
				result[count++] = categoryIds[i];
		return Arrays.copyOf(result, count);
	}

	public String getSearchKeyword() {
		// The raw text, possibly empty; no trimming is done.
		return editTextSearch.getText().toString();
	}

	public void showEntryInfoWindow(boolean isVisible) {
		linearLayoutEntryInfo.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setEntryInfo(int top, int bottom) {
		// String.valueOf is needed because setText(int) would take the number as a string resource
		// id.
		textViewTopCount.setText(String.valueOf(top));
		textViewBottomCount.setText(String.valueOf(bottom));
	}

	public void showToastMessage(int icon, String message, int lastTime) {
		PR.Methods.showToastMessage(toastShower, icon, message, lastTime);
	}
}
