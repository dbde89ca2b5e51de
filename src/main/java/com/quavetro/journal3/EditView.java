package com.quavetro.journal3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quavetro.journal3.controllers.EditController;
import com.quavetro.journal3.data.EntryCategoryAdapter;
import com.quavetro.journal3.data.FontSampleAdapter;
import com.quavetro.journal3.data.MoodAdapter;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.StyleAdapter;
import com.quavetro.journal3.data.TextAdapter;
import com.quavetro.journal3.entities.EntryTemplate;
import com.quavetro.journal3.entities.LinedEditText;
import com.quavetro.journal3.entities.UndoNode;
import com.quavetro.journal3.external.AlertDialog;
import com.quavetro.journal3.models.EditModel;
import com.quavetro.journal3.parents.ViewBaseTab;

import java.util.Calendar;

public final class EditView extends ViewBaseTab
{

	/**
	 * static tab label text, corresponds to radiobuttons in groups
	 */
	public final static int TAB_INDEX_TEXT = 0;
	public final static int TAB_INDEX_AUDIO = 1;
	public final static int TAB_INDEX_VIDEO = 2;
	public final static int TAB_INDEX_IMAGE = 3;

	private TabHost m_tabHost;

	/**
	 * reference to RelativeLayout header for show/hide
	 */
	private RelativeLayout relativeLayoutHeader = null;
	/**
	 * reference to header save button
	 */
	private Button buttonSave = null;
	/**
	 * reference to header title text view
	 */
	private TextView textViewTitle = null;
	
	/**
	 * reference to radiogroup buttons, used for showHidePanels and setTab
	 */
	private RadioGroup radioGroupButtons = null;
	private RadioButton radioButtonImage = null;
	private RadioButton radioButtonVideo = null;
	private RadioButton radioButtonAudio = null;

	/**
	 * controller of edit view
	 */
	private EditController controller = null;
	/**
	 * model of edit view
	 */
	private EditModel model = null;

	
	/**
	 * reference to main share tab content view: main content text
	 */
	private LinedEditText linedEditTextContent = null;
	/**
	 * reference to share tab content view: media comment
	 */
	private EditText editTextMediaComment = null;
    private ImageButton imageButtonDeleteAudio = null;
    private ImageButton imageButtonDeleteImage = null;
    private ImageButton imageButtonDeleteVideo = null;
    private ImageButton imageButtonTakeImage = null;
    private ImageButton imageButtonTakeVideo = null;
	/**
	 * reference to share tab content view: msg shower
	 */
	private Toast toastShower = null;
    private CheckBox checkBoxRecord = null;
    private CheckBox checkBoxPlay = null;
	/**
	 * reference to share tab content view: template name
	 */
	private EditText editTextTemplateName = null;
	/**
	 * reference to share tab content view: progress bar  and layout
	 */
	private ProgressBar progressBarProcessingMedia = null;
    private Gallery galleryMedia = null;
    private int intIdealGalleryPosition = 0;

	/**
	 * reference to edit tab content view: mood button
	 */
	private Button buttonMood = null;
	/**
	 * reference to edit tab content view: template button
	 */
	private Button buttonTemplate = null;

	/**
	 * reference to EditView edit dialog
	 */
	private AlertDialog dialogEdit = null;
	/**
	 * reference to EditView set style dialog
	 */
	private AlertDialog dialogStyle = null;
	/**
	 * reference to EditView moods dialog
	 */
	private AlertDialog dialogMood = null;
	/**
	 * reference to EditView categories dialog
	 */
	private AlertDialog dialogCategory = null;
	/**
	 * reference to EditView template dialog
	 */
	private AlertDialog dialogTemplate = null;
	/**
	 * reference to EditView font set dialog
	 */
	private AlertDialog dialogFont = null;
	/**
	 * reference to EditView set date dialog
	 */
	private AlertDialog dialogDate = null;
	/**
	 * reference to EditView leaving dialog
	 */
	private AlertDialog dialogLeaving = null;
	/**
	 * reference to EditView delete media dialog
	 */
	private AlertDialog dialogDeleteMedia = null;
	/**
	 * reference to share tab setting view: procressing dialog
	 */
	private AlertDialog dialogProcessingMedia = null;
	/**
	 * reference to style set dialog spinners
	 */
	private Spinner spinnerStyle = null;
	private Spinner spinnerStyleCategory = null;
	/**
	 * reference to template dialog spinners
	 */
	private Spinner spinnerTemplate = null;
	/**
	 * reference to category set dialog spinner
	 */
	private Spinner spinnerCategory = null;
	/**
	 * reference to mood set dialog spinner
	 */
	private Spinner spinnerMoods = null;
	/**
	 * reference to fonts set dialog spinner
	 */
	private Spinner spinnerFonts = null;
	/**
	 * reference to set date dialog editviews
	 */
	private TimePicker timePicker = null;
	private DatePicker datePicker = null;
	private Calendar calendarDate = null;
	
	/**
	 * manage edit model and controller
	 */
	@Override
	public void initializeMVC()
	{
		model = new EditModel(this);
		controller = new EditController(this, model);
	}

