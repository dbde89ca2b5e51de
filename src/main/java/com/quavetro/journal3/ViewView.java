/*
 * Shows one journal entry, either as lined text or as a media panel with a comment, a preview and
 * a gallery, and reports back which entry ids were changed or deleted while it was open.
 * initializeMVC builds the model and controller, and initializeWidgets then registers that
 * controller as the listener on several widgets, so it relies on initializeMVC having run first.
 * startView initializes the model, binds the controller as the gallery adapter and fills the
 * screen. Menu, key and activity-result events are passed to the controller. Ids collected through
 * the append methods are packed into the result intent by finish.
 */
package com.quavetro.journal3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavetro.journal3.controllers.ViewController;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.LinedTextView;
import com.quavetro.journal3.entities.Media;
import com.quavetro.journal3.external.AlertDialog;
import com.quavetro.journal3.models.ViewModel;
import com.quavetro.journal3.parents.ViewBase;

import java.util.ArrayList;

/**
 * The view part in the MVC <br>
 * This part is responsible for generating the graphical interface
 * 
 */
public final class ViewView extends ViewBase {

	/** Stores all the intent extra data string that will be used */
	public static String EXTRA_UPDATE_LIST_INT_ARRAY = "updateList";
	/**
	 * Key under which finish puts the int array of deleted entry ids; the update key above is used
	 * the same way for edited ids.
	 */
	public static String EXTRA_DELETE_LIST_INT_ARRAY = "deleteList";

	/**
	 * Both stay null until initializeMVC runs.
	 */
	private ViewController controller = null;
	private ViewModel model = null;

	private ImageView imageViewWeather = null;
	private ImageView imageViewMood = null;
	private ImageView imageViewCategory = null;
	private TextView textViewDate = null;
	private ScrollView scrollViewContentContainer = null;
	private LinearLayout linearLayoutMediaPanel = null;
	private LinedTextView linedTextViewContent = null;
	private ImageView imageViewMediaPreview = null;
	private TextView textViewMediaComment = null;
	private TextView textViewAddress = null;
	private TextView textviewWeather = null;
	private Gallery galleryMedia = null;

	private Toast toastShower = null;
	private AlertDialog dialogDelete = null;
	private AlertDialog dialogExtra = null;

	/**
	 * Created lazily by the append methods, so null means nothing was recorded; duplicate ids are
	 * kept as appended.
	 */
	public ArrayList<Integer> deleteList = null;
	public ArrayList<Integer> updateList = null;

	@Override
	public void initializeMVC() {
		model = new ViewModel(this);
		controller = new ViewController(this, model);
	}

	/**
	 * A result is set only when at least one list has ids. For example, updateList [3, 7] and no
	 * deletions gives RESULT_OK with updateList = {3, 7}. With nothing recorded, setResult is
	 * never called and the caller receives the platform default.
	 */
	@Override
	public void finish() {
		// return the ids of the entry that have been edited/modified
		// by the user while watching
		Intent returnedData = new Intent();
		boolean hasTouched = false;
		int i;
		// The Integer lists are unboxed into int arrays because the extras carry primitive int
		// arrays.
		if (updateList != null && updateList.size() > 0) {
			int[] ul = new int[updateList.size()];
			for (i = 0; i < ul.length; i++) {
				ul[i] = updateList.get(i).intValue();
			}
			returnedData.putExtra(EXTRA_UPDATE_LIST_INT_ARRAY, ul);
			hasTouched = true;
		}
		if (deleteList != null && deleteList.size() > 0) {
			int[] dl = new int[deleteList.size()];
			for (i = 0; i < dl.length; i++) {
				dl[i] = deleteList.get(i).intValue();
			}
			returnedData.putExtra(EXTRA_DELETE_LIST_INT_ARRAY, dl);
			hasTouched = true;
		}
		if (hasTouched) {
			setResult(Activity.RESULT_OK, returnedData);
		}
		// Called after setResult so the result set above is the one delivered.
		super.finish();
	}

	@Override
	public void finalizeMVC() {
		model.finalizeModel();
	}

