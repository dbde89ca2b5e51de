/*
 * Adapts the entries model to a list of entry rows and turns the list screen's input into model
 * calls. getView fills each row from the model's EntrySummary through a per-row ViewHolder, and
 * the holder's stored position lets the row's check toggle and entry tap map back to the model.
 * Opening entries launches ViewView for a result with an "entryIds" array and an "entryStart" id,
 * and onActivityResult applies the returned deletes and updates to the model. Each path that
 * changes the model ends with notifyDataSetChanged so the list rebinds, and the scroll callbacks
 * drive the entry-count info window and the loading of further rows.
 */
package com.quavetro.journal3.controllers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavetro.journal3.EntriesListView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.ViewView;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.entities.EntrySummary;
import com.quavetro.journal3.models.EntriesListModel;

public class EntriesListController extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
	// *** Constant ***
	public static final int REQUEST_CODE_VIEW_ENTRY	= 0;
	// Menu item
	public static final int MENU_CMD_ADVANCED_SEARCH = 1;
	public static final int MENU_CMD_CALENDAR = 2;
	public static final int MENU_CMD_REFRESH = 3;
	// Context menu item
	public static final int CONTEXT_MENU_CMD_CLEAR_CHECKED = 1;
	public static final int CONTEXT_MENU_CMD_MAIL_CHECKED = 2;
	public static final int CONTEXT_MENU_CMD_EXPORT_PDF_CHECKED = 3;
	public static final int CONTEXT_MENU_CMD_RETURN = 4;

	// *** Inner Class ***
	private class ViewHolder
	{
		public TextView date;// text view date
		public TextView summary;// text view summary
		public ImageView icon;// image view category icon
		public ImageView mood;// image view mood
		public ToggleButton checkedState;// toggle button checked state
		// For click stuff
		public ListView parent;// parent list view of this represent view
		/**
		 * Rewritten on every bind in getView, because a recycled row shows a different entry each
		 * time; the click handlers read this value rather than the position the row was first
		 * built for.
		 */
		public int position;// position of this view
	}

	// *** General Member Variable ***
	private EntriesListView view = null;
	private EntriesListModel model = null;
	private LayoutInflater factory = null;
	/**
	 * Carries the delayed hide of the entry info window; it is created in the constructor, so it
	 * posts to the looper of the thread that built this controller.
	 */
	private Handler handlerEntryInfoHider = null;
	// Frequently used assets
	protected Drawable entryCategoryExample = null;// category icon for sizing(any category icon)
	// Function permission WorkAround
	protected boolean isFullVersion = false;

	// **********
	// CONSTRUCTOR
	// **********
	public EntriesListController(EntriesListView entries, EntriesListModel model)
	{
		this.view = entries;
		this.model = model;
		this.factory = LayoutInflater.from(entries);
		// Create handler to hide entry info
		this.handlerEntryInfoHider = new Handler();
		// Prepare some assets
		this.entryCategoryExample = entries.getResources().getDrawable(R.drawable.global_category_entry_daily);
		// Function permission
		this.isFullVersion = (PR.Methods.getVersionState(entries) == 3);
	}

	// **********
	// Utility Function
	// **********
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_VIEW_ENTRY:
				// A null result Intent leaves the model untouched; deletions are applied before
				// updates, and the list rebinds only if at least one of the two extras was
				// present.
				if (data != null)
				{
					boolean hasTouched = false;
					if (data.hasExtra(ViewView.EXTRA_DELETE_LIST_INT_ARRAY))
					{
						model.removedRecords(data.getIntArrayExtra(ViewView.EXTRA_DELETE_LIST_INT_ARRAY));
						hasTouched = true;
					}
					if (data.hasExtra(ViewView.EXTRA_UPDATE_LIST_INT_ARRAY))
					{
						model.updateRecords(data.getIntArrayExtra(ViewView.EXTRA_UPDATE_LIST_INT_ARRAY));
						hasTouched = true;
					}
					if (hasTouched)
						notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Removes the checked entries through the model, then rebinds the list so the removed rows
	 * disappear.
	 */
	public void deleteChecked()
	{
		model.deleteChecked();
		notifyDataSetChanged();
	}

	// **********
	// ABSTRACT METHOD FROM ONCLICKLISTENER
	// **********
	@Override
	public void onClick(View clicked)
	{
		switch (clicked.getId())
		{
			case R.id.entriesListView_button_view:
				int[] ids = this.model.getCheckedId();
				// With nothing checked the view button does nothing; otherwise every checked id is
				// sent and the first one is the start, e.g. checked ids {7, 12} open with
				// entryStart 7.
				if (ids.length >= 1)
				{	
					Intent intent = new Intent(this.view, ViewView.class);
					intent.putExtra("entryIds", ids);
					intent.putExtra("entryStart", ids[0]);
					this.view.startActivityForResult(intent, REQUEST_CODE_VIEW_ENTRY);
				}
				break;
			case R.id.entriesListView_button_delete:
				this.view.showDeleteDialog();
				break;
			case R.id.entriesListView_button_more:
				this.view.openContextMenu();
				break;
			case R.id.entriesListNode_linearLayout_checkState:
				// The check area's tag is the row's ViewHolder, which getView sets only in the
				// full version; the toggle is flipped first, so its new state is what gets written
				// to the model at the holder's current position, and the batch tools show while at
				// least one entry is checked.
				ViewHolder check_holder = (ViewHolder) clicked.getTag();
				check_holder.checkedState.setChecked(!check_holder.checkedState.isChecked());
				this.model.setCheck(check_holder.position, check_holder.checkedState.isChecked());
				this.view.toggleBatchTools(this.model.getCheckedCount() > 0);
				break;
			case R.id.globalHeader_imageButton_right:
				// With the advanced panel open, the search uses the selected categories and
				// keyword and then closes the panel; otherwise it is a plain keyword search, and
				// in both cases the list rebinds only when the model returns true.
				boolean result;
				if (this.view.isDoingAdvancedSearch())
				{
					result = model.doAdvancedSearch(view.getSelectedCategories(), view.getSearchKeyword());
					this.view.hideAdvancedSearch();
				}
				else
					result = model.doSearch(this.view.getSearchKeyword());
				if (result)
					this.notifyDataSetChanged();
				break;
			case R.id.entriesListNode_linearLayout_entry:// Handle entry list node item click
				ViewHolder holder = (ViewHolder) clicked.getTag();
				// Sends the tap through the parent ListView's item-click dispatch, so tapping the
				// entry area acts like tapping the row; the null view and the Long.MIN_VALUE id
				// carry nothing, and onItemClick below uses only the position.
				holder.parent.performItemClick(null, holder.position, Long.MIN_VALUE);
				break;
		}
	}

	// **********
	// ABSTRACT METHOD FROM BASEADAPTER
	// **********
	@Override
	public int getCount()
	{
		// The row count is the model's getEntryCount, which is separate from the
		// getTotalEntryCount that onScroll uses for the count of entries below.
		return this.model.getEntryCount();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View represent, ViewGroup parent)
	{
		View root;
		ViewHolder holder;
		if (represent == null)
		{
			// A new row stores its child views in a ViewHolder kept as the root's tag, so a
			// recycled row skips both inflation and the findViewById lookups.
			root = this.factory.inflate(R.layout.entries_list_node, null);
			holder = new ViewHolder();
			holder.date = (TextView) root.findViewById(R.id.entriesListNode_textView_date);
			holder.summary = (TextView) root.findViewById(R.id.entriesListNode_textView_summary);
			holder.icon = (ImageView) root.findViewById(R.id.entriesListNode_imageView_categoryIcon);
			// Limits the category icon to the size of one sample category drawable, so every
			// category bitmap is shown within that same bound.
			holder.icon.setMaxHeight(this.entryCategoryExample.getMinimumHeight());
			holder.icon.setMaxWidth(this.entryCategoryExample.getMinimumWidth());
			holder.mood = (ImageView) root.findViewById(R.id.entriesListNode_imageView_mood);
			holder.checkedState = (ToggleButton) root.findViewById(R.id.entriesListNode_toggleButton_checkState);
			// The cast requires this adapter to be attached to a ListView; the stored parent is
			// used later by the entry-area click.
			holder.parent = (ListView) parent;
			root.setTag(holder);
	
			// Only the full version shows the check toggle and connects its area to onClick;
			// otherwise rows can't be checked from the list.
			if (this.isFullVersion)// Set click listener to check state
			{
				holder.checkedState.setVisibility(View.VISIBLE);
				LinearLayout checkState = (LinearLayout) root.findViewById(R.id.entriesListNode_linearLayout_checkState);
				checkState.setOnClickListener(this);
				checkState.setTag(holder);
			}
	
			// Set on click listener to the entry layout
			LinearLayout entry = (LinearLayout) root.findViewById(R.id.entriesListNode_linearLayout_entry);
			// The entry area gets the same holder as its tag, so onClick can find the row's
			// current position.
			entry.setOnClickListener(this);
			entry.setTag(holder);
		}
		else
		{
			root = represent;
			holder = (ViewHolder) root.getTag();
		}

		// Fill view
		EntrySummary data = this.model.getEntrySummary(position);
		// Every bind sets every field again, including the checked state, because a recycled row
		// may still show the previous entry's values.
		holder.checkedState.setChecked(data.isChecked);
		holder.position = position;
		holder.date.setText(this.model.getDateString(data.date));
		holder.summary.setText(data.entrySummary);
		holder.icon.setImageBitmap(this.model.getCategoryIcon(data.category));
		holder.mood.setImageBitmap(this.model.getMoodIcon(data.mood));

		return root;
	}

	// **********
	// ABSTRACT METHOD FROM ONITEMCLICKLISTENER
	// **********
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// Get the entry id
		EntrySummary target = this.model.getEntrySummary(position);
		int[] ids;
		// A checked target opens the whole checked set with the tapped entry as the start; an
		// unchecked target opens alone, e.g. tapping unchecked entry 5 sends entryIds {5} and
		// entryStart 5.
		if (target.isChecked)
		{// Entry to be open has been checked, open the entire checked fragment
			ids = this.model.getCheckedId();
		}
		else
		{// Entry to be open hasn't been checked, just open the entry to be open
			ids = new int[]{target.entryId};
		}
		// Create intent then send it to view to handle
		Intent intent = new Intent(this.view, ViewView.class);
		intent.putExtra("entryIds", ids);
		intent.putExtra("entryStart", target.entryId);
		this.view.startActivityForResult(intent, REQUEST_CODE_VIEW_ENTRY);
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CONTEXT_MENU_CMD_CLEAR_CHECKED:
				// Clearing unchecks everything in the model, rebinds so the toggles show as off,
				// and hides the batch tools because the checked count is now zero.
				this.model.uncheckAll();
				this.notifyDataSetChanged();
				this.view.toggleBatchTools(false);
				return true;
			case CONTEXT_MENU_CMD_EXPORT_PDF_CHECKED:
				// Export first looks up the exporter package; when it is not installed,
				// getPackageInfo throws NameNotFoundException and the user is led to install it
				// instead of the export action being started.
				PackageManager pm = this.view.getPackageManager();
				try 
				{
					pm.getPackageInfo("com.quavetro.exporter", PackageManager.GET_ACTIVITIES);
					Intent i = new Intent("com.quavetro.journal.action.EXPORT_PDF");
					i.putExtra("extraExportPdfIds", this.model.getCheckedId());
					i.addCategory(Intent.CATEGORY_DEFAULT);
					this.view.startActivity(i);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					this.view.leadToInstallPDFExporter();
				}
				return true;
			case CONTEXT_MENU_CMD_MAIL_CHECKED:
				return true;
			case CONTEXT_MENU_CMD_RETURN:
				return true;
		}
		// Any other id returns false, so the menu system can pass the item on to other handlers.
		return false;
	}

	// **********
	// ABSTRACT METHOD FROM ONSCROLLLISTENER
	// **********
	private Runnable hideEntryInfoWindow = new Runnable()
	{
		@Override
		public void run()
		{
			// Here view is the controller's EntriesListView field, since this Runnable has no
			// parameter that shadows it.
			view.showEntryInfoWindow(false);
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Removes any pending hide first, so a new scroll state keeps the window up and only the
		// latest idle state schedules a hide.
		handlerEntryInfoHider.removeCallbacks(this.hideEntryInfoWindow);

		switch (scrollState)
		{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Once scrolling stops the info window hides after 600 ms; a touch scroll shows
				// it, and a fling leaves it as it is.
				handlerEntryInfoHider.postDelayed(hideEntryInfoWindow, 600);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				this.view.showEntryInfoWindow(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
		}
	}

	/**
	 * The view parameter shadows the field, so this.view is the EntriesListView. The count below
	 * is the total minus the first visible row minus the visible count: a total of 50 with first
	 * 10 and 8 visible gives 10 above and 32 below.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Show the count of entries above and below the visible rows
		this.view.setEntryInfo(firstVisibleItem, this.model.getTotalEntryCount() - firstVisibleItem - visibleItemCount);
		// Load more rows when scrolled to the bottom and the model has more data
		if (totalItemCount == (firstVisibleItem + visibleItemCount) && this.model.moreData())
			this.notifyDataSetChanged();
	}

	// **********
	// General Function
	// **********
	public void doAdvancedSearch(int[] categories, String keyword)
	{
		// Advanced search for callers outside the header button; the list rebinds only when the
		// model returns true.
		if(this.model.doAdvancedSearch(categories, keyword))
			this.notifyDataSetChanged();
	}

	public void resetData()
	{
		// Resets the model's data and rebinds in every case.
		this.model.resetData();
		this.notifyDataSetChanged();
	}
}