	@Override
	public void finalizeMVC()
	{
		model.finalizeModel();
	}
	
	/**
	 * keep the gallery position and update input types of the edittexts
	 * before calling the superclass method
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Read the gallery position again before the layout changes, so refreshMediaList can
		// restore the selection afterwards.
		intIdealGalleryPosition = model.getIdealGalleryPosition();
		// hint for more editing space in landscape while panels are visible
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& radioGroupButtons.getVisibility() == View.VISIBLE)
			showToastMessage(
					R.drawable.global_toast_info,
					getString(R.string.editView_toast_message_maxEditSpaceHint),
					Toast.LENGTH_SHORT);
		// Input types come from user settings. They are reapplied here before the superclass
		// handles the change.
		setInputType();
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * save pending changes automatically when the view is paused
     */
    @Override
    protected void onPause()
    {
    	// Pausing saves only when the save button is enabled, meaning changes are pending, and
    	// when entry text changes are not being ignored. performClick sends the save through the
    	// controller's own click handler.
    	if (!model.getIgnoreEntryTextChange() && buttonSave.isEnabled())
    		buttonSave.performClick();
    	super.onPause();
    }

    @Override
	public void initializeWidgets()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_view_tab);
		
		// tab configure
		m_tabHost = getTabHost();
		// Tabs are tagged with the numeric TAB_INDEX value as a string. createTabContent and
		// refreshMediaList parse the tag back with Integer.parseInt, so a tag must always be one
		// of these numbers. Adding the tabs in the order text, image, audio, video does not change
		// the tags.
		m_tabHost.addTab(m_tabHost.newTabSpec(String.valueOf(TAB_INDEX_TEXT))
				.setIndicator(getString(R.string.editView_tab_label_text))
				.setContent(this));
		m_tabHost.addTab(m_tabHost.newTabSpec(String.valueOf(TAB_INDEX_IMAGE))
				.setIndicator(getString(R.string.editView_tab_label_image))
				.setContent(this));
		m_tabHost.addTab(m_tabHost.newTabSpec(String.valueOf(TAB_INDEX_AUDIO))
				.setIndicator(getString(R.string.editView_tab_label_audio))
				.setContent(this));
		m_tabHost.addTab(m_tabHost.newTabSpec(String.valueOf(TAB_INDEX_VIDEO))
				.setIndicator(getString(R.string.editView_tab_label_video))
				.setContent(this));
		
		// call initializer functions
		initializeHeader();

        // retrieve two view at top, parents must provide this
        editTextMediaComment = (EditText) findViewById(R.id.editView_editText_mediaComment);
        // The comment and the template name share one media text watcher.
        editTextMediaComment.addTextChangedListener(controller.getMediaTextWatcher());
        editTextTemplateName = (EditText) findViewById(R.id.editView_editText_templateName);
        editTextTemplateName.addTextChangedListener(controller.getMediaTextWatcher());
        
        galleryMedia = (Gallery) findViewById(R.id.editView_gallery_media);
        galleryMedia.setAdapter(controller.getMediaGalleryAdapter());
        galleryMedia.setOnItemSelectedListener(controller);
        
        radioButtonAudio = (RadioButton) findViewById(R.id.editView_radioButton_audio);
        radioButtonImage = (RadioButton) findViewById(R.id.editView_radioButton_image);
        radioButtonVideo = (RadioButton) findViewById(R.id.editView_radioButton_video);

        radioGroupButtons = (RadioGroup) findViewById(R.id.editView_radioGroup_buttons);
        radioGroupButtons.setOnCheckedChangeListener(controller);

        toastShower = new Toast(this);
		toastShower.setView(
				((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.toast_message_view, null));

        // Read before initializeEditDialog and startView, so the first refreshMediaList can use
        // it.
        intIdealGalleryPosition = model.getIdealGalleryPosition();

		initializeEditDialog();

		// configure view attributes
        setInputType();
	}

    /**
     * make keyDown call default method only when the controller doesn't consume it
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// The controller sees the key first. The default handling, such as finishing on back, runs
    	// only when the controller returns false.
    	return (controller.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		controller.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * fill the view from the model and open the tab requested for fast creation
	 */
	@Override
	public void startView()
	{
        // The model must be initialized before fillEntry reads text, style and font from it.
        model.initializeModel();

		fillEntry(true);
		// a reopened entry opens on the text tab, which does not refresh the media list
		checkMediaCount();
		
		if (model.isEditingTemplate())
			setupForTemplate();
		
		// header setup
		model.resetState();
		// Filling the text triggers the entry watcher, so the state is reset and save is disabled
		// afterwards. Otherwise a freshly opened entry would appear dirty.
		setSaveButtonState(false);

		// configure view attributes
		radioGroupButtons.check(R.id.editView_radioButton_text);

        // force show the tab according the intent
		switch(model.getFastCreateType())
		{
		// Fast create codes match the media count types used elsewhere: 1 audio, 2 video, 3 image.
		// Clicking the take or record control starts capture right away. The tab content must
		// already exist here, or the button fields are still null.
		case EditModel.ENTRY_TYPE_VOICE:
			radioGroupButtons.check(R.id.editView_radioButton_audio);
            checkBoxRecord.performClick();
			break;
		case EditModel.ENTRY_TYPE_VIDEO:
			radioGroupButtons.check(R.id.editView_radioButton_video);
            imageButtonTakeVideo.performClick();
			break;
		case EditModel.ENTRY_TYPE_IMAGE:
			radioGroupButtons.check(R.id.editView_radioButton_image);
            imageButtonTakeImage.performClick();
			break;
		default:
			break;
		}
	}

	/**
	 * set up options menu layout
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.edit_view_menu, menu);
		return true;
	}
	
	/**
	 * menu selected event caller
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return (controller.onOptionsItemSelected(item) 
				|| super.onOptionsItemSelected(item));
	}

	/**
	 * run before menu will be invoked, true for set item states according system
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.editView_menu_redo).setEnabled(model.hasRedo());
		menu.findItem(R.id.editView_menu_undo).setEnabled(model.hasUndo());
		
		// panel menu
		if (controller.isPanelsVisible())
			menu.findItem(R.id.editView_menu_panel).setTitle(R.string.editView_menu_hidePanels);
		else
			menu.findItem(R.id.editView_menu_panel).setTitle(R.string.editView_menu_showPanels);
		
		// rotation menu
		if (controller.isRotationLocked())
			menu.findItem(R.id.editView_menu_rotation).setTitle(R.string.editView_menu_freeRotation);
		else
			menu.findItem(R.id.editView_menu_rotation).setTitle(R.string.editView_menu_lockRotation);
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * change the state of record checkbox
	 */
	public void setRecordButtonState(boolean ifChecked)
	{
		checkBoxRecord.setChecked(ifChecked);
	}

	/**
	 * change the state of play checkbox
	 */
	public void setPlayButtonState(boolean ifChecked)
	{
		checkBoxPlay.setChecked(ifChecked);
	}

	/**
	 * take some steps to prepare for editing template
	 */
	public void setupForTemplate()
	{
		// remove the media tab buttons
		radioGroupButtons.removeViews(1, 3);
		// disable the template and mood buttons
		buttonTemplate.setEnabled(false);
		buttonMood.setEnabled(false);
		// retrieve name of template
		EntryTemplate template = model.getTemplate();
		editTextTemplateName.setText(template.name);
		editTextTemplateName.setVisibility(View.VISIBLE);
	}

	/**
	 * apply the last undo step to the entry text
	 */
	public void undo()
	{
		UndoNode action = model.getUndo();
		// A null node means there is nothing to undo, and the text is left as it is. The save
		// button is still refreshed from the dirty state either way.
		if (action != null)
			linedEditTextContent
				.getText()
				.replace(action.start, 
					action.newEnd, 
					action.oldString);
		setSaveButtonState(model.isEntryDirty());
	}
	
	/**
	 * apply the last redo step to the entry text
	 */
	public void redo()
	{
		UndoNode action = model.getRedo();
		if (action != null)
			linedEditTextContent
				.getText()
				.replace(action.start, 
					action.oldEnd, 
					action.newString);
		setSaveButtonState(model.isEntryDirty());
	}

	/**
	 * initialize header and set listeners
	 */
	private void initializeHeader()
	{
        relativeLayoutHeader = (RelativeLayout) findViewById(R.id.globalHeader);

		Button button = (Button) findViewById(R.id.globalHeader_button_left);
		button.setText(R.string.editView_button_edit);
		button.setOnClickListener(controller);
		button.setVisibility(View.VISIBLE);

		buttonSave = (Button) findViewById(R.id.globalHeader_button_right);
		buttonSave.setText(R.string.global_header_save);
		buttonSave.setOnClickListener(controller);
		buttonSave.setVisibility(View.VISIBLE);
	    
	    textViewTitle = (TextView) findViewById(R.id.globalHeader_textView_title);
	}

	/**
	 * create the content view of a tab on request of the tab host and
	 * update the view references of that tab
	 */
	@Override
	public View createTabContent(String tag)
	{
        // use factory for inflate margin buttons
        LayoutInflater factory = LayoutInflater.from(this);
		View result = null;
		// The tag must parse as an integer. Any tag outside the four constants returns null.
		switch (Integer.parseInt(tag))
		{
		case TAB_INDEX_TEXT:
			result = setupContentView();
			break;
		case TAB_INDEX_AUDIO:
			result = factory.inflate(R.layout.edit_view_audio_tab, null);
            imageButtonDeleteAudio = (ImageButton) result.findViewById(R.id.editViewAudioTab_imageButton_delete);
            imageButtonDeleteAudio.setOnClickListener(controller);
            checkBoxRecord = (CheckBox) result.findViewById(R.id.editViewAudioTab_checkBox_take);
			checkBoxRecord.setOnCheckedChangeListener(controller.getAudioRecorderListener());
            checkBoxPlay = (CheckBox) result.findViewById(R.id.editViewAudioTab_checkBox_play);
			checkBoxPlay.setOnCheckedChangeListener(controller.getAudioPlayListener());
			break;
		case TAB_INDEX_VIDEO:
			result = factory.inflate(R.layout.edit_view_video_tab, null);
            imageButtonDeleteVideo = (ImageButton) result.findViewById(R.id.editViewVideoTab_imageButton_delete);
            imageButtonDeleteVideo.setOnClickListener(controller);
            imageButtonTakeVideo = (ImageButton) result.findViewById(R.id.editViewVideoTab_imageButton_take);
            imageButtonTakeVideo.setOnClickListener(controller);
            result.findViewById(R.id.editViewVideoTab_imageButton_pick)
            	.setOnClickListener(controller);
			break;
		case TAB_INDEX_IMAGE:
			result = factory.inflate(R.layout.edit_view_image_tab, null);
            imageButtonDeleteImage = (ImageButton) result.findViewById(R.id.editViewImageTab_imageButton_delete);
            imageButtonDeleteImage.setOnClickListener(controller);
            imageButtonTakeImage = (ImageButton) result.findViewById(R.id.editViewImageTab_imageButton_take);
            imageButtonTakeImage.setOnClickListener(controller);
            result.findViewById(R.id.editViewImageTab_imageButton_pick)
            	.setOnClickListener(controller);
			break;
		}
		
		return result;
	}

	/**
	 * controller call this and after it is done, set back
	 */
	public void prepareRecordAudio(boolean isFinished)
	{
        // Media type 1 is audio. While recording, isFinished is false, so the comment, delete and
        // play controls are disabled. Afterwards they are enabled only if at least one audio item
        // exists.
        editTextMediaComment.setEnabled((isFinished && model.getMediaCount(1) > 0));
        imageButtonDeleteAudio.setEnabled((isFinished && model.getMediaCount(1) > 0));
        checkBoxPlay.setEnabled((isFinished && model.getMediaCount(1) > 0));
	}

	/**
	 * controller call this when starting play, and set back after it stopped
	 */
	public void preparePlayAudio(boolean isFinished)
	{
        imageButtonDeleteAudio.setEnabled((isFinished && model.getMediaCount(1) > 0));
        // Recording stays blocked while playback runs.
        checkBoxRecord.setEnabled(isFinished);
	}
	
	public void togglePanels(boolean isVisible)
	{
		if (isVisible)
		{
			radioGroupButtons.setVisibility(View.VISIBLE);
			relativeLayoutHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			radioGroupButtons.setVisibility(View.GONE);
			relativeLayoutHeader.setVisibility(View.GONE);
		}
	}
	
	public void toggleRotationLock(boolean isLocked)
	{
		if (isLocked)
			setRequestedOrientation(PR.Methods.getOrientation(this));
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public void setTextSize(int size)
	{
		linedEditTextContent.setTextSize(size);
	}
	
	public void setTab(int index)
	{
		m_tabHost.setCurrentTabByTag(String.valueOf(index));
		// Stays 0 only if the index is not one of the four tab constants.
		int textRsc = 0;
		switch(index)
		{
		case TAB_INDEX_TEXT:
			textRsc = R.string.title_editView_entryText;
			editTextMediaComment.setVisibility(View.GONE);
	        galleryMedia.setVisibility(View.GONE);
			break;
		case TAB_INDEX_AUDIO:
			textRsc = R.string.title_editView_entryAudio;
			editTextMediaComment.setVisibility(View.VISIBLE);
	        galleryMedia.setVisibility(View.VISIBLE);
			break;
		case TAB_INDEX_VIDEO:
			textRsc = R.string.title_editView_entryVideo;
			editTextMediaComment.setVisibility(View.VISIBLE);
	        galleryMedia.setVisibility(View.VISIBLE);
			break;
		case TAB_INDEX_IMAGE:
			textRsc = R.string.title_editView_entryImage;
			editTextMediaComment.setVisibility(View.VISIBLE);
	        galleryMedia.setVisibility(View.VISIBLE);
			break;
		}
		textViewTitle.setText(textRsc);
	}

	/**
	 * set up content view for text entry including adapter(which using view for
	 * adding lines), edittext and their relations
	 */
	private View setupContentView()
	{
		// linedEditText is self-contained, using drawLine function
		linedEditTextContent = new LinedEditText(this);				
		linedEditTextContent.setGravity(Gravity.TOP | Gravity.LEFT);
        linedEditTextContent.setLayoutParams(new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.FILL_PARENT));
    	setInputType();
    	linedEditTextContent.addTextChangedListener(controller.getEntryTextWatcher());

    	ScrollView scrollView = new ScrollView(this);
    	scrollView.addView(linedEditTextContent);
    	scrollView.setFillViewport(true);
		
		return scrollView;
	}
	
	/**
	 * update input flag according user settings
	 */
	private void setInputType()
	{
        int titleType = PR.Methods.getTextHelperFlag(true, this);
        int contentType = PR.Methods.getTextHelperFlag(false, this);
    	// Each widget is created at a different time, in tab content or during init, so any of
    	// them can still be null when this runs.
    	if (linedEditTextContent != null)
        	linedEditTextContent.setInputType(contentType);
    	if (editTextMediaComment != null)
    		editTextMediaComment.setInputType(contentType);
    	if (editTextTemplateName != null)
    		editTextTemplateName.setInputType(titleType);
	}

	/**
	 * change state of save button
	 */
	public void setSaveButtonState(boolean isEnabled)
	{
		buttonSave.setEnabled(isEnabled);
	}
	
	public String getEntryText()
	{
		return linedEditTextContent.getText().toString();
	}
	
	public String getMediaComment()
	{
		return editTextMediaComment.getText().toString();
	}
	
	public String getTemplateName()
	{
		return editTextTemplateName.getText().toString();
	}
	
	public void setMediaComment(CharSequence text)
	{
		editTextMediaComment.setText(text);
	}
	
	public void showToastMessage(int icon, String message, int lastTime)
	{
		PR.Methods.showToastMessage(toastShower, icon, message, lastTime);
	}
	
	public void fillEntry(boolean fillContent)
	{
		if (fillContent)
			linedEditTextContent.setText(model.getEntryTextContent());
		linedEditTextContent.setEntryStyle(model.getEntryStyle());
		linedEditTextContent.setTypeface(PR.Methods.getTypefaceByName(model.getFont(), null, this));
	}

	/**
	 * fill reset media list, and select one of when there is
	 */
	public void refreshMediaList()
	{
		// the new setText will cause an onTextChangedEvent, ignore it
		model.setIgnoreMediaTextChange(true);
		editTextMediaComment.setText("");
		model.setIgnoreMediaTextChange(false);
		
		// reset gallery
		controller.getMediaGalleryAdapter().notifyDataSetChanged();
		// count use it
		int itemCount = galleryMedia.getCount();
		// With no items, nothing is selected, and the comment and delete controls are disabled
		// below.
		if (itemCount > 0)
		{
			// if user has set an position, go to it
			galleryMedia.setSelection(-1);
			// The stored position is clamped to the last item. For example, with 3 items and a
			// stored position of 5, index 2 is selected. With 3 items and a stored position of 1,
			// index 1 is kept.
			int idealSelection = 
					(intIdealGalleryPosition < itemCount) ?
						intIdealGalleryPosition : itemCount - 1; 
			galleryMedia.setSelection(idealSelection);
			
			controller.forcedSelected(idealSelection);
		}
		
		editTextMediaComment.setEnabled(itemCount > 0);

        // update buttons of current tab
		switch (Integer.parseInt(m_tabHost.getCurrentTabTag()))
		{
		case TAB_INDEX_IMAGE:
            imageButtonDeleteImage.setEnabled(itemCount > 0);
			break;
		case TAB_INDEX_AUDIO:
            imageButtonDeleteAudio.setEnabled(itemCount > 0);
            checkBoxPlay.setEnabled(itemCount > 0);
            // Recording is always re-enabled here, even with no audio, so a first recording stays
            // possible.
            checkBoxRecord.setEnabled(true);
			break;
		case TAB_INDEX_VIDEO:
            imageButtonDeleteVideo.setEnabled(itemCount > 0);
			break;
		}
		checkMediaCount();
	}
	
	/**
	 * mark the tab labels of media types which have media attached
	 */
	public void checkMediaCount()
	{
		// star the radio group button for indicating there is content
		if (model.getMediaCount(1) > 0)
			radioButtonAudio.setText(getString(R.string.editView_tab_label_audio)
					+ "*");
		else
			radioButtonAudio.setText(getString(R.string.editView_tab_label_audio));
		
		if (model.getMediaCount(3) > 0)
			radioButtonImage.setText(getString(R.string.editView_tab_label_image)
					+ "*");
		else
			radioButtonImage.setText(getString(R.string.editView_tab_label_image));
		
		if (model.getMediaCount(2) > 0)
			radioButtonVideo.setText(getString(R.string.editView_tab_label_video)
					+ "*");
		else
			radioButtonVideo.setText(getString(R.string.editView_tab_label_video));
	}

	public void insertText(String text)
	{
		int startPosition = linedEditTextContent.getSelectionStart();
		int endPosition = linedEditTextContent.getSelectionEnd();
		// make sure in order
		if (startPosition > endPosition)
		{
			int temp = startPosition;
			startPosition = endPosition;
			endPosition = temp;
		}
		// compose the new string
		String originalContent = linedEditTextContent.getText().toString();
		// This replaces the whole text, not just the selection, so the entry text watcher sees one
		// change covering everything. The cursor is then put back at 0 rather than after the
		// inserted text.
		linedEditTextContent.setText(originalContent.substring(0, startPosition)
				.concat(text)
				.concat(originalContent.substring(endPosition)));
		// set cursor to first
		linedEditTextContent.setSelection(0);
		switchToText();
	}


	public void toggleEditDialog()
	{
		// The dialog is built in initializeWidgets, but it is rebuilt lazily if still null.
		// Building it also sets buttonMood and buttonTemplate.
		if (dialogEdit == null)
			initializeEditDialog();
		if (dialogEdit.isShowing())
			dialogEdit.dismiss();
		else
			dialogEdit.show();		
	}

	public boolean switchToText()
	{
		// Returns true only if the tab actually had to change.
		if (radioGroupButtons.getCheckedRadioButtonId() == R.id.editView_radioButton_text)
			return false;
		else
		{
			radioGroupButtons.check(R.id.editView_radioButton_text);
			return true;
		}
	}

	public void showDeleteConfirmationDialog()
	{
		if (dialogDeleteMedia == null)
		{
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						controller.deleteMedia();
						break;
					}
				}
			};
			// Only the positive button deletes. Cancel passes a null listener and just closes the
			// dialog.
			dialogDeleteMedia = new AlertDialog.Builder(EditView.this)
				.setTitle(R.string.editView_dialog_title_deleteMedia)
				.setMessage(R.string.editView_dialog_message_deleteMedia)
				.setPositiveButton(R.string.global_button_delete,
						onClickListener, 1)
				.setNegativeButton(R.string.global_button_cancel, null)
				.create();
		}
		dialogDeleteMedia.show();
	}

	public void showLeavingDialog()
	{
		if (dialogLeaving == null)
		{
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Positive saves and neutral discards. Both leave the view, while cancel
						// stays.
						controller.saveChangeAndLeave();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						controller.discardChangeAndLeave();
						break;
					}
				}
			};
			dialogLeaving = new AlertDialog.Builder(this)
				.setTitle(R.string.editView_dialog_title_leaving)
				.setMessage(R.string.editView_dialog_message_leaving)
				.setPositiveButton(R.string.editView_button_saveChange,
						onClickListener, 2)
				.setNeutralButton(R.string.editView_button_discardChange,
						onClickListener, 1)
				.setNegativeButton(R.string.global_button_cancel, null)
				.create();
		}
		dialogLeaving.show();
	}

	/**
	 * share tab: show dialog for media processing, it needs more elements settings
	 * so it changes to customize way
	 */
	public void showMediaProcessingDialog()
	{
		if (dialogProcessingMedia == null)
		{
			progressBarProcessingMedia = new ProgressBar(this);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// set it to center
			lp.gravity = Gravity.CENTER;
			progressBarProcessingMedia.setLayoutParams(lp);
			progressBarProcessingMedia.setBackgroundResource(R.color.globalColorText);
			
			dialogProcessingMedia = new AlertDialog.Builder(this)
				.setTitle(R.string.editView_dialog_title_processingMedia)
				.setView(progressBarProcessingMedia)
				.setCancelable(false)
				.setNegativeButton(R.string.global_button_hide, null)
				.create();
		}
		// we will use this to change visibility for refreshing the animation
		progressBarProcessingMedia.setVisibility(View.GONE);
		progressBarProcessingMedia.setVisibility(View.VISIBLE);
		dialogProcessingMedia.show();	
	}
	public void hideMediaProcessingDialog()
	{
		// Nothing to hide before showMediaProcessingDialog has built the dialog.
		if (dialogProcessingMedia != null && dialogProcessingMedia.isShowing())
			dialogProcessingMedia.dismiss();
	}


	/**
	 * set up edit dialog
	 */
	private void initializeEditDialog()
	{
		// manually inflate the dialog view content
        View view = LayoutInflater.from(this).inflate(R.layout.edit_view_edit, null);
        view.findViewById(R.id.editView_button_category).setOnClickListener(controller);
        view.findViewById(R.id.editView_button_style).setOnClickListener(controller);
		buttonMood = (Button) view.findViewById(R.id.editView_button_mood);
        buttonMood.setOnClickListener(controller);
		buttonTemplate = (Button) view.findViewById(R.id.editView_button_template);
        buttonTemplate.setOnClickListener(controller);
        // set up dialog
        dialogEdit = new AlertDialog
        	.Builder(this)
    		.setView(view)
    		.setTitle(R.string.editView_dialog_title_edit)
    		.setPositiveButton(R.string.editView_button_close, null)
    		.create();
	}

	/**
	 * set up set style dialog only onece
	 */
	public void showStyleDialog()
	{
		if (dialogStyle == null)
		{			
			View view = LayoutInflater.from(this).inflate(R.layout.edit_view_style, null);
			
			spinnerStyle = (Spinner) view.findViewById(R.id.editViewStyle_spinner_styles);
	        final StyleAdapter styleAdapter = new StyleAdapter(this);
	        spinnerStyle.setAdapter(styleAdapter);
	        
	        AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener()
	        {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// get package name from data
					String packageSelected = (String) ((TextAdapter) parent.getAdapter()).getUnderlyingData(position);
					// null means the default, ''
					if (packageSelected == null)
						packageSelected = "";
					styleAdapter.setResourceName(packageSelected);
					styleAdapter.notifyDataSetChanged();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent){}
	        };
	        
	        spinnerStyleCategory = (Spinner) view.findViewById(R.id.editViewStyle_spinner_categories);
	        spinnerStyleCategory.setAdapter(new TextAdapter(this, new String[]{}, new String[]{}));
	        spinnerStyleCategory.setOnItemSelectedListener(selectionListener);
	        
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
		                    Intent intent = new Intent(Intent.ACTION_VIEW);
		                    intent.setData(Uri.parse("market://search?q=com.quavetro.magicHat.journal.backgroundSet"));
		                    startActivity(intent);
		                    break;
						case DialogInterface.BUTTON_POSITIVE:
				    		// style of free > 3 is regarded as pro version only
				    		if (PR.Methods.getVersionState(EditView.this) != 3
				    				&& spinnerStyle.getSelectedItemPosition() > 3)
				    		{
								showToastMessage(R.drawable.global_toast_stop,
										getString(R.string.global_toast_message_proVersionFeature),
										Toast.LENGTH_LONG);
				    		}
				    		else
								model.setEntryStyle((String) spinnerStyle.getSelectedItem());
							break;
					}
				}
			};
			dialogStyle = new AlertDialog
				.Builder(this)
				.setView(view)
    			.setTitle(R.string.editView_dialog_title_setStyle)
    			.setPositiveButton(R.string.global_button_choose, onClickListener)
    			.setNegativeButton(R.string.global_button_more, onClickListener)
    			.setNeutralButton(R.string.global_button_cancel, null)
				.create();
		}
        
		// recall in every showing 
		final String[][] styleCategoryInfo = model.getStyleCategories(this);
		String categoryUsed = model.getStyleCategoryUsed();
		TextAdapter textAdapter = (TextAdapter) spinnerStyleCategory.getAdapter();
		textAdapter.resetData(styleCategoryInfo[0], styleCategoryInfo[1]);
		textAdapter.notifyDataSetChanged();
		int indexFound = textAdapter.getTextIndex(categoryUsed);
		indexFound = indexFound != -1 ? indexFound : 0;
		spinnerStyleCategory.setSelection(indexFound);
		
		int styleUsedIndex = model.getStyleUsedIndex();
		// A stored index beyond the style list falls back to 0. For example, index 6 with 4 styles
		// becomes 0.
		if (spinnerStyle.getCount() <= styleUsedIndex)
			styleUsedIndex = 0;
		spinnerStyle.setSelection(styleUsedIndex);
		dialogStyle.show();		
	}

	/**
	 * set up spinner for template only onece
	 */
	public void showTemplateDialog()
	{
		if (dialogTemplate == null)
		{
			spinnerTemplate = new Spinner(this);
			spinnerTemplate.setPromptId(R.string.editView_dialog_title_templates);
			
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
			        	Intent i = new Intent(EditView.this, TemplateManageView.class);
			            startActivity(i);
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// don't let adapter become null
						if (spinnerTemplate.getAdapter().getCount() != 0)
						{
							EntryTemplate template = new EntryTemplate();
							template.id = (Integer) ((TextAdapter) spinnerTemplate.getAdapter())
									.getUnderlyingData(spinnerTemplate.getSelectedItemPosition());
							template.reload(model.getDataBox());
					    	model.setEntryByTemplate(template, true);
						}
						// Picking a template calls model.setEntryByTemplate with true, and the
						// view does not refill the text itself here, so any refresh after this is
						// left to the model and controller.
						break;
					}
				}
			};
	        // create a adapter for prompt option, inner data can be free
	        TextAdapter templateAdapter =
	        	new TextAdapter(this, new String[]{}, new Integer[]{});
	        spinnerTemplate.setAdapter(templateAdapter);
	        
			dialogTemplate = new AlertDialog
				.Builder(this)
				.setView(spinnerTemplate)
				.setTitle(R.string.editView_dialog_title_setByTemplate)
				.setPositiveButton(R.string.global_button_choose, onClickListener)
				.setNegativeButton(R.string.global_button_manage, onClickListener)
				.setNeutralButton(R.string.global_button_cancel, null)
				.create();
		}
		// reload the templates on every show, as the manage screen may have changed them
		TextAdapter templateAdapter = (TextAdapter) spinnerTemplate.getAdapter();
		// create a possible array for following assigment
		String[][] templateNames = new String[1][];
		Integer[][] templateIds = new Integer[1][];
		EntryTemplate.getAllTemplateInfo(model.getDataBox(),
				templateNames,
				templateIds);
		templateAdapter.resetData(templateNames[0], templateIds[0]);
		templateAdapter.notifyDataSetChanged();
		// show the latest choice
		if (spinnerTemplate.getAdapter().getCount() != 0)
		{
			// Reselects the previous choice, or index 0 when nothing was selected.
			int oldChoice = spinnerTemplate.getSelectedItemPosition();
			if (oldChoice == AdapterView.INVALID_POSITION)
				oldChoice = 0;
			spinnerTemplate.setSelection(oldChoice);
		}
		dialogTemplate.show();
	}

	/**
	 * set up set category dialog only onece
	 */
	public void showCategoryDialog()
	{
		if (dialogCategory == null)
		{
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						model.setEntryCategoryId((Integer) spinnerCategory.getSelectedItem());
						break;
					case DialogInterface.BUTTON_NEGATIVE:
			        	Intent i = new Intent(EditView.this, CategoryManageView.class);
			            startActivity(i);
						break;
					}
				}
			};
	        
	        spinnerCategory = new Spinner(this);
	        EntryCategoryAdapter categoryAdapter =
	        	new EntryCategoryAdapter(model.getDataBox(), this);
	        spinnerCategory.setAdapter(categoryAdapter);
			spinnerCategory.setPromptId(R.string.editView_dialog_title_categories);
			dialogCategory = new AlertDialog
				.Builder(this)
				.setView(spinnerCategory)
				.setTitle(R.string.editView_dialog_title_setCategory)
				.setPositiveButton(R.string.global_button_choose, onClickListener)
				.setNegativeButton(R.string.global_button_manage, onClickListener)
				.setNeutralButton(R.string.global_button_cancel, null)
				.create();
		}
		// we still need it to do when others notify changes
		spinnerCategory.setSelection(((EntryCategoryAdapter) spinnerCategory.getAdapter())
				.getCategoryIndex(model.getEntryCategoryId()), true);
		dialogCategory.show();
	}

	/**
	 * set up set mood dialog only onece
	 */
	public void showMoodDialog()
	{
		if (dialogMood == null)
		{
	        spinnerMoods = new Spinner(this);
			spinnerMoods.setPromptId(R.string.editView_dialog_title_moodTags);
			
	        // create an adapter for array of moods, into the spinner
	        MoodAdapter moodAdapter = new MoodAdapter(this);
	        spinnerMoods.setAdapter(moodAdapter);
	        // set up button listeners
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						model.setMood((Integer) spinnerMoods.getSelectedItem());
						break;
					}
				}
			};
			dialogMood = new AlertDialog
				.Builder(this)
				.setView(spinnerMoods)
				.setTitle(R.string.editView_dialog_title_setMood)
				.setPositiveButton(R.string.global_button_choose, onClickListener)
				.setNeutralButton(R.string.global_button_cancel, null)
				.create();
		}
		// select the current mood on every showing
		spinnerMoods.setSelection(((MoodAdapter) spinnerMoods.getAdapter())
				.getMoodIndex(model.getMood()), true);
		dialogMood.show();
	}

	/**
	 * set up set font dialog only onece
	 */
	public void showFontDialog()
	{
		if (dialogFont == null)
		{
			spinnerFonts = new Spinner(this);
			spinnerFonts.setPromptId(R.string.editView_dialog_title_installedfonts);
			// set up button listeners
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=com.quavetro.magicHat.common.font"));
						startActivity(intent);
						break;
					case DialogInterface.BUTTON_POSITIVE:
						model.setFont((String) spinnerFonts.getSelectedItem());
						break;
					}
				}
			};
	        // set up array adapter
	        FontSampleAdapter fontAdapter = new FontSampleAdapter(this);
	        spinnerFonts.setAdapter(fontAdapter);
			dialogFont = new AlertDialog
				.Builder(this)
				.setView(spinnerFonts)
				.setTitle(R.string.editView_dialog_title_setFont)
				.setPositiveButton(R.string.global_button_choose, onClickListener)
				.setNegativeButton(R.string.global_button_more, onClickListener)
				.setNeutralButton(R.string.global_button_cancel, null)
				.create();
		}
		
		spinnerFonts.setSelection(((FontSampleAdapter) spinnerFonts.getAdapter())
				.getFontIndex(model.getFont()), true);
		dialogFont.show();
	}

	/**
	 * set up set date dialog only onece
	 */
	public void showDateDialog()
	{
		if (dialogDate == null)
		{						
	        // inflate view for time and date
	        LayoutInflater factory = LayoutInflater.from(this);
	        View view = factory.inflate(R.layout.edit_view_date, null);
	        timePicker = (TimePicker) view.findViewById(R.id.editView_timePicker_time);
	        datePicker = (DatePicker) view.findViewById(R.id.editView_datePicker_date);

	        // One Calendar is reused for every showing. It is loaded from the entry date before
	        // display, and its fields are overwritten on OK.
	        calendarDate = Calendar.getInstance();
	        
			// set up button listeners
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// This set() leaves seconds and milliseconds at their values from the
						// entry date loaded before the dialog was shown. Calendar months are
						// 0-based, like DatePicker.getMonth().
						calendarDate.set(
								datePicker.getYear(),
								datePicker.getMonth(),
								datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(),
								timePicker.getCurrentMinute());
						model.setEntryDate(calendarDate.getTimeInMillis());
						break;
					}
				}
			};
			dialogDate = new AlertDialog
				.Builder(this)
				.setView(view)
				.setTitle(R.string.editView_dialog_title_setDate)
				.setPositiveButton(R.string.global_button_ok, onClickListener)
				.setNegativeButton(R.string.global_button_cancel, null)
				.create();
		}
		// default configuration of time picker
		calendarDate.setTimeInMillis(model.getEntryDate());
		timePicker.setCurrentHour(calendarDate.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendarDate.get(Calendar.MINUTE));
		// update date for the datepicker
		datePicker.updateDate(
				calendarDate.get(Calendar.YEAR),
				calendarDate.get(Calendar.MONTH),
				calendarDate.get(Calendar.DATE));
		// then show dialog
		dialogDate.show();
	}

}