	/**
	 * The model is initialized first because the adapter and displayEntry both read entry data
	 * from it.
	 */
	@Override
	public void startView() {

		// first, the model initializes its stuff
		model.initializeModel();

		// now, we bind the data
		galleryMedia.setAdapter(controller);

		// and finally, display the entry
		displayEntry();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return controller.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		controller.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A key the controller reports as handled stops here; otherwise the default handling, such as
	 * closing on back, still runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return controller.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void initializeWidgets() {

		/******************** build the layout *********************/

		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// first, load the main layout
		setContentView(R.layout.view_view);

		// link the widgets to the necessary objects
		imageViewWeather = (ImageView) findViewById(R.id.viewView_imageView_weather);
		imageViewMood = (ImageView) findViewById(R.id.viewView_imageView_mood);
		imageViewCategory = (ImageView) findViewById(R.id.viewView_imageView_category);
		// The category icon is capped at the daily category drawable's minimum size, so every
		// category icon shows at that size.
		Drawable src = getResources().getDrawable(R.drawable.global_category_entry_daily);
		imageViewCategory.setMaxHeight(src.getMinimumHeight());
		imageViewCategory.setMaxWidth(src.getMinimumWidth());
		imageViewMediaPreview = (ImageView) findViewById(R.id.viewView_imageView_preview);
		imageViewMediaPreview.setOnClickListener(controller);
		textViewDate = (TextView) findViewById(R.id.viewView_textView_date);
		linearLayoutMediaPanel = (LinearLayout) findViewById(R.id.viewView_linearLayout_mediaPanel);
		textViewMediaComment = (TextView) findViewById(R.id.viewView_textView_mediaComment);
		galleryMedia = (Gallery) findViewById(R.id.viewView_gallery_medias);
		galleryMedia.setOnItemClickListener(controller);
		scrollViewContentContainer = (ScrollView) findViewById(R.id.viewView_scrollView_content);
		// The lined text view is built in code and placed as the scroll view's child; its touches
		// go to the controller.
		linedTextViewContent = new LinedTextView(this);
		linedTextViewContent.setOnTouchListener(controller);
		scrollViewContentContainer.addView(linedTextViewContent);

		// create the custom toast
		toastShower = new Toast(this);
		toastShower.setView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.toast_message_view, null));
	}

	/** Change the whole entry, display new entry */
	public void displayEntry() {
		// basic info
		imageViewCategory.setImageBitmap(model.getCategoryIcon());
		imageViewWeather.setImageBitmap(model.getWeatherIcon());
		imageViewMood.setImageBitmap(model.getMoodIcon());

		// content
		Entry entry = model.getEntryToDisplay();
		// Text is set before style and typeface, and media is prepared last, after the text part
		// is filled.
		linedTextViewContent.setText(entry.content);
		// set all the styles
		linedTextViewContent.setEntryStyle(model.getEntryStyle());
		linedTextViewContent.setTypeface(model.getFont());
		textViewDate.setText(model.getDateString());

		controller.prepareMedia();
	}

	/**
	 * Switches to media mode, then fills the comment and preview from the media the model
	 * currently points to.
	 */
	public void showMedia() {
		Media target = model.getMedia();
		toggleMode(true);
		textViewMediaComment.setText(target.comment);
		imageViewMediaPreview.setImageBitmap(target.getPreview(this));
	}

	/**
	 * Determine if we are in text mode or media mode
	 * 
	 * @return true: Text mode <br>
	 *         false: media mode
	 */
	public boolean isTextMode() {
		// Relies on toggleMode always keeping the scroll container's visibility opposite to the
		// media panel's.
		return (scrollViewContentContainer.getVisibility() == View.VISIBLE);
	}

	public void showDeleteDialog() {
		// The dialog is built once and reused. Only the positive button has a listener, and it
		// deletes only when the click came from this dialog.
		if (dialogDelete == null) {
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// here we delete the entry
					if (dialogDelete.equals(dialog)) {
						controller.deleteEntry();
					}
				}
			};
			dialogDelete = new AlertDialog.Builder(this)
					.setTitle(R.string.viewView_dialog_title_delete)
					.setMessage(R.string.viewView_dialog_message_delete)
					.setPositiveButton(R.string.global_button_delete, dialogListener)
					.setNegativeButton(R.string.global_button_cancel, null).create();
		}
		dialogDelete.show();
	}

	public void showExtraInfoDialog() {
		// The layout and dialog are built on first use; the address text is refreshed from the
		// model on every call.
		if (dialogExtra == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.view_view_extra, null);
			textViewAddress = (TextView) view.findViewById(R.id.viewView_textView_address);
			textviewWeather = (TextView) view.findViewById(R.id.viewView_textView_weather);
			dialogExtra = new AlertDialog.Builder(this).setTitle(R.string.viewView_dialog_title_extraInfo).setView(view)
					.setPositiveButton(R.string.global_button_ok, null).create();
		}
		textViewAddress.setText(model.getAddressDetail());
		dialogExtra.show();
	}

	/**
	 * To hide/show the layout in order to switch between two mode
	 * 
	 * @param showMedia
	 *            true: media mode<br>
	 *            false: text mode
	 */
	public void toggleMode(boolean showMedia) {
		// The two containers are swapped so exactly one is visible; isTextMode depends on this.
		if (showMedia) {
			linearLayoutMediaPanel.setVisibility(View.VISIBLE);
			scrollViewContentContainer.setVisibility(View.GONE);
		} else {
			linearLayoutMediaPanel.setVisibility(View.GONE);
			scrollViewContentContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses the single custom toast built in initializeWidgets.
	 */
	public void showToastMessage(int icon, String message, int lastTime) {
		PR.Methods.showToastMessage(toastShower, icon, message, lastTime);
	}

	public void setTextSize(float size) {
		linedTextViewContent.setTextSize(size);
	}

	/**
	 * The list is created on first use, and each call appends even if the id is already present.
	 */
	public void appendUpdateList(Integer id) {
		if (updateList == null) {
			updateList = new ArrayList<Integer>();
		}
		updateList.add(id);
	}

	public void appendDeleteList(Integer id) {
		if (deleteList == null) {
			deleteList = new ArrayList<Integer>();
		}
		deleteList.add(id);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden gallery takes no layout space.
	 */
	public void toggleGalleryState(boolean isVisible) {
		if (isVisible) {
			galleryMedia.setVisibility(View.VISIBLE);
		} else {
			galleryMedia.setVisibility(View.GONE);
		}
	}
}
