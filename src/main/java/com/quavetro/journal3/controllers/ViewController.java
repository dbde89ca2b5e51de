/*
 * Adapts an entry's media list to a thumbnail gallery and handles the input of the entry viewing
 * screen, turning clicks, menu items, swipes and keys into calls on the ViewModel followed by
 * redraw calls on the ViewView. Choosing a thumbnail stores its position in the model before
 * showMedia runs, so the view reads the new choice. Paging to another entry only redraws when the
 * model reports that the move succeeded. Returning from the editor reloads the entry, and
 * prepareMedia shows the gallery, or turns it off, depending on whether the entry has media.
 */
package com.quavetro.journal3.controllers;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavetro.journal3.EditView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.ViewView;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.entities.Media;
import com.quavetro.journal3.models.ViewModel;

public class ViewController extends BaseAdapter implements View.OnTouchListener,
		AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener
{

	/**
	 * Sent with the editor launch in onOptionsItemSelected and matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_UPDATE_ENTRY = 0;

	/**
	 * The fields are static, so every instance shares one swipe state. A value of -1 in startX
	 * means no swipe is armed: it is set by ACTION_UP and after a swipe fires, and only
	 * ACTION_DOWN arms it again.
	 */
	static int startX = 0, deltaX = 0;

	ViewView view = null;
	ViewModel model = null;
	/**
	 * Built once from the model's thumbnail Rect, with right used as the width and bottom as the
	 * height, and reused for every new gallery cell.
	 */
	Gallery.LayoutParams layoutParamsGrid = null;

	public ViewController(ViewView view, ViewModel model)
	{
		super();
		this.view = view;
		this.model = model;

		Rect thumbnailSize = model.getThumbnailSize();
		layoutParamsGrid = new Gallery.LayoutParams(thumbnailSize.right,
				thumbnailSize.bottom);
	}

	public void deleteEntry()
	{
		model.deleteEntry();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
		// The position must reach the model first, because showMedia displays whatever the model
		// now holds as chosen.
		model.setMediaChoose(position);
		this.view.showMedia();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Tapping a thumbnail in text mode first switches the screen with toggleMode(true), then
		// shows the tapped media.
		if (this.view.isTextMode())
		{
			this.view.toggleMode(true);
		}
		model.setMediaChoose(position);
		this.view.showMedia();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.viewView_imageView_preview:
				Media target = model.getMedia();
				// With no media chosen, the preview click does nothing.
				if (target != null)
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					String type;
					// media type: 1 is audio, 2 is video, others are images
					switch (target.type)
					{
						case 1:
							type = "audio/*";
							break;
						case 2:
							type = "video/*";
							break;
						default:
							type = "image/*";
							break;
					}
					i.setDataAndType(
							Uri.parse("file://"
									+ PR.Methods.getSDcardPath()
									+ target.path), type);
					view.startActivity(i);
				}
				break;

			default:
				break;
		}

	}

	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case R.id.viewView_menu_edit:
				// The view records the entry id before the editor opens, and the same id travels
				// as the "entryId" extra.
				view.appendUpdateList(model.getEntryToDisplay().id);
				Intent i = new Intent(view, EditView.class);
				i.setAction("com.quavetro.journal.action.UPDATE_JOURNAL");
				i.putExtra("entryId",
						model.getEntryToDisplay().id);
				view.startActivityForResult(i,
						REQUEST_CODE_UPDATE_ENTRY);
				break;
			case R.id.viewView_menu_delete:
				view.showDeleteDialog();
				break;
			case R.id.viewView_menu_previous:
				// A false return means there is no earlier entry, so a stop toast appears and the
				// display is left unchanged.
				if (model.preparePreviousEntry())
				{
					view.displayEntry();
					view.showToastMessage(
							R.drawable.global_toast_info,
							view.getString(R.string.viewView_toast_message_swipeHint),
							Toast.LENGTH_SHORT);
				}
				else
					view.showToastMessage(R.drawable.global_toast_stop,
							view.getString(R.string.viewView_toast_message_noPreviousEntry),
							Toast.LENGTH_SHORT);
				break;
			case R.id.viewView_menu_next:
				if (model.prepareNextEntry())
				{
					view.displayEntry();
					view.showToastMessage(
							R.drawable.global_toast_info,
							view.getString(R.string.viewView_toast_message_swipeHint),
							Toast.LENGTH_SHORT);
				}
				else
					view.showToastMessage(R.drawable.global_toast_stop,
							view.getString(R.string.viewView_toast_message_noNextEntry),
							Toast.LENGTH_SHORT);
				break;
			case R.id.viewView_menu_extra:
				view.showExtraInfoDialog();
				break;
			default:
				break;
		}

		// The method reports every item as handled, including ids it does not recognise.
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		// no matter what is the resultCode
		{
			case REQUEST_CODE_UPDATE_ENTRY:
				// This runs whatever resultCode is, so a cancelled edit also reloads and redraws
				// the entry.
				model.prepareEntry();
				view.displayEntry();
				break;
		}
	}

	@Override
	public int getCount()
	{
		return model.getMediaCount();
	}

	@Override
	public Object getItem(int position)
	{
		return model.getMedia(position);
	}

	@Override
	public long getItemId(int position)
	{
		return model.getMedia(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView result;

		if (convertView == null)
		{
			result = new ImageView(view);
			result.setLayoutParams(layoutParamsGrid);
			result.setScaleType(ImageView.ScaleType.FIT_CENTER);
			result.setBackgroundResource(R.drawable.global_gallery_selector);
		}
		else
		{
			result = (ImageView) convertView;
		}

		// The bitmap is set on every call, because a recycled view may still show another
		// position's thumbnail.
		result.setImageBitmap(model.getThumbnail(position));

		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				startX = (int) event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// After a swipe has fired, further moves are ignored until the next ACTION_DOWN,
				// so one drag moves at most one entry.
				if (startX >= 0)
				{
					deltaX = (int) event.getX() - startX;
					// A drag of more than 30 px left goes to the next entry, and more than 30 px
					// right goes back. For example, a start of 200 and a current x of 165 give
					// -35, which means next.
					if (deltaX < -30)
					{
						if (model.prepareNextEntry())
							view.displayEntry();
						else
							view.showToastMessage(R.drawable.global_toast_stop,
									view.getString(R.string.viewView_toast_message_noNextEntry),
									Toast.LENGTH_SHORT);
						startX = -1;
					}
					else if (deltaX > 30)
					{
						if (model.preparePreviousEntry())
							view.displayEntry();
						else
							view.showToastMessage(R.drawable.global_toast_stop,
									view.getString(R.string.viewView_toast_message_noPreviousEntry),
									Toast.LENGTH_SHORT);
						startX = -1;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				startX = -1;
				break;
		}

		// Every touch event is consumed, so the touched view gets no other touch handling.
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Each volume key first returns to text mode if needed. VOLUME_UP passes false to
				// zoomText and VOLUME_DOWN passes true.
				if (!view.isTextMode())
				{
					view.toggleMode(false);
				}
				model.zoomText(false);
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (!view.isTextMode())
				{
					view.toggleMode(false);
				}
				model.zoomText(true);
				result = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				// In media mode, Back returns to text mode and is consumed. In text mode it
				// returns false, leaving the key to the caller's default handling.
				if (!view.isTextMode())
				{
					view.toggleMode(false);
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			default:
				result = false;
		}

		return result;
	}

	public void prepareMedia()
	{
		// The adapter is only refreshed when media exists. With none, the gallery is just turned
		// off.
		if (model.getMediaCount() > 0)
		{
			view.toggleGalleryState(true);
			notifyDataSetChanged();
		}
		else
		{
			view.toggleGalleryState(false);
		}

	}
}
