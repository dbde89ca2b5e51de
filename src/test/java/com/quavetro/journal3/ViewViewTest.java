/*
 * Robolectric tests that open ViewView on saved entries, starting at one of them, and delete the
 * shown entry through the menu and the dialog's first button. After running the main looper they
 * check the shown text, the database and what the activity does next. The first test checks that
 * paging skips the deleted entry and that the result intent lists its id. The second checks that a
 * failed page leaves the shown entry as the one deleted, after which the activity finishes.
 */
package com.quavetro.journal3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.entities.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J9: deleting in the viewer removes the entry, skips it when paging and reports it. */
@RunWith(RobolectricTestRunner.class)
public class ViewViewTest {

	/** Saves entries "Entry 0", "Entry 1", ... and returns their ids. */
	private static int[] saveEntries(DataBox box, int count) {
		// Ids come from save, so ids[i] is the id of the entry whose content is "Entry " + i, in
		// save order.
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			Entry entry = new Entry();
			entry.content = "Entry " + i;
			entry.save(box);
			ids[i] = entry.id;
		}
		return ids;
	}

	@Test
	public void deleteRemovesEntryReportsItAndPagingSkipsIt() {
		DataBox box = new DataBox(RuntimeEnvironment.getApplication());
		int[] ids = saveEntries(box, 3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewView.class);
		int second = ids[1];
		intent.putExtra("entryIds", ids.clone());
		// entryStart is an entry id, not an index; ids[1] makes "Entry 1" the first page shown.
		intent.putExtra("entryStart", second);
		ViewView view = Robolectric.buildActivity(ViewView.class, intent).setup().get();
		// The same TextView is read after each step, so the later asserts see whatever text the
		// viewer shows at that moment.
		TextView content = (TextView) ((ScrollView) view.findViewById(R.id.viewView_scrollView_content)).getChildAt(0);
		assertEquals("Entry 1", content.getText().toString());

		shadowOf(view).clickMenuItem(R.id.viewView_menu_delete);
		// button1 is the dialog's first (positive) button, which confirms the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
		// Runs the work posted to the main looper, so the delete and the page change finish before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Entry 2", content.getText().toString());
		Entry deleted = new Entry();
		deleted.id = second;
		// reload returns false because the deleted entry can no longer be loaded from the
		// database.
		assertFalse(deleted.reload(box));
		box.close();

		// Going back from "Entry 2" lands on "Entry 0", and going forward returns to "Entry 2", so
		// the deleted id is skipped both ways.
		shadowOf(view).clickMenuItem(R.id.viewView_menu_previous);
		assertEquals("Entry 0", content.getText().toString());
		shadowOf(view).clickMenuItem(R.id.viewView_menu_next);
		assertEquals("Entry 2", content.getText().toString());

		view.finish();
		// After finish, the result intent's delete list holds exactly the one deleted id.
		assertArrayEquals(new int[]{second}, shadowOf(view).getResultIntent().getIntArrayExtra(ViewView.EXTRA_DELETE_LIST_INT_ARRAY));
	}

	@Test
	public void failedPageKeepsTheShownEntryForDelete() {
		DataBox box = new DataBox(RuntimeEnvironment.getApplication());
		int[] ids = saveEntries(box, 2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewView.class);
		intent.putExtra("entryIds", ids.clone());
		intent.putExtra("entryStart", ids[0]);
		ViewView view = Robolectric.buildActivity(ViewView.class, intent).setup().get();
		TextView content = (TextView) ((ScrollView) view.findViewById(R.id.viewView_scrollView_content)).getChildAt(0);
		// the next entry goes away while this one is shown, so paging to it fails
		Entry.delete(ids[1], box, false);
		shadowOf(view).clickMenuItem(R.id.viewView_menu_next);
		// The failed page leaves "Entry 0" on screen instead of showing an empty or removed entry.
		assertEquals("Entry 0", content.getText().toString());

		shadowOf(view).clickMenuItem(R.id.viewView_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.globalSelectionButtons_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Entry shown = new Entry();
		shown.id = ids[0];
		// The delete acted on the entry still shown, not on the id the failed page tried to reach.
		assertFalse(shown.reload(box));
		// No entry remains to show after the delete, and the activity is finishing.
		assertTrue(view.isFinishing());
		box.close();
	}
}
