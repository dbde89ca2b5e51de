/*
 * Adapts a month model to a fixed 42-cell grid and turns taps, long presses, header buttons and
 * vertical swipes into model calls or activity launches. getView fills each cell from the model's
 * CalendarInfoNode and sizes the cells from the parent once it has been laid out, keeping that
 * size for later binds. Each month change ends with notifyDataSetChanged, and any activity result
 * refreshes the model before the grid rebinds.
 */
package com.quavetro.journal3.controllers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavetro.journal3.EditView;
import com.quavetro.journal3.EntriesCalendarView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.ViewView;
import com.quavetro.journal3.data.CalendarInfoNode;
import com.quavetro.journal3.models.EntriesCalendarModel;

public class EntryCalendarController extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener
{
	// *** Constant ***
	// Menu Item
	public static final int MENU_CMD_JUMP = 1;
	public static final int MENU_CMD_LIST = 2;
	public static final int MENU_CMD_REFRESH = 3;

	// *** Inner Class ***
	private class ViewHolder
	{
		public ImageView imageViewMood;
		public TextView textViewDay;
		public TextView textViewEntryCount;
		public FrameLayout frameLayoutParent;
	}

	// *** General Member Variable ***
	private EntriesCalendarView view = null;
	private EntriesCalendarModel model = null;
	private LayoutInflater factory = null;
	/**
	 * One cell size shared by every cell; it is built the first time getView sees a parent with a
	 * non-zero width and is kept after that.
	 */
	private LinearLayout.LayoutParams layoutParamsSize = null;
	// Day of month text view color
	private int colorDayNormal = 0;
	private int colorDayDisabled = 0;
	private int colorDayWeekend = 0;
	/**
	 * Y position of the current swipe's down event, or -1 once a swipe has changed the month or
	 * the finger has lifted, which stops further month jumps until the next ACTION_DOWN.
	 */
	private int startY;
	private int deltaY;

	// **********
	// CONSTRUCTOR
	// **********
	public EntryCalendarController(EntriesCalendarView view, EntriesCalendarModel model)
	{
		this.view = view;
		this.model = model;
		this.factory = LayoutInflater.from(this.view);
		this.colorDayNormal = this.view.getResources().getColor(R.color.globalColorText);
		this.colorDayDisabled = this.view.getResources().getColor(R.color.globalColorDisabled);
		this.colorDayWeekend = this.view.getResources().getColor(R.color.globalColorWeekend);
	}

