/*
 * Turns user input on the diary entry editing screen into calls on EditModel and EditView: header
 * buttons, tab radio buttons, hardware keys, option menu items, gallery selection and the audio
 * record and play toggles. Inserting media launches an outside activity with one of six request
 * codes, and onActivityResult maps each code back to a model call with the returned or
 * pre-generated file path. Two fields act as shared state: oldTabIndex, the tab on screen, and
 * oldSelection, the selected gallery position. Save, delete, playback and gallery calls pass them
 * so the model knows which media item is meant. The text watchers and the gallery adapter are
 * field objects handed out through getters.
 */
package com.quavetro.journal3.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quavetro.journal3.EditView;
import com.quavetro.journal3.FileBrowserView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.entities.Media;
import com.quavetro.journal3.models.EditModel;
import com.quavetro.journal3.models.FileBrowserModel;

import java.io.File;

/**
 * 일기 편집 화면의 컨트롤러
 * 
 */
public class EditController implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

	private EditView view = null;
	private EditModel model = null;

	/**
	 * Starts true and is flipped by both the search key and the panel menu item, each passing the
	 * new value to view.togglePanels so the flag and the panels stay in step.
	 */
	private boolean isToolPanelVisible = true;
	/**
	 * Relative path, without the SD card prefix, of the file a camera or camcorder launch was told
	 * to write. It is set just before the launch and read back in onActivityResult.
	 */
	private String liveMediaPath = null;
	/**
	 * Starts at -1 and is written only in onCheckedChanged after setTab. Between tab changes it
	 * holds the tab on screen, and at the top of the next onCheckedChanged it is still the tab
	 * being left.
	 */
	private int oldTabIndex = -1;
	/**
	 * Gallery position of the selected media item, with -1 meaning none. onItemSelected sets it
	 * and resetSelection clears it.
	 */
	private int oldSelection = -1;
	private boolean isRotationLocked = false;

	/**
	 * These six codes tell onActivityResult which launch a result belongs to, so each must differ
	 * from the others.
	 */
	private static final int REQUEST_INSERT_IMAGE = 1;
	private static final int REQUEST_INSERT_AUDIO = 2;
	private static final int REQUEST_INSERT_VIDEO = 3;
	private static final int REQUEST_INSERT_CAMERA = 4;
	private static final int REQUEST_INSERT_CAMCORDER = 5;
	private static final int REQUEST_INSERT_TEXT = 6;

	public EditController(EditView view, EditModel model) {
		this.view = view;
		this.model = model;
	}

	/**
	 * 버튼 클릭 이벤트 핸들러
	 */
	@Override
	public void onClick(View v) {
		// Ids not matched by any case are ignored.
		switch (v.getId()) {
		// Global
		case R.id.globalHeader_button_left:
			view.toggleEditDialog();
			break;
		case R.id.globalHeader_button_right:
			// Passing the current tab and selection lets the model store pending edits for the
			// selected media item along with the entry.
			model.save(oldTabIndex, oldSelection);
			break;
		// Dialog
		case R.id.editView_button_mood:
			view.showMoodDialog();
			break;
		case R.id.editView_button_category:
			view.showCategoryDialog();
			break;
		case R.id.editView_button_template:
			view.showTemplateDialog();
			break;
		case R.id.editView_button_style:
			view.showStyleDialog();
			break;
		// Audio
		case R.id.editViewAudioTab_imageButton_delete:
			view.showDeleteConfirmationDialog();
			break;
		// Image
		case R.id.editViewImageTab_imageButton_pick:
			// When limitMedia returns true nothing is launched and no message is shown here.
			if (!model.limitMedia()) {
				Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
				mIntent.setType("image/*");
				mIntent.putExtra("return-data", false);
				// Each launch that inserts media (image, video, camera, camcorder, audio pick) and
				// audio recording calls actionBeforeInsertMedia before starting.
				model.actionBeforeInsertMedia();
				view.startActivityForResult(Intent.createChooser(mIntent, ""),
						REQUEST_INSERT_IMAGE);
			}
			break;
		case R.id.editViewImageTab_imageButton_take:
			if (!model.limitMedia()) {
				// The name is the media folder path for the current time, then a random file name,
				// then ".jpg". It stays relative so onActivityResult can rebuild the same absolute
				// file by prefixing the SD card path again.
				liveMediaPath = new StringBuilder(String.valueOf(
						Media.generateMediaFolderPath(System.currentTimeMillis(),
								3, 2)))
						.append(PR.Methods.generateRandomFileName())
						.append(".jpg")
						.toString();
				Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT asks the capture app to write the photo straight to this absolute
				// file instead of returning it.
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath()))
								.append(liveMediaPath)
								.toString())));
				model.actionBeforeInsertMedia();
				view.startActivityForResult(Intent.createChooser(mIntent, ""),
						REQUEST_INSERT_CAMERA);
			}
			break;
		case R.id.editViewImageTab_imageButton_delete:
			view.showDeleteConfirmationDialog();
			break;
		// Video
		case R.id.editViewVideoTab_imageButton_pick:
			if (!model.limitMedia()) {
				Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
				mIntent.setType("video/*");
				mIntent.putExtra("return-data", false);
				model.actionBeforeInsertMedia();
				view.startActivityForResult(Intent.createChooser(mIntent, ""),
						REQUEST_INSERT_VIDEO);
			}
			break;
		case R.id.editViewVideoTab_imageButton_take:
			if (!model.limitMedia()) {
				// Same scheme as the photo capture above, with other arguments to
				// generateMediaFolderPath, a ".3gp" extension and the camcorder request code.
				liveMediaPath = new StringBuilder(String.valueOf(
						Media.generateMediaFolderPath(System.currentTimeMillis(),
								2, 2)))
						.append(PR.Methods.generateRandomFileName())
						.append(".3gp")
						.toString();
				Intent mIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath()))
								.append(liveMediaPath)
								.toString())));
				model.actionBeforeInsertMedia();
				view.startActivityForResult(Intent.createChooser(mIntent, ""),
						REQUEST_INSERT_CAMCORDER);
			}
			break;
		case R.id.editViewVideoTab_imageButton_delete:
			view.showDeleteConfirmationDialog();
			break;
		}
	}

	/**
	 * 탭 전환에 따른 화면 전환 및 데이터 교환
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Runs before oldTabIndex is overwritten below, so the save is made against the tab being
		// left and its selection.
		if (model.isMediaDirty())
			model.saveMedia(oldTabIndex, oldSelection);	//save media name once
		// Leaving the audio tab resets both the record and play toggles.
		if (oldTabIndex == EditView.TAB_INDEX_AUDIO) {
			view.setRecordButtonState(false);
			view.setPlayButtonState(false);
		}

		// media tabs need the SD card
		switch (checkedId) {
		case R.id.editView_radioButton_image:
		case R.id.editView_radioButton_audio:
		case R.id.editView_radioButton_video:
			// Any nonzero card state returns early after switching to the text tab. oldTabIndex
			// keeps its previous value and the media list is not refreshed.
			if (PR.Methods.getSDCardState() != 0) {
				view.showToastMessage(R.drawable.global_toast_stop,
						view.getString(R.string.global_toast_message_needsSDCard), Toast.LENGTH_LONG);
				view.switchToText();
				return;
			}
			break;
		}

		switch (checkedId) {
		// The text tab returns before refreshMediaList, so only media tabs and unknown ids reach
		// the refresh at the end.
		case R.id.editView_radioButton_text:
				view.setTab(EditView.TAB_INDEX_TEXT);
				oldTabIndex = EditView.TAB_INDEX_TEXT;
			return;
		case R.id.editView_radioButton_image:
			view.setTab(EditView.TAB_INDEX_IMAGE);
			oldTabIndex = EditView.TAB_INDEX_IMAGE;
			break;
		case R.id.editView_radioButton_audio:
				view.setTab(EditView.TAB_INDEX_AUDIO);
				oldTabIndex = EditView.TAB_INDEX_AUDIO;
			break;
		case R.id.editView_radioButton_video:
				view.setTab(EditView.TAB_INDEX_VIDEO);
				oldTabIndex = EditView.TAB_INDEX_VIDEO;
			break;
		default:
			break;
		}
		view.refreshMediaList();
	}

	/**
	 * 물리 버튼 클릭 처리
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the key; false leaves it unhandled.
		switch (keyCode) {
		// Back button
		case KeyEvent.KEYCODE_BACK:
			// Back first leaves a media tab if switchToText reports a switch. Only when no switch
			// happens and the entry is dirty does it ask before leaving. Otherwise it falls
			// through to false.
			if (view.switchToText()) {
				return true;
			} else if (model.isEntryDirty()) {
				view.showLeavingDialog();
				return true;
			}
			break;
		// Volume button
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys zoom text only on the text tab, up passing false and down passing true;
			// on other tabs they are not consumed.
			if (oldTabIndex == EditView.TAB_INDEX_TEXT) {
				model.zoomText(false);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (oldTabIndex == EditView.TAB_INDEX_TEXT) {
				model.zoomText(true);
				return true;
			}
			break;
		// Search button
		case KeyEvent.KEYCODE_SEARCH:
			isToolPanelVisible = !isToolPanelVisible;
			view.togglePanels(isToolPanelVisible);
			return true;
		}

		return false;
	}

	/**
	 * 메뉴 아이템 클릭 이벤트 핸들러
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the panel, rotation, undo and redo cases return true; every case ending in break
		// reaches the final return false.
		switch (item.getItemId()) {
		case R.id.editView_menu_panel:
			isToolPanelVisible = !isToolPanelVisible;
			view.togglePanels(isToolPanelVisible);
			return true;
		case R.id.editView_menu_rotation:
			isRotationLocked = !isRotationLocked;
			view.toggleRotationLock(isRotationLocked);
			return true;
		case R.id.editView_menu_undo:
			view.undo();
			return true;
		case R.id.editView_menu_redo:
			view.redo();
			return true;
		case R.id.editView_menu_insertText:
			// Opens the in-app file browser to pick a readable file, limited to names ending in
			// ".txt". The result arrives under REQUEST_INSERT_TEXT as a string extra.
			Intent mIntent = new Intent(view, FileBrowserView.class);
			mIntent.putExtra(FileBrowserModel.EXTRA_ACTION_TARGET_INT, FileBrowserModel.ACTION_PICK_FILE_READ);
			mIntent.putExtra(FileBrowserModel.EXTRA_TARGET_HIDE_UNKNOWN_BOOLEAN, false);
			mIntent.putExtra(
					FileBrowserModel.EXTRA_ACTION_TITLE_STRING,
					view.getString(R.string.fileBrowserView_text_pickText));
			mIntent.putExtra(FileBrowserModel.EXTRA_TARGET_TYPE_POSTSCRIPT_STRINGARRAY,
					new String[] { ".txt" });
			view.startActivityForResult(mIntent, REQUEST_INSERT_TEXT);
			break;
		case R.id.editView_menu_insertMusic:
			if (!model.limitMedia()) {
				Intent pIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pIntent.setType("audio/*");
				pIntent.putExtra("return-data", false);
				model.actionBeforeInsertMedia();
				view.startActivityForResult(
						Intent.createChooser(pIntent, ""),
						REQUEST_INSERT_AUDIO);
			}
			break;
		case R.id.editView_menu_setFont:
			view.showFontDialog();
			break;
		case R.id.editView_menu_setDate:
			view.showDateDialog();
			break;
		case R.id.editView_menu_zoomText:
			// Volume zoom works only on the text tab, so the editor switches there before showing
			// the hint.
			view.switchToText();		
			view.showToastMessage(R.drawable.global_toast_info,
					view.getString(R.string.editView_toast_message_zoomTextHint), Toast.LENGTH_SHORT);
			break;
		}
		return false;
	}

	public boolean isPanelsVisible() {

		return isToolPanelVisible;
	}

	public boolean isRotationLocked() {

		return isRotationLocked;
	}

	public TextWatcher getEntryTextWatcher() {

		return entryTextWatcher;
	}

	public TextWatcher getMediaTextWatcher() {

		return mediaTextWatcher;
	}

	/**
	 * 사진, 음성, 동영상등의 결과가 넘어왔을 때 미디어 데이터를 처리하도록 EditModel에 요청.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK, such as a cancel, is ignored, and liveMediaPath keeps
		// its last value.
		if (resultCode == Activity.RESULT_OK) {
			String mediaPath = null;
			switch (requestCode) {
			case REQUEST_INSERT_IMAGE:
				if (data != null) {
					// The picked content URI is resolved to a path through the content resolver.
					// Picked or returned items pass true to processMedia, and files written at
					// liveMediaPath pass false.
					mediaPath = Media.getSavingPathFromUri(data.getData(),
							3, view
									.getContentResolver());
					if (mediaPath != null) {
						model.processMedia(mediaPath, true, 3);
						break;
					}
				}
				// Reached when the intent is null or the URI could not be resolved to a path.
				view.showToastMessage(R.drawable.global_toast_stop, view
						.getString(R.string.editView_toast_message_mediaNotReturned), Toast.LENGTH_LONG);
				break;
			case REQUEST_INSERT_AUDIO:
				if (data != null) {
					mediaPath = Media.getSavingPathFromUri(data.getData(),
							1, view
									.getContentResolver());
					if (mediaPath != null) {
						model.processMedia(mediaPath, true, 1);
						break;
					}
				}
				view.showToastMessage(R.drawable.global_toast_stop, view
						.getString(R.string.editView_toast_message_mediaNotReturned), Toast.LENGTH_LONG);
				break;
			case REQUEST_INSERT_VIDEO:
				if (data != null) {
					mediaPath = Media.getSavingPathFromUri(data.getData(),
							2, view
									.getContentResolver());
					if (mediaPath != null) {
						model.processMedia(mediaPath, true, 2);
						break;
					}
				}
				view.showToastMessage(R.drawable.global_toast_stop, view
						.getString(R.string.editView_toast_message_mediaNotReturned), Toast.LENGTH_LONG);
				break;
			case REQUEST_INSERT_CAMERA:
				// The pre-generated file is used when no intent came back or the file exists at
				// the SD card path plus liveMediaPath. If the camera ignored EXTRA_OUTPUT and
				// returned a URI instead, the else branch resolves that URI.
				if (data == null
						|| (liveMediaPath != null
						&& new File(
								new StringBuilder(String.valueOf(PR.Methods.getSDcardPath()))
										.append(liveMediaPath)
										.toString())
								.exists()))
					model.processMedia(liveMediaPath, false,
							3);
				else {
					mediaPath = Media.getSavingPathFromUri(
							data.getData(), 3,
							view.getContentResolver());
					if (mediaPath != null) {
						model.processMedia(mediaPath, true,
								3);
						break;
					}
					view
							.showToastMessage(
									R.drawable.global_toast_stop,
									view
											.getString(R.string.editView_toast_message_mediaNotReturned),
									Toast.LENGTH_LONG);
				}
				break;
			case REQUEST_INSERT_CAMCORDER:
				// Unlike the camera case, the camcorder checks the expected file first whatever
				// the intent holds. It then falls back to the returned URI, and shows the toast
				// when neither yields a path.
				if (liveMediaPath != null
						&& new File(
								new StringBuilder(String.valueOf(PR.Methods.getSDcardPath()))
										.append(liveMediaPath)
										.toString())
								.exists())
					model.processMedia(liveMediaPath, false, 2);
				else {
					if (data != null) {
						mediaPath = Media.getSavingPathFromUri(data.getData(),
								2, view
										.getContentResolver());
						if (mediaPath != null)
							model
									.processMedia(mediaPath, true,
											2);
						else
							view
									.showToastMessage(
											R.drawable.global_toast_stop,
											view
													.getString(R.string.editView_toast_message_mediaNotReturned),
											Toast.LENGTH_LONG);
					} else
						view.showToastMessage(R.drawable.global_toast_stop,
								view
										.getString(R.string.editView_toast_message_mediaNotReturned),
								Toast.LENGTH_LONG);
				}
				break;
			case REQUEST_INSERT_TEXT:
				// A null intent or a missing result string is skipped silently.
				if(data != null
						&& data.getStringExtra(FileBrowserModel.EXTRA_RESULT_STRING) != null){
					model.processText(data.getStringExtra(FileBrowserModel.EXTRA_RESULT_STRING));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 일기를 저장하고 종료한다.
	 */
	public void saveChangeAndLeave() {

		model.save(oldTabIndex, oldSelection);
		view.finish();
	}

	/**
	 * 변경사항을 버리고 일기 편집을 종료한다.
	 */
	public void discardChangeAndLeave() {

		model.setIgnoreEntryTextChange();
		view.showToastMessage(R.drawable.global_toast_info, view
				.getString(R.string.editView_toast_message_changeDiscard), Toast.LENGTH_SHORT);
		view.finish();
	}

	public BaseAdapter getMediaGalleryAdapter() {

		return mediaGalleryAdapter;
	}

	/**
	 * 현재 선택된 미디어를 일기에서 삭제한다.
	 */
	public void deleteMedia() {

		// The selection is cleared after deleting, so later calls don't refer to the removed
		// position.
		model.deleteMedia(oldTabIndex, oldSelection);
		resetSelection();
	}

	/**
	 * 미디어 갤러리 리스너
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// oldSelection still holds the previous position during this call and is updated only
		// afterwards.
		model.galleryChangeSelected(oldTabIndex, position, oldSelection);	//to save old media name instantly
		oldSelection = position;
	}

	public void onNothingSelected(AdapterView<?> parent) {}

	public void resetSelection() {

		oldSelection = -1;
	}

	public void forcedSelected(int idealSelection) {

		model.forcedSelected(oldTabIndex, idealSelection);
	}

	/**
	 * 음성 녹음 버튼 리스너
	 */
	public CompoundButton.OnCheckedChangeListener getAudioRecorderListener() {

		return new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked starts recording and unchecked stops it. The
				// buttonView.setChecked(false) call when the limit is reached changes the state,
				// so this listener runs again with false and goes through the stop branch.
				if (isChecked) {
					// RECORD
					if (model.limitMedia()) {
						// limit
						buttonView.setChecked(false);
					} else {
						model.actionBeforeInsertMedia();
						view.prepareRecordAudio(false);
						// The recording path takes the extension of the 3GPP file AudioRecorder
						// writes, like the photo and video capture paths.
						String path = new StringBuilder(String.valueOf(Media
								.generateMediaFolderPath(System
										.currentTimeMillis(),
										1,
										2)))
								.append(PR.Methods.generateRandomFileName())
								.append(".3gp")
								.toString();
						// A failed start returns the record toggle to off.
						if (!model.startRecordAudio(path))
							view.setRecordButtonState(false);
					}
				} else {
					// STOP
					model.stopRecordAudio();
					view.prepareRecordAudio(true);
				}
			}
		};
	}

	/**
	 * 음성 재생 버튼 리스너 
	 */
	public CompoundButton.OnCheckedChangeListener getAudioPlayListener() {

		return new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					//PLAY
					view.preparePlayAudio(false);
					// Plays the media item at oldSelection, and if playAudio returns false the
					// play toggle goes back to off.
					if(!model.playAudio(oldSelection))
						view.setPlayButtonState(false);
				} else {
					//STOP
					model.stopAudio();
					view.preparePlayAudio(true);
				}
			}
		};
	}

	/**
	 * Forwards the before and on change callbacks of the entry text to the model; afterTextChanged
	 * is unused.
	 */
	private TextWatcher entryTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			model.onEntryTextContentChange(s, start, before, count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			model.beforeEntryTextContentChange(s, start, count, after);

		}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * 미디어 타이틀 및 메모 수정 리스너
	 */
	private TextWatcher mediaTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Only beforeTextChanged does work here. isEditingTemplate routes each edit to
			// templateTextChange or to mediaTextChange.
			if(model.isEditingTemplate())
				model.templateTextChange();
			else
				model.mediaTextChange();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * Count, items and ids are read live from the model for oldTabIndex at call time, so after a
	 * tab change the same adapter answers for the new tab.
	 */
	private BaseAdapter mediaGalleryAdapter = new BaseAdapter() {

		private Gallery.LayoutParams layoutParams = null;
		private Media targetMedia = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Layout params are built once, on the first getView, from the thumbnail Rect, with
			// right as width and bottom as height. For example Rect(0, 0, 96, 72) gives 96 by 72,
			// and that size is reused for every later view.
			if (layoutParams == null) {
				Rect size = model.getThumbnailSize();
				layoutParams = new Gallery.LayoutParams(size.right, size.bottom);
			}

			ImageView result;
			// A recycled convertView is reused as is; only new views get the layout, scale type
			// and selector background.
			if (convertView == null) {
				result = new ImageView(view);
				result.setLayoutParams(layoutParams);
				result.setScaleType(ImageView.ScaleType.FIT_CENTER);
				result.setBackgroundResource(R.drawable.global_gallery_selector);
			} else {
				result = (ImageView) convertView;
			}

			// targetMedia is overwritten on every call, so it only ever holds the item last drawn.
			targetMedia = model.getMedia(oldTabIndex, position);
			result.setImageBitmap(targetMedia.getThumbnail(view));

			return result;
		}

		@Override
		public long getItemId(int position) {
			// The row id is the media item's id field, not its position.
			return model.getMedia(oldTabIndex, position).id;
		}

		@Override
		public Object getItem(int position) {
			return model.getMedia(oldTabIndex, position);
		}

		@Override
		public int getCount() {
			return model.getMediaCount(oldTabIndex);
		}
	};
}
