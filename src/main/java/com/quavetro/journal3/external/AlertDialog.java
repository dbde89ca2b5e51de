/*
 * Builds a themed dialog from global_dialog_view. Builder collects the title, message, custom
 * view, list and up to three buttons, and create applies them to a new dialog in that order.
 * Button slots 0, 1 and 2 become the positive, neutral and negative buttons, and only slots given
 * a text are set up. A button press calls its listener, if any, and then dismisses the dialog.
 */
package com.quavetro.journal3.external;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavetro.journal3.R;

/**
 * The app's own dialog: global_dialog_view with a title, a scrolling content and up to three
 * buttons (global_selection_buttons). A button press calls its listener with this dialog and
 * BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE, then closes the dialog.
 */
public class AlertDialog extends Dialog {

	/** Button styles: the plain, the warned (delete, reset...) and the recommended (set, save) look. */
	private static final int[] BUTTON_BACKGROUNDS = {R.drawable.global_btn_bg_selector_normal,
			R.drawable.global_btn_bg_selector_warned, R.drawable.global_btn_bg_selector_recommended};

	private TextView textViewTitle;
	/**
	 * Made only when a message is set.
	 */
	private TextView textViewMessage;
	private LinearLayout linearLayoutContent;

	/**
	 * Protected, so dialogs come from Builder.create or a subclass.
	 */
	protected AlertDialog(Context context) {
		super(context, R.style.globalDialogTheme);
		setContentView(R.layout.global_dialog_view);
		textViewTitle = (TextView) findViewById(R.id.globalDialogView_textView_title);
		linearLayoutContent = (LinearLayout) findViewById(R.id.globalDialogView_linearLayout_content);
	}

	@Override
	public void setTitle(CharSequence title) {
		textViewTitle.setText(title);
		// create passes the title even when none was given, so a null or empty title hides the
		// title bar.
		textViewTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getText(titleId));
	}

	public void setMessage(CharSequence message) {
		if (textViewMessage == null) {
			textViewMessage = new TextView(getContext());
			textViewMessage.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
			// Put at index 0 so the message stays above a view that create adds after it.
			linearLayoutContent.addView(textViewMessage, 0);
		}
		textViewMessage.setText(message);
	}

	private void setButton(int buttonId, final int which, CharSequence text,
			final DialogInterface.OnClickListener listener, int style) {
		Button button = (Button) findViewById(buttonId);
		button.setText(text);
		// A style outside 0..2 falls back to the plain look; for example, 5 gives index 0.
		button.setBackgroundResource(BUTTON_BACKGROUNDS[style >= 0 && style < BUTTON_BACKGROUNDS.length ? style : 0]);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					// which is the DialogInterface constant for the button, not the slot index.
					listener.onClick(AlertDialog.this, which);
				}
				// Dismiss follows the listener even when there is none, so no button leaves the
				// dialog open.
				dismiss();
			}
		});
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private ListView listView;
		private boolean cancelable = true;
		/**
		 * Index 0 is positive, 1 neutral and 2 negative; a null text means create does not set
		 * that button up.
		 */
		private final CharSequence[] buttonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
		private final int[] buttonStyles = new int[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		/** The list takes the place of the scrolling content. */
		public Builder setListView(ListView listView) {
			this.listView = listView;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(textId, listener, 0);
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener, int style) {
			return setButton(0, textId, listener, style);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setNeutralButton(textId, listener, 0);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener, int style) {
			return setButton(1, textId, listener, style);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(textId, listener, 0);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener, int style) {
			return setButton(2, textId, listener, style);
		}

		private Builder setButton(int index, int textId, DialogInterface.OnClickListener listener, int style) {
			// The text is resolved now, and setting the same button again replaces all three
			// values.
			buttonTexts[index] = context.getText(textId);
			buttonListeners[index] = listener;
			buttonStyles[index] = style;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			dialog.setTitle(title);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.linearLayoutContent.addView(view);
			}
			if (listView != null) {
				// The list does not go inside the scroll view. The scroll view is hidden and the
				// list goes just after it with height 0 and weight 1, so the list fills the space
				// left in the parent.
				View scrollView = dialog.findViewById(R.id.globalDialogView_scrollView_content);
				ViewGroup parent = (ViewGroup) scrollView.getParent();
				scrollView.setVisibility(View.GONE);
				parent.addView(listView, parent.indexOfChild(scrollView) + 1,
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}
			final int[] buttonIds = {R.id.globalSelectionButtons_button1, R.id.globalSelectionButtons_button2,
					R.id.globalSelectionButtons_button3};
			final int[] whiches = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
					DialogInterface.BUTTON_NEGATIVE};
			for (int i = 0; i < 3; i++) {
				if (buttonTexts[i] != null) {
					dialog.setButton(buttonIds[i], whiches[i], buttonTexts[i], buttonListeners[i], buttonStyles[i]);
				}
			}
			// Defaults to true, so the dialog can be cancelled unless the builder turned this off.
			dialog.setCancelable(cancelable);
			return dialog;
		}
	}
}
