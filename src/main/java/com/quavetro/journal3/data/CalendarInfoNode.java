package com.quavetro.journal3.data;

import java.util.ArrayList;

/**
 * The data encapsulation for display information in the calendar.
 */
public class CalendarInfoNode {
	// ============================================================================================
	// Public Fields
	// ============================================================================================
	/**
	 * The id of all entries of one day.
	 */
	public ArrayList<Integer> entryIds = null;
	/**
	 * The day of one kind of info.
	 */
	public int day = 0;
	/**
	 * The mood of the day.
	 */
	public int moodId;

	// ============================================================================================
	// Lifecycle
	// ============================================================================================
	public CalendarInfoNode() {
		// Each node starts with an empty id list and a mood of 0, for a day that has no entries
		// yet.
		super();
		entryIds = new ArrayList<Integer>();
		moodId = 0;
	}

}
