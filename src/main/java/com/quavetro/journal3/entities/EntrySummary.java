/*
 * Mutable holder for one entry's list-row data. reset clears id, summary and check state but keeps
 * mood, category and date, and set leaves isChecked untouched.
 */
package com.quavetro.journal3.entities;

public final class EntrySummary
{
	public int entryId = -1;
	public String entrySummary = null;
	public int mood = 0;
	public int category = 0;
	public long date = 0;
	public boolean isChecked;

	public void reset()
	{
		entryId = -1;
		entrySummary = null;
		isChecked = false;
	}

	public void set(int item_entryId, String item_entrySummary, int item_mood, int item_category, long item_date)
	{
		entryId = item_entryId;
		entrySummary = item_entrySummary;
		mood = item_mood;
		category = item_category;
		date = item_date;
	}
}
