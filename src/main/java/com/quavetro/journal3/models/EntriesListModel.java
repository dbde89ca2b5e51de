package com.quavetro.journal3.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.quavetro.journal3.EntriesListView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.entities.BufferManager;
import com.quavetro.journal3.entities.Emotion;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.EntryCategory;
import com.quavetro.journal3.entities.EntrySummary;
import com.quavetro.journal3.parents.MVCStepsModel;

import java.util.ArrayList;

/**
 * Model for the paged entry list: wraps BufferManager paging and search state, keeps entry and
 * checked counts, and caches category and mood bitmaps.
 */
public class EntriesListModel
	implements MVCStepsModel
{
	private EntriesListView					view 										= null;
	private DataBox							box											= null;
	private SPC								spc 										= null;

	private String							dateFormat											= null;
	private String							timeFormat											= null;

	private ArrayList<DataNode>				bufferCategory								= null;
	private ArrayList<DataNode>				bufferEmotion									= null;


	private BufferManager					bufferManager								= null;

	private int								totalEntryCount								= 0;
	/**
	 * Counted locally with each setCheck call, and re-read from the buffer manager only after
	 * records are removed.
	 */
	private int								checkedEntryCount							= 0;



	//=============== Constructor ===============
	public EntriesListModel(EntriesListView view)
	{
		this.view = view;
		
		// initial data service interface
		box					= new DataBox(view);
		spc 				= new SPC(view);

		// create data manager
		bufferManager		= new BufferManager();
		
		// resetData needs bufferManager and box, so it must run after both are created.
		resetData();

		// initialize caches
		bufferCategory		= new ArrayList<DataNode>();
		bufferEmotion		= new ArrayList<DataNode>();
	}
	
	
	//=============== Initializing & Finalizing Model ===============
	@Override
	public void finalizeModel()
	{
		box.close();
	}
	public void initializeModel()
	{
		
	}
	//=============== Data Preparation ===============
	public void resetData()
	{
		bufferManager.reset();
		checkedEntryCount = 0;
		// -1 is the date argument for the first page here; searches pass the current time instead.
		bufferManager.more(-1, box);
		refreshEntryCount();
	}
	
	//=============== Accesssing of Attribute ===============
	public int getTotalEntryCount()
	{
		return totalEntryCount;
	}
	
	public void		initialAllCategoriesForFilter(int[][]  outId, String[][] outName, Context context)
	{
		EntryCategory.initialAllCategoriesForFilter(outId, outName, box, context);
	}
	
	
	//=============== Search Data ===============
	// Search with specific keyword
	public boolean doSearch(final String search)
	{
		boolean 								searched					= true;
		
		
		// check the keyword with old one
		String old = bufferManager.getSearchKeyword();
		int[] cells		= bufferManager.getTargetCategories();
		// With no category filter an unchanged keyword is refused with a toast; when categories
		// are set the search always runs, so clearing them takes effect.
		if((cells == null || cells.length < 1) && TextUtils.equals(search, old) == true)
		{
			// same as old one, so stop here
			view.showToastMessage(R.drawable.global_toast_info, view.getString(R.string.entriesListView_toast_message_keywordSame), Toast.LENGTH_LONG);
			searched	= false;
		}
		else
		{
			// differs from old one, doing search
			bufferManager.reset();
			bufferManager.setSearchKeyword(search);
			bufferManager.more(System.currentTimeMillis(), box);
			// Counts reset before refreshing; checks from the old result set no longer apply.
			totalEntryCount = 0;
			checkedEntryCount = 0;
			refreshEntryCount();
			
			searched	= true;
		}
		
		return searched;
	}
	public boolean doAdvancedSearch(int[] cells, String search)
	{
		boolean 	searched						= true;
		
		
		// check the keyword with old one
		String old = bufferManager.getSearchKeyword();
		int[] 	pre 		= bufferManager.getTargetCategories();
		if(TextUtils.equals(search, old) == true && PR.Methods.compareIntArray(cells, pre) == true)
		{
			// same as pre, so stop here
			view.showToastMessage(R.drawable.global_toast_info, view.getString(R.string.entriesListView_toast_message_keywordSame), Toast.LENGTH_LONG);
			searched	= false;
		}
		else
		{
			// differs from old one, doing search
			bufferManager.reset();
			bufferManager.setSearchKeyword(cells, search);
			bufferManager.more(System.currentTimeMillis(), box);
			totalEntryCount = 0;
			checkedEntryCount = 0;
			refreshEntryCount();
			
			searched	= true;
		}
		
		return searched;
	}
	// get total entry count with appropriated filter, if search confition exists
	public void refreshEntryCount()
	{
		totalEntryCount		= bufferManager.getTotalEntryCount(box);
	}
	
	private void refreshCheckedEntryCount()
	{
		checkedEntryCount		= bufferManager.getCheckedCount(box);
	}
	
	//=============== Accesssing of Attribute ===============
	public int getEntryCount()
	{
		return bufferManager.getTotalSize();
	}
	public EntrySummary getEntrySummary(int pos)
	{
		return bufferManager.getData(pos);
	}
	//=============== Data Synchronizing ===============
	// load more data, with current filter
	public boolean moreData()
	{
		// Pages continue from the oldest loaded date, so moreData must follow a reset or search
		// that set the filter.
		return bufferManager.more(bufferManager.getMinDate(), box);
	}
	//=============== Marking Entries ===============
	public void setCheck(int pos, boolean check)
	{
		bufferManager.setCheck(pos, check);
		// The count is not clamped; calling this twice with the same flag for one row skews it.
		if(check == true)
			checkedEntryCount++;
		else
			checkedEntryCount--;
	}
	public int getCheckedCount()
	{
		return checkedEntryCount;
	}
	public int[] getCheckedId()
	{
		return bufferManager.getCheckedId();
	}
	//=============== Cache of Application ===============
	public Bitmap	getCategoryIcon(int catId)
	{
		Bitmap													icon							= null;
		DataNode 												node							= null;
		int														count_i							= 0;
		int														count_ii						= 0;
		
		
		// search in the cache, if found, return it
		// if not found, create it
		count_ii	= bufferCategory.size();
		for(count_i = 0; count_i < count_ii; count_i++)
		{
			if(catId == bufferCategory.get(count_i).id)
			{
				icon = bufferCategory.get(count_i).data;
				return icon;
			}
		}
		// create category icon
		node		= new DataNode();
		// get data
		node.data = EntryCategory.getIconById(view, box, catId);
		node.id	= catId;
		// put into collection
		bufferCategory.add(node);
				
		return node.data;
	}
	//=============== CRUD of Entry ===============
	// delete checked records, after finish all refresh their data 
	public void deleteChecked()
	{
		int[]									ids								= null;
		int										count_i							= 0;
		int										count_ii						= 0;
		
		
		ids = bufferManager.getCheckedId();
		if(ids.length > 0)
		{
			// do deletion
			for(count_i = 0, count_ii = ids.length; count_i < count_ii; count_i++)
				// only remove from buffer when the entry was deleted, prevent unsynchronization
				if(Entry.delete(ids[count_i], box, false) == 0)
				{
					// remove record from buffer
					bufferManager.removeRecord(ids[count_i]);
					checkedEntryCount--;
				}
					
			
			// when got here, some records are removed
			// refresh buffer
			bufferManager.clean();
			// refresh entry count
			refreshEntryCount();
		}
		
		view.toggleBatchTools(getCheckedCount() > 0);
	}
	// remove specified record from buffer, after finish refreshing
	public void removedRecords(int[] ids)
	{
		int									count_i						= 0;
		
		
		if(ids ==  null || ids.length < 1)
			return;
		
		for(count_i = 0; count_i < ids.length; count_i++)
			bufferManager.removeRecord(ids[count_i]);
		
		bufferManager.clean();
		// Removed records may have been checked, so the count is re-read rather than adjusted.
		refreshCheckedEntryCount();
		
		view.toggleBatchTools(getCheckedCount() > 0);
	}
	public void updateRecords(int[] ids)
	{
		if(ids ==  null || ids.length < 1)
			return;
		
		for(int count_i = 0; count_i < ids.length; count_i++)
			bufferManager.updateRecord(ids[count_i], box);
	}
	//=============== Accessting of Attribute ===============
	public CharSequence getDateString(long date)
	{
		// load date & time format if needed
		if(dateFormat == null)
		{
			// Formats are read once and cached for the model's lifetime; preference changes after
			// that are not picked up.
			dateFormat 	= (String)spc.getPreferences(SPC.stringGlobalDateFormat);
			timeFormat 	= (String)spc.getPreferences(SPC.stringGlobalTimeFormat);
		}

		// format and get the result
		if("".equals(timeFormat))
			return DateFormat.format(dateFormat, date);
		else
			return DateFormat.format(new StringBuilder(String.valueOf(dateFormat)).append(" ").append(timeFormat).toString(), date);
	}
	public Bitmap	getMoodIcon(int mood)
	{
		Bitmap													icon							= null;
		DataNode												node							= null;
		int														count_i							= 0;
		int														count_ii						= 0;
		
		
		// search in the cache, if found, return it
		// if not found, create it
		count_ii	= bufferEmotion.size();
		for(count_i = 0; count_i < count_ii; count_i++)
		{
			if(mood == bufferEmotion.get(count_i).id)
			{
				icon = bufferEmotion.get(count_i).data;
				return icon;
			}
		}
		// create mood icon
		node		= new DataNode();
		node.id	= mood;
		// get data
		node.data = BitmapFactory.decodeResource(view.getResources(), Emotion.getIcon(mood));
		// put into collection
		bufferEmotion.add(node);

		return node.data;
	}
	//=============== Internal Use ===============
	private class DataNode
	{
		public int				id;
		public Bitmap			data;
	}
	//=============== Special Operation ===============
	public void uncheckAll()
	{
		bufferManager.uncheckAll();
		checkedEntryCount = 0;
	}
	
	
	
}
