package com.quavetro.journal3.models;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.quavetro.journal3.EntriesCalendarView;
import com.quavetro.journal3.data.CalendarInfoNode;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.parents.MVCStepsModel;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Model for a 6-week month grid of 42 cells; each cell holds a day number, a mood id and the entry
 * ids created on that day.
 */
public class EntriesCalendarModel
	implements MVCStepsModel
{
	private EntriesCalendarView 	view 									= null;
	private long 					currentDate								= 0;
	private ArrayList<Drawable>		cachedSmiley							= null;
	private ArrayList<Integer>		cachedSmileyId							= null;
	/**
	 * Cell day is positive for the shown month and negative for the spill-over days of the
	 * previous or next month.
	 */
	private CalendarInfoNode[]		entriesInfo								= null;
	private Calendar				calendar								= null;
	private DataBox					box										= null;

	private int						realYear								= 0;
	private int						realMonth								= 0;
	private int						realDay									= 0;
	
	
	
	//=============== Constructor ===============
	public EntriesCalendarModel(EntriesCalendarView view)
	{
		this.view = view;
	}
	//=============== Initialize & Finalize Model ===============
	@Override
	public void finalizeModel()
	{
		box.close();
	}
	public void initializeModel()
	{
		int 	count_i		= 0;
		
		
		// initialize database
		box						= new DataBox(view);

		// setup some
		currentDate				= System.currentTimeMillis();

		cachedSmiley			= new ArrayList<Drawable>();
		cachedSmileyId			= new ArrayList<Integer>();

		// 42 cells equals 6 rows of 7, enough for any month: a 31-day month starting on the last
		// weekday spans 6 rows.
		entriesInfo				= new CalendarInfoNode[42];

		calendar				= Calendar.getInstance();
		realYear				= calendar.get(Calendar.YEAR);
		realMonth				= calendar.get(Calendar.MONTH);
		realDay					= calendar.get(Calendar.DAY_OF_MONTH);
		
		// initialization
		for(count_i = 0; count_i < 42 ; count_i++)
			entriesInfo[count_i]	= new CalendarInfoNode();
	}
	//=============== Data Preparation ===============
	public boolean isToday(int pos)
	{
		// The month and year come from currentDate, but the day comes from the cell, so a negative
		// spill-over day never matches realDay.
		calendar.setTimeInMillis(currentDate);
		return (entriesInfo[pos].day == realDay && calendar.get(Calendar.MONTH) == realMonth && calendar.get(Calendar.YEAR) == realYear);
	}
	/**
	 * Order matters: cells are cleared, then day numbers laid out, then entries placed using those
	 * day numbers, and only then is the view told to redraw.
	 */
	public void jump(long date)
	{
		calendar.setTimeInMillis(date);
		currentDate = date;
		resetEntriesInfo();
		refreshInfoDay(date);
		refreshInfoEntry(date);
		view.refreshDate();
	}
	public void refreshCalendar()
	{
		jump(currentDate);
	}
	public void jumpNextMonth()
	{
		calendar.setTimeInMillis(currentDate);
		calendar.add(Calendar.MONTH, 1);
		jump(calendar.getTimeInMillis());
	}
	public void jumpPreviousMonth()
	{
		calendar.setTimeInMillis(currentDate);
		calendar.add(Calendar.MONTH, -1);
		jump(calendar.getTimeInMillis());
	}
	
	
	//=============== Utility ===============
	private void		resetEntriesInfo()
	{
		int count_i		= 0;
		int	length		= entriesInfo.length;
		
		
		for(count_i = 0; count_i < length; count_i++)
		{
			// -9999 marks "no mood"; getSmiley checks for this exact value before loading any
			// icon.
			entriesInfo[count_i].moodId	= -9999;
			entriesInfo[count_i].entryIds.clear();
		}
	}
	
	//=============== Accessting of Attribute ===============
	public CharSequence	getTitleDate()
	{
		calendar.setTimeInMillis(currentDate);
		return new StringBuilder(String.valueOf(PR.Methods.getMonthNameShort(view, calendar.get(Calendar.MONTH)))).append(" ").append(calendar.get(Calendar.YEAR)).toString();
	}
	public int			getDay(int pos)
	{
		return entriesInfo[pos].day;
	}
	public Drawable		getSmiley(int pos)
	{
		Drawable	smiley		= null;
		int			moodId		= entriesInfo[pos].moodId;
		int			count_i			= 0;
		int			count_ii		= 0;
		
		// Smileys are cached by mood id in two parallel lists that must stay index-aligned; a cell
		// with no mood returns null.
		if(moodId != -9999)
		{
			// search in the cache for get the back
			count_ii	= cachedSmileyId.size();
			for(count_i = 0; count_i < count_ii; count_i++)
			{
				if(moodId == cachedSmileyId.get(count_i))
				{
					smiley = cachedSmiley.get(count_i);
					return smiley;
				}
			}
			// didn't get cached item
			// lazy loading
			smiley	= view.getResources().getDrawable(PR.Methods.getEMOResourceIdByEMOId(moodId));
			// cache the item for future
			cachedSmileyId.add(moodId);
			cachedSmiley.add(smiley);
		}
		
		return smiley;
	}
	public int[]		getAllEntryId()
	{
		int 	count_i			= 0;
		int 	count_ii		= 0;
		int		index			= 0;
		int		nodeSize		= entriesInfo.length;
		int		totalSize		= 0;
		int 	rememberIds[]	= null;


		for(count_i = 0; count_i < nodeSize; count_i++)
			totalSize += entriesInfo[count_i].entryIds.size();

		rememberIds = new int[totalSize];

		// fill each id into array
		for(count_i = 0; count_i < nodeSize && index < totalSize; count_i++)
		{
			for(count_ii = 0; count_ii < entriesInfo[count_i].entryIds.size(); count_ii++)
			{
				rememberIds[index] = entriesInfo[count_i].entryIds.get(count_ii);
				index++;
			}
		}

		return rememberIds;
	}
	public int			getEntryId(int pos)
	{
		// Returns the last id added for the cell, which is the latest entry since the query is
		// ordered by createdDate; -1 when the cell is empty.
		return (entriesInfo[pos].entryIds.size() < 1) ? -1 : entriesInfo[pos].entryIds.get(entriesInfo[pos].entryIds.size() - 1);
	}
	public long			getCurrentDate()
	{
		return currentDate;
	}
	public long			getNodeDate(int pos)
	{
		long	nodeDate		= 0;
		int		calSec			= 0;
		int		calMinu			= 0;


		// Spill-over cells from other months have no date and yield -1.
		if(entriesInfo[pos].day < 0)
			nodeDate = -1;
		else
		{
			calendar.setTimeInMillis(currentDate);
			calendar.set(Calendar.DAY_OF_MONTH, entriesInfo[pos].day);

			// Minute and second are randomized in 0..59 while the hour is kept from currentDate;
			// (random*100)%60 makes values 0..39 about twice as likely.
			calMinu = (int)((Math.random() * 100) % 60);
			calSec	= (int)((Math.random() * 100) % 60);

			calendar.set(Calendar.MINUTE, calMinu);
			calendar.set(Calendar.SECOND, calSec);

			nodeDate	= calendar.getTimeInMillis();
		}

		return nodeDate;
	}
	public CalendarInfoNode	getInfoNode(int pos)
	{
		return entriesInfo[pos];
	}
	//=============== Jump ===============
	// jump to the specific year and month (only these two information)
	public void			jump(int year, int month)
	{
		// Only year, month and day change; the time of day stays whatever the shared calendar last
		// held.
		calendar.set(year, month, 1);
		jump(calendar.getTimeInMillis());
	}
	//=============== Information About Entry ===============
	public String getNextEntryCount()
	{
		calendar.setTimeInMillis(currentDate);
		// Builds 00:00:01 on day 1, moves a month ahead, then steps back 2 seconds, giving
		// 23:59:59 on the last day of this month, e.g. 31 Jan 23:59:59 for a January date.
		calendar.set(Calendar.DATE, 1);			// change to first day
		calendar.set(Calendar.HOUR_OF_DAY, 0);	// first hour
		calendar.set(Calendar.MINUTE, 0);		// first minute
		calendar.set(Calendar.SECOND, 1);		// first second
		calendar.add(Calendar.MONTH, 1);		// forward to next month
		calendar.add(Calendar.SECOND, -2);		// back to last second
		
		return String.valueOf(Entry.getEntryCountAfterDate(box, calendar.getTimeInMillis()));
	}
	public String getPreviousEntryCount()
	{
		// 00:00:01 on day 1 of the current month serves directly as the boundary for earlier
		// entries, so no month subtraction is needed.
		calendar.setTimeInMillis(currentDate);
		calendar.set(Calendar.DATE, 1);			// change to first day
		calendar.set(Calendar.HOUR_OF_DAY, 0);	// first hour
		calendar.set(Calendar.MINUTE, 0);		// first minute
		calendar.set(Calendar.SECOND, 1);		// first second
		// backward to previous		month (don't need to use add function.)
		return String.valueOf(Entry.getEntryCountBeforeDate(box, calendar.getTimeInMillis()));
	}
	
	
	//=============== Refresh Calendar ===============
	private void 	refreshInfoDay(long date)
	{
		int					firstDayOfWeek_i			= 0;	// 当月第一天在一星期中的index（每星期初始日不同）
		int					lastDay_i					= 0;	// 当月最后一天在月中的index
		int					lastDayOfLastMonth_i		= 0;	// 上月最后一天在本月中的index
		int					pos_i						= 0;
		int					stuff_i						= 0;
		int					end_i						= 0;

		calendar.setTimeInMillis(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday; the grid always starts on Sunday.
		firstDayOfWeek_i = calendar.get(Calendar.DAY_OF_WEEK);
		// get last day of current month
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		lastDay_i	= calendar.get(Calendar.DAY_OF_MONTH);
		// get last day of the last month
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		lastDayOfLastMonth_i	= calendar.get(Calendar.DAY_OF_MONTH);

		// When the month starts on Sunday a full row of the previous month fills row 0, so day 1
		// sits at cell 7 and not cell 0.
		if(firstDayOfWeek_i == 1)
		{
			// sunday as first day
			// last days of last month
			stuff_i = lastDayOfLastMonth_i - 6;
			for(pos_i = 0; pos_i < 7; pos_i++, stuff_i++)
				entriesInfo[pos_i].day = stuff_i * -1;
			// days of current month
			stuff_i = 1;
			for(pos_i = 7; stuff_i <= lastDay_i; pos_i++, stuff_i++)
				entriesInfo[pos_i].day = stuff_i;
			// first days of next month
			stuff_i = 1;
			for(pos_i = 7 + lastDay_i, end_i = 42; pos_i < end_i; pos_i++, stuff_i++)
				entriesInfo[pos_i].day = stuff_i * -1;
		}
		else
		{
			// monday as first day and so on
			// last days of last month
			stuff_i = lastDayOfLastMonth_i - firstDayOfWeek_i + 2;
			for(pos_i = 0, end_i = firstDayOfWeek_i - 1; pos_i < end_i; pos_i++, stuff_i++)
				entriesInfo[pos_i].day = stuff_i * -1;
			// days of current month
			stuff_i = 1;
			for(pos_i = firstDayOfWeek_i - 1; stuff_i <= lastDay_i; pos_i++, stuff_i++)
				entriesInfo[pos_i].day = stuff_i;
			// first days of next month
			stuff_i = 1;
			for(pos_i = firstDayOfWeek_i - 1 + lastDay_i, end_i = 42; pos_i < end_i; pos_i++, stuff_i++)
				entriesInfo[pos_i].day = stuff_i * -1;
		}
	}
	private void 	refreshInfoEntry(long date)
	{
		int				baseIndex		= 0;
		int				pos_i			= 0;
		int				indexDate_i		= 0;
		int				indexId_i		= 0;
		int				indexMood_i		= 0;
		int				count_i			= 0;
		// Range is 00:00:01 on day 1 through 23:59:59 on the last day; entries at exactly midnight
		// on day 1 fall outside it.
		long			selectionMin_l	= 0;	// 所有在本月中的记录
		long			selectionMax_l	= 0;
		String			selectionStr	= null;
		String			orderBy		= null;
		Cursor			cursor				= null;


		calendar.setTimeInMillis(date);
		// Setup the maximum date
		calendar.set(Calendar.DATE, 1);			// change to first day
		calendar.set(Calendar.HOUR_OF_DAY, 0);	// first hour
		calendar.set(Calendar.MINUTE, 0);		// first minute
		calendar.set(Calendar.SECOND, 1);		// first second
		calendar.add(Calendar.MONTH, 1);		// forward to next month
		calendar.add(Calendar.SECOND, -2);		// back to last second
		selectionMax_l	= calendar.getTimeInMillis();
		// Setup the minimun date
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.DATE, 1);			// change to first day
		calendar.set(Calendar.HOUR_OF_DAY, 0);	// first hour
		calendar.set(Calendar.MINUTE, 0);		// first minute
		calendar.set(Calendar.SECOND, 1);		// first second
		// get the time later than 1sec
		selectionMin_l	= calendar.getTimeInMillis();

		// Only rows whose hash has bit value 4 clear are selected.
		selectionStr = new StringBuilder("hash & ").append(4).append(" == 0").toString();
		selectionStr	+= " AND " + "createdDate" + " <= " + selectionMax_l + " AND " + "createdDate" + " >= " + selectionMin_l;
		orderBy 		= "createdDate";
		cursor = box.query
		(
			"tableDiary",
			new String[]
			{
				"createdDate",
				"id",
				"mood"
			},
			selectionStr,
			orderBy,
			null
		);
		count_i		= cursor.getCount();
		if(count_i > 0)
		{
			indexDate_i	= cursor.getColumnIndex("createdDate");
			indexId_i	= cursor.getColumnIndex("id");
			indexMood_i = cursor.getColumnIndex("mood");
			// get the initial pointer for the entriesInfo
			for(pos_i = 0; pos_i < 42; pos_i++)
			{
				if (entriesInfo[pos_i].day > 0)
				{
					// baseIndex is the cell before day 1, so day d maps to cell d + baseIndex.
					baseIndex = pos_i - 1;
					break;
				}
			}
			for(pos_i = 0; pos_i < count_i; pos_i++)
			{
				cursor.moveToPosition(pos_i);
				calendar.setTimeInMillis(cursor.getLong(indexDate_i));
				// put mood to corresponding entriesInfo
				entriesInfo[calendar.get(Calendar.DAY_OF_MONTH) + baseIndex].moodId = cursor.getInt(indexMood_i);
				// put entry id to corresponding entriesInfo
				entriesInfo[calendar.get(Calendar.DAY_OF_MONTH) + baseIndex].entryIds.add(Integer.valueOf(cursor.getInt(indexId_i)));
			}
		}
		
		cursor.close();
	}
	
	
}
