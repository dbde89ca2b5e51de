/*
 * Robolectric test for the app's own AlertDialog builder. A message set after create() appears as
 * the first child of the content layout. Each of the three buttons (button1 positive, button2
 * neutral, button3 negative) closes the dialog. A button with a listener calls it once with the
 * dialog and its which code.
 */
package com.quavetro.journal3.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavetro.journal3.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

	@Test
	public void buttonsCallTheirListenerWithWhichAndClose() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each listener call adds two items: the dialog, then the which code.
		final List<Object> calls = new ArrayList<Object>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				calls.add(dialog);
				calls.add(which);
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.global_button_delete)
				.setPositiveButton(R.string.global_button_delete, listener, 1)
				.setNeutralButton(R.string.global_button_more, listener)
				.setNegativeButton(R.string.global_button_cancel, null)
				.create();
		// a message set after create(), with none from the builder, is shown
		dialog.setMessage("Delete 3?");
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		View content = dialog.findViewById(R.id.globalDialogView_linearLayout_content);
		// The message TextView is the first child of the content layout.
		assertTrue(((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString().equals("Delete 3?"));

		dialog.findViewById(R.id.globalSelectionButtons_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One click gives exactly one listener call, so two items.
		assertEquals(2, calls.size());
		assertSame(dialog, calls.get(0));
		assertEquals(DialogInterface.BUTTON_POSITIVE, calls.get(1));
		assertFalse(dialog.isShowing());

		// The dialog is shown again before each following button is tested.
		dialog.show();
		dialog.findViewById(R.id.globalSelectionButtons_button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 3 is the which code from the second click.
		assertEquals(DialogInterface.BUTTON_NEUTRAL, calls.get(3));
		assertFalse(dialog.isShowing());

		dialog.show();
		dialog.findViewById(R.id.globalSelectionButtons_button3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button has a null listener, so calls stays at 4, yet the dialog still
		// closes.
		assertEquals(4, calls.size());
		assertFalse(dialog.isShowing());
	}
}
