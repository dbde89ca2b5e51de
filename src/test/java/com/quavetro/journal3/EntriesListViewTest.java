/*
 * Saves three entries straight to the database, opens the entries list and checks that it can be
 * narrowed first by a word of the text and then by a category picked in the advanced search panel.
 * Each search is started with the header's right button and settled by running the main looper.
 * After each search the test reads the row count and the first row's summary.
 */
package com.quavetro.journal3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavetro.journal3.controllers.EntriesListController;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.entities.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: the entries list searches by a word of the text and by category. */
@RunWith(RobolectricTestRunner.class)
public class EntriesListViewTest {

	/**
	 * Opens and closes its own DataBox on the test application for each entry, so no connection is
	 * left open when the activity starts.
	 */
	static void save(String content, int category) {
		DataBox box = new DataBox(RuntimeEnvironment.getApplication());
		Entry entry = new Entry();
		entry.content = content;
		entry.category = category;
		entry.save(box);
		box.close();
	}

	@Test
	public void searchFindsEntryByWordAndByCategory() {
		save("Rainy day at home", 3000);
		save("Bought walnuts at the market", 3003);
		save("Walked by the river", 3000);
		EntriesListView view = Robolectric.setupActivity(EntriesListView.class);
		ListView list = view.findViewById(R.id.entriesListView_listView_entries);
		// All three saved entries show before any search is made.
		assertEquals(3, list.getCount());

		((EditText) view.findViewById(R.id.globalHeader_editText_search)).setText("walnuts");
		view.findViewById(R.id.globalHeader_imageButton_right).performClick();
		// Runs the work that the search posted to the main looper; until it runs, the list still
		// holds the old rows.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		// Only one content contains the word. The summary here is its first 25 characters: "Bought
		// walnuts at the market" has 28, so it ends at "mar".
		assertEquals("Bought walnuts at the mar", ((TextView) list.getChildAt(0).findViewById(R.id.entriesListNode_textView_summary)).getText().toString());

		((EditText) view.findViewById(R.id.globalHeader_editText_search)).setText("");
		// The word is cleared first, so only the category choice narrows the list when the panel's
		// search runs.
		shadowOf(view).clickMenuItem(EntriesListController.MENU_CMD_ADVANCED_SEARCH);
		ListView categories = view.findViewById(R.id.globalHeader_listView_categories);
		// Two categories are offered in the panel.
		assertEquals(2, categories.getCount());
		// Checks only the row whose label equals the business category label and unchecks every
		// other row.
		for (int i = 0; i < categories.getCount(); i++)
			categories.setItemChecked(i, view.getString(R.string.global_label_entryCategory_business).equals(categories.getItemAtPosition(i)));
		view.findViewById(R.id.globalHeader_imageButton_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Running the search also hides the category panel again.
		assertEquals(View.GONE, categories.getVisibility());
		// Only the walnuts entry is in the checked category, so it is the single row left.
		assertEquals(1, list.getCount());
		assertEquals("Bought walnuts at the mar", ((TextView) list.getChildAt(0).findViewById(R.id.entriesListNode_textView_summary)).getText().toString());
		// free version: nothing can be checked, so the batch tools stay hidden
		assertEquals(View.GONE, view.findViewById(R.id.entriesListView_linearLayout_batchTools).getVisibility());
	}
}