	// **********
	// ABSTRACT METHOD FROM BASEADAPTER
	// **********
	@Override
	public int getCount()
	{
		// Six rows of seven columns; the count does not depend on the month shown.
		return 42;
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
	public boolean isEnabled(int position)
	{
		// A cell whose day is not positive can't be clicked; getView shows such cells in the
		// disabled color.
		return this.model.getDay(position) > 0 ? true : false;
	}

	@Override
	public View getView(int position, View represent, ViewGroup parent)
	{
		View root;
		ViewHolder holder;
		if (represent == null)
		{
			root = this.factory.inflate(R.layout.entry_calendar_node, null);
			holder = new ViewHolder();
			holder.imageViewMood = (ImageView) root.findViewById(R.id.entryCalendarNode_imageView_mood);
			holder.textViewDay = (TextView) root.findViewById(R.id.entryCalendarNode_textView_day);
			holder.textViewEntryCount = (TextView) root.findViewById(R.id.entryCalendarNode_textView_entryCount);
			holder.frameLayoutParent = (FrameLayout) root.findViewById(R.id.entryCalendarNode_frameLayout_parent);
			root.setTag(holder);
		}
		else
		{
			root = represent;
			holder = (ViewHolder) root.getTag();
		}
		// Before the parent is laid out its width is 0, so the cell keeps its inflated size and
		// the sizing is tried again on a later bind.
		if (this.layoutParamsSize == null)
		{
			if (parent.getWidth() != 0)// Parent should has been laid out
			{
				this.initializeDynamicSize(parent);
				holder.frameLayoutParent.setLayoutParams(this.layoutParamsSize);
			}
		}
		else
			holder.frameLayoutParent.setLayoutParams(this.layoutParamsSize);

		// Set day text color(Monday to Friday are normal color and Saturday and Sunday are weekend color)
		switch (position % 7)
		{
			// The column is the position modulo 7, e.g. position 13 is column 6 and takes the
			// weekend color.
			case 0:
			case 6:
				holder.textViewDay.setTextColor(this.colorDayWeekend);
				break;
			default:
				holder.textViewDay.setTextColor(this.colorDayNormal);
				break;
		}
		// Set background resource
		switch (position % 7)
		{
			// The last column uses the b background except the bottom-right cell, position 41,
			// which gets the empty one; the other bottom-row cells, positions 35 to 40, use the c
			// background.
			case 6:
				if (position == 41)
					root.setBackgroundResource(R.drawable.global_empty);
				else	
					root.setBackgroundResource(R.drawable.entry_calendar_gridview_bg_b);
				break;
			default:
				if (position >= 35)
					root.setBackgroundResource(R.drawable.entry_calendar_gridview_bg_c);
				else
					root.setBackgroundResource(R.drawable.entry_calendar_gridview_bg_a);
				break;
		}
		// Set background resource for today
		if (this.model.isToday(position))
		{
			// Today's cell replaces the background just chosen with the matching t variant,
			// position 41 included, so this step must come after the normal background step.
			switch (position % 7)
			{
				case 6:
					root.setBackgroundResource(R.drawable.entry_calendar_gridview_bg_tb);
					break;
				default:
					if (position >= 35)
						root.setBackgroundResource(R.drawable.entry_calendar_gridview_bg_tc);
					else
						root.setBackgroundResource(R.drawable.entry_calendar_gridview_bg_ta);
					break;
			}
		}
		// Setup view data
		CalendarInfoNode data = this.model.getInfoNode(position);
		// A day that is not positive is shown as its absolute value in the disabled color, which
		// overrides the column color set above, e.g. day -30 shows "30".
		if (data.day > 0)
			holder.textViewDay.setText(String.valueOf(data.day));
		else
		{
			holder.textViewDay.setText(String.valueOf(data.day * -1));
			holder.textViewDay.setTextColor(this.colorDayDisabled);
		}
		holder.imageViewMood.setImageDrawable(this.model.getSmiley(position));
		// The count is the size of the node's entryIds and is left blank for zero, so days without
		// entries show no number.
		if (data.entryIds.size() > 0)
			holder.textViewEntryCount.setText(String.valueOf(data.entryIds.size()));
		else
			holder.textViewEntryCount.setText("");
		return root;
	}

	// **********
	// ABSTRACT METHOD FROM ONCLICKLISTENER
	// **********
	@Override
	public void onClick(View clicked)
	{
		switch (clicked.getId())
		{
			case R.id.globalHeader_button_left:
				this.model.jumpPreviousMonth();
				this.notifyDataSetChanged();
				break;
			case R.id.globalHeader_button_right:
				this.model.jumpNextMonth();
				this.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	// **********
	// Private Function
	// **********
	private void initializeDynamicSize(View parent)
	{
		// The width is a seventh of the parent and the height a sixth less 6 px, e.g. a 700 × 600
		// px grid gives 100 × 94 px cells.
		this.layoutParamsSize = new LinearLayout.LayoutParams(parent.getWidth() / 7, (parent.getHeight() / 6) - 6);
	}

	// **********
	// ABSTRACT METHOD FROM ONITEMCLICKLISTENER
	// **********
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// Get the entry id
		int[] allId = this.model.getAllEntryId();
		// Every entry id the model returns is sent, with this cell's entry as the start; a start
		// of -1 or an empty id array opens nothing.
		int startId = this.model.getEntryId(position); 
		if (allId.length != 0 && startId != -1)
		{
			// Create intent and send to view then handle
			Intent i = new Intent(this.view, ViewView.class);
			i.putExtra("entryIds", allId);
			i.putExtra("entryStart", startId);
			this.view.startActivityForResult(i, 0);
		}
	}

	// **********
	// ABSTRACT METHOD FROM ONITEMLONGCLICKLISTENER
	// **********
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
	{
		long date = this.model.getNodeDate(position);
		// A cell with a date launches the editor with the create action and that date; the method
		// returns true in every case, which consumes the long press so no item click follows it.
		if (date != -1)
		{
			Intent intent = new Intent(this.view, EditView.class);
			intent.setAction("com.quavetro.journal.action.CREATE_JOURNAL");
			intent.putExtra("entryDate", date);
			this.view.startActivityForResult(intent, 0);
		}
		return true;
	}

	// **********
	// Abstract Method From OnTouchListener
	// **********
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				this.startY = (int) event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (this.startY >= 0)
				{
					// A move up by more than 30 px (a negative delta) goes to the next month and a
					// move down by more than 30 px goes back, e.g. down at y 200 and a move to 160
					// gives -40 and the next month; setting startY to -1 then stops a second jump
					// within the same swipe.
					this.deltaY = (int) event.getY() - startY;
					if (this.deltaY < -30)
					{
						this.model.jumpNextMonth();
						this.notifyDataSetChanged();
						this.startY = -1;
					}
					else if (this.deltaY > 30)
					{
						this.model.jumpPreviousMonth();
						this.notifyDataSetChanged();
						this.startY = -1;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				this.startY = -1;
				break;
			default:
				break;
		}
		// Returning false leaves the event to the grid, so taps and long presses still reach the
		// item listeners.
		return false;
	}

	// **********
	// General Function
	// **********
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Refreshes whatever the request and result codes are.
		this.model.refreshCalendar();
		this.notifyDataSetChanged();
	}
}
