/*
 * Seeds two entries on the 10th of the current month, opens the calendar and finds that day's cell
 * in the month grid to check its entry count and mood icon. It then jumps to February 2020 through
 * the menu's date dialog and checks the header title and the count on the right header button.
 */
package com.quavetro.journal3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.journal3.controllers.EntryCalendarController;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.entities.Emotion;
import com.quavetro.journal3.entities.Entry;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J8: the month grid shows a day's entry count and mood; a jump changes the month. */
@RunWith(RobolectricTestRunner.class)
public class EntriesCalendarViewTest {

	@Test
	public void dayShowsCountAndMoodAndJumpChangesMonth() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 10);
		DataBox box = new DataBox(RuntimeEnvironment.getApplication());
		// Runs twice: hour 9 with mood 3, then hour 21 with mood 5; a third round would start at
		// hour 33.
		for (int hour = 9, mood = 3; hour <= 21; hour += 12, mood += 2) {
			day.set(Calendar.HOUR_OF_DAY, hour);
			Entry entry = new Entry();
			entry.mood = mood;
			entry.createdDate = day.getTimeInMillis();
			entry.save(box);
		}
		box.close();

		EntriesCalendarView view = Robolectric.setupActivity(EntriesCalendarView.class);
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = view.findViewById(R.id.entryCalendarView_gridView_calendar);
		View cell = null;
		// Only enabled cells are considered, so a day 10 shown in a disabled cell is skipped.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getAdapter().isEnabled(i) && "10".equals(((TextView) grid.getChildAt(i).findViewById(R.id.entryCalendarNode_textView_day)).getText().toString()))
				cell = grid.getChildAt(i);
		assertEquals("2", ((TextView) cell.findViewById(R.id.entryCalendarNode_textView_entryCount)).getText().toString());
		// the day shows the mood of its latest entry
		assertEquals(Emotion.getIcon(5), shadowOf(((ImageView) cell.findViewById(R.id.entryCalendarNode_imageView_mood)).getDrawable()).getCreatedFromResId());

		// The jump command opens a date dialog. Setting the date and pressing its positive button
		// moves the grid to that month.
		shadowOf(view).clickMenuItem(EntryCalendarController.MENU_CMD_JUMP);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2020, Calendar.FEBRUARY, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Feb 2020", ((TextView) view.findViewById(R.id.globalHeader_textView_title)).getText().toString());
		// both entries are later than February 2020
		assertEquals("2", ((TextView) view.findViewById(R.id.globalHeader_button_right)).getText().toString());
	}
}
