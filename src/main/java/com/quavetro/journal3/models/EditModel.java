package com.quavetro.journal3.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.quavetro.journal3.EditView;
import com.quavetro.journal3.LocationGetterBroadcast;
import com.quavetro.journal3.R;
import com.quavetro.journal3.data.AttributeParser;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.entities.Address;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.EntryStyle;
import com.quavetro.journal3.entities.EntryTemplate;
import com.quavetro.journal3.entities.Media;
import com.quavetro.journal3.entities.UndoNode;
import com.quavetro.journal3.external.AudioRecorder;
import com.quavetro.journal3.parents.MVCStepsModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class EditModel implements MVCStepsModel {
    //hold the reference here
    private EditView view = null;

    //attributes related to lead-in
    public  static final String EXTRA_ENTRY_ID_INT = "entryId";
    public  static final String EXTRA_TEMPLATE_ID_INT = "templateId";
    public  static final String EXTRA_ENTRY_DATE_LONG = "entryDate";
    public  static final String EXTRA_ENTRY_TYPE_INT = "entryType";

    private static final String MSG_EXTRA_IF_COPY_BOOLEAN = "ifCopy";				//boolean indicate if the copy of media is needed
    private static final String MSG_EXTRA_SAVING_PATH_STRING = "savingPath";		//String indicate the path of media
    private static final String MSG_EXTRA_MEDIA_TYPE_INT = "mediaType";				//int indicate between audio/video/image
    private static final String MSG_EXTRA_ENTRY_DATE_LONG = "entryDate";			//long indicate the entry creation date (for later saving media folder purposes)
    private static final String MSG_EXTRA_LATITUDE_DOUBLE = "latitude";				//double of latitude used for searching address&weather
    private static final String MSG_EXTRA_LONGITUDE_DOUBLE = "longitude";			//double of longitude fro searching address&weather

    private static final int MSG_TYPE_MEDIA = 0;                                  //int indicate incoming message is processing media trans-work
    private static final int MSG_TYPE_ADDRESS = 2;                                  //int indicate incoming message is processing address trans-work
    private static final int MSG_TYPE_WEATHER = 3;                                  //int indicate incoming message is processing weather trans-work

    public  static final int ENTRY_TYPE_TEXT = 0;									//entry of text type
    public  static final int ENTRY_TYPE_VOICE = 1;									//entry of voice type
    public  static final int ENTRY_TYPE_VIDEO = 2;									//entry of video type
    public  static final int ENTRY_TYPE_IMAGE = 3;									//entry of image type

    //attributes related to font size adjustment
    private int textSize = 16;

    //attributes related to inner resources
    private SPC spc = null;
    private DataBox box = null;

    //check if the text part of entry is edited
    private boolean isEntryTextDirty = false;
    //check if the media part of entry is edited
    private boolean isEntryMediaDirty = false;

    //filled entry under editing
    private Entry entryEditing = null;

    //filled template under editing
    private EntryTemplate templateEditing = null;

    //recording of changes to edit text
    private UndoNode[] undos = null;
    private final int undoCount = 24;

    //IF ALL THE Head Tail and CURRENT indexes are the same
    // THEN UNDO AND REDO CAN NOT BE DONE
    // FOR GETTING UNDO
    // CHECK IF CURRENT==TAIL
    // IF != GET THE UNDOS[CURRENT] and step CURRENT back by one (wrapping around)
    // IF == DO NOTHING
    // FOR GETTING REDO
    // CHECK IF CURRENT equals to HEAD
    // IF != step CURRENT forward by one (wrapping around) and GET THE UNDOS[CURRENT]
    //IF ==DO NOTHING
    private int undoIndexCurrent = 0;
    private int undoIndexTail = 0;
    private int undoIndexHead = 0;

    //check if the change of contents in text box of entry is valid
    private boolean ifIgnoreEntryTextChange = false;
    //check if the change of contents in text box of media is valid
    private boolean ifIgnoreMediaTextChange = false;

    /* check if editing entry or template
     * */
    private boolean isEditingEntry = true;

    private ArrayList<Media> imageToEdit = null;
    private ArrayList<Media> audioToEdit = null;
    private ArrayList<Media> videoToEdit = null;

    private Handler handlerUnderlyingProcessor = null;
    private Handler handlerMain = null;

    //audio recorder
    private AudioRecorder audioRecorder = null;

    //audio player
    private MediaPlayer audioPlayer = null;

    private int fastCreateType = -1;

    private Boolean expectingLocation = false;

    public EditModel(EditView view)
    {
        //save the reference
        this.view = view;

        //get essential resources and parameters
        this.box = new DataBox(this.view);
        this.spc = new SPC(this.view);
        this.textSize = (Integer)this.spc.getPreferences(SPC.intEditUITextSize);

        this.handlerMain = getMainHandler();

        this.imageToEdit = new ArrayList<Media>();
        this.audioToEdit = new ArrayList<Media>();
        this.videoToEdit = new ArrayList<Media>();
    }

    /**
     * initialize main handler for other thread to give message
     * (currently only toast messages are shown)
     ***/
    private Handler getMainHandler()
    {
        return new Handler(view.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                Bundle read = msg.getData();
                switch(msg.what)
                {
                    // Value 1 is the only message handled here. It is sent by the worker's
                    // showToastMessage with the icon, message and length extras.
                    case 1:
                        view.showToastMessage(read.getInt("icon"), read.getString("message"), read.getInt("length"));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * finalize the model<p>
     * save the text size and close the database
     */
    @Override
    public void finalizeModel() {
        // Text size is kept in the same preference read in the constructor.
        this.spc.savePreferences(SPC.intEditUITextSize, this.textSize);
        // release the player and recorder and end the worker's looper
        if(this.audioPlayer != null)
            this.audioPlayer.release();
        if(this.audioRecorder != null)
            this.audioRecorder.reset();
        if(this.handlerUnderlyingProcessor != null)
            this.handlerUnderlyingProcessor.getLooper().quit();
        this.box.close();
    }

    /**
     * initialize the model<p>
     * 1. initialize the entry<br>
     * 2. initialize the undo/redo<br>
     * 3. set text size<br>
     */
    public void initializeModel() {
        this.initializeEntry();
        this.initializeUndo();
        if(this.isEditingEntry)
            threadUnderlyingProcessor.start();
        this.view.setTextSize(this.textSize);
    }

    /**
     * check if the media count limit of the non-pro version is reached, showing a message if so
     * @return boolean true if limited
     */
    public boolean limitMedia() {
        // This trips once two or more media already exist, since the sum must be greater than 1.
        // Version state 3 is never limited.
        if(PR.Methods.getVersionState(this.view) != 3 && this.imageToEdit.size() + this.audioToEdit.size() + this.videoToEdit.size() > 1)
        {
            this.view.showToastMessage(R.drawable.global_toast_stop, this.view.getString(R.string.global_toast_message_proVersionFeature), Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    /**
     * textSize encapsulation<p>
     * plus or minus the text size by a value of 1 unit
     * @param isOut boolean
     */
    public void zoomText(boolean isOut) {
        if(isOut) {
            // Zooming out stops at 6, because the size only drops while it is 7 or more. There is
            // no upper bound on zooming in.
            if(this.textSize>=7)
                this.textSize--;
        } else {
            this.textSize++;
        }
        this.view.setTextSize(this.textSize);
    }

    /**
     * get the location of certain creating new journal or editing a current one
     * 1. broadcast out intent
     * 2. register listening receiver
     * 3. attribute the state to indicate availability of location info
     */
    public void getLocation() {
        // Sends the location request and registers the receiver. The receiver stays registered
        // until one SEND_LOCATION broadcast arrives, which unregisters it and clears
        // expectingLocation.
        Intent i = new Intent(view, com.quavetro.journal3.LocationGetterBroadcast.class);
        i.setAction("com.quavetro.journal.broadcast.REQUEST_LOCATION");
        view.sendBroadcast(i);
        expectingLocation = true;
        setFilter(true);
    }

    /**
     * set the filter and receiver for receive the data sent by broadcast
     * implement if the broadcast is needed to get
     */
    public void setFilter(boolean isOn)
    {
        // Registration is gated on expectingLocation. That way an unregister call, such as the one
        // from onPause, is ignored unless a registration is pending. The receiver therefore calls
        // setFilter(false) before clearing the flag, or it would never be unregistered.
        if(expectingLocation)
        {
            if(isOn)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quavetro.journal.broadcast.SEND_LOCATION");
                view.registerReceiver(receiver, filter);
            }
            else
            {
                view.unregisterReceiver(receiver);
            }
        }
    }

    /**
     * Defined as BroadcastReceiver to get the LATITUDE & LONGITUDE info
     * synchronize this part
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.quavetro.journal.broadcast.SEND_LOCATION".equals(intent.getAction()))
            {
                synchronized(expectingLocation)
                {
                    // This order matters. The flag must still be true here for setFilter(false) to
                    // reach unregisterReceiver.
                    setFilter(false);
                    expectingLocation = false;
                    // When the broadcast carries no latitude extra, it still ends the wait, but
                    // the entry, address and weather stay unchanged.
                    if(intent.hasExtra("extraLatitude"))
                    {
                        entryEditing.latitude = intent.getDoubleExtra("extraLatitude", 0);
                        entryEditing.longitude = intent.getDoubleExtra("extraLongitude", 0);
                        isEntryTextDirty = true;
                        view.setSaveButtonState(true);
                        Bundle data = new Bundle(2);
                        data.putDouble(MSG_EXTRA_LONGITUDE_DOUBLE, entryEditing.longitude);
                        data.putDouble(MSG_EXTRA_LATITUDE_DOUBLE, entryEditing.latitude);


                        // The lookups run on the worker looper, so the database and network work
                        // stay off the UI thread. Both messages share one Bundle holding the same
                        // coordinates.
                        Message addressMsg = handlerUnderlyingProcessor.obtainMessage(MSG_TYPE_ADDRESS);
                        addressMsg.setData(data);
                        handlerUnderlyingProcessor.sendMessage(addressMsg);

                        // The weather lookup is only queued when there is an active network. The
                        // address lookup is always queued because it first tries the local address
                        // table.
                        ConnectivityManager connectiveManager = (ConnectivityManager)view.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if(connectiveManager != null && connectiveManager.getActiveNetworkInfo() != null)
                        {
                            Message weatherMsg = handlerUnderlyingProcessor.obtainMessage(MSG_TYPE_WEATHER);
                            weatherMsg.setData(data);
                            handlerUnderlyingProcessor.sendMessage(weatherMsg);
                        }

                    }
                }
            }
        }};

    /**
     * method to change the content of gallery
     * @param tabIndex int
     * @param newSelection int
     * @param oldSelection int
     * used in callback of adapter.
     * 1. get the old selection and apply changes.
     * 2 get the new selection and show it in the comment TextView.
     */
    public void galleryChangeSelected(int tabIndex, int newSelection, int oldSelection) {
        // The comment of the old selection must be saved first. forcedSelected then overwrites the
        // comment box with the new selection's comment.
        this.saveMedia(tabIndex, oldSelection);
        this.forcedSelected(tabIndex, newSelection);
    }

    /**
     * get the state of the model
     * @return boolean true if editing the template
     */
    public boolean isEditingTemplate()
    {
        return !this.isEditingEntry;
    }

    /**
     * @return EntryTemplate
     */
    public EntryTemplate getTemplate() {
        return this.templateEditing;
    }

    /**
     * used when editing template<p>
     * 1. set the dirty sign<br>
     * 2. tell the view to update the ui<br>
     */
    public void templateTextChange()
    {
        this.isEntryTextDirty = true;
        this.view.setSaveButtonState(true);
    }

    /***
     * @return long
     */
    public long getEntryDate() {
        return this.entryEditing.createdDate;
    }

    /***
     * @param timeInMillis long
     * 1. set the entry created date
     * 2. tell the DB to update (SET DIRTY)
     * 3. tell the view to update the ui
     */
    public void setEntryDate(long timeInMillis) {
        this.entryEditing.createdDate = timeInMillis;
        this.isEntryTextDirty = true;
        this.view.setSaveButtonState(true);
    }

    /**
     * @param font String
     * 1. set the font to the entry attribute (note:could be template)
     * 2. set dirty sign
     * 3. tell the view update dirty page
     */
    public void setFont(String font)
    {
        if(!this.isEditingEntry)
            templateEditing.font = font;
        else
            entryEditing.font = font;
        this.isEntryTextDirty = true;
        this.view.fillEntry(false);
        view.setSaveButtonState(true);
    }

    /**
     * @return String
     */
    public String getFont() {
        return this.isEditingEntry? this.entryEditing.font : this.templateEditing.font;
    }

    /**
     * the action defined as the behavior while changing gallery selection
     * @param tabIndex int
     * @param selection int
     */
    public void forcedSelected(int tabIndex, int selection) {
        // Filling the comment box programmatically fires mediaTextChange. This flag stops that
        // from marking the media dirty.
        this.ifIgnoreMediaTextChange = true;
        switch(tabIndex)
        {
            case 1:
                // selection must be a valid index into the tab's list, or get() throws. Tabs 1, 2
                // and 3 are audio, video and image, and any other tab leaves the box unchanged.
                view.setMediaComment(this.audioToEdit.get(selection).comment);
                break;
            case 2:
                view.setMediaComment(this.videoToEdit.get(selection).comment);
                break;
            case 3:
                view.setMediaComment(this.imageToEdit.get(selection).comment);
                break;
        }
        this.ifIgnoreMediaTextChange = false;
    }

    /**
     * This resets only the indexes and dirty flags. The undo nodes stay in the array and are
     * overwritten by later edits.
     */
    public void resetState()
    {
        this.undoIndexHead = 0;
        this.undoIndexTail = 0;
        this.undoIndexCurrent = 0;
        this.isEntryTextDirty = false;
        this.isEntryMediaDirty = false;
    }

    /**
     * token the text file and insert the text in the text edit view
     * @param path String
     */
    public void processText(String path) {
        StringBuffer textContent = new StringBuffer();
        if(path!=null)
        {
            // A missing file shows the error toast and inserts nothing. A null path also inserts
            // nothing.
            FileReader in = null;
            try {
                in = new FileReader(path);
            } catch (FileNotFoundException e) {
                view.showToastMessage(R.drawable.global_toast_error, String.format(view.getString(R.string.editView_toast_message_textFileInvalid),path), Toast.LENGTH_LONG);
                return ;
            }

            // Reading stops at the first IOException, and the text read so far is kept.
            char[] buffer = new char[1024];
            int read = 0, totalRead = 0;
            while(true)
            {
                try {
                    read = in.read(buffer, 0, 1024);
                } catch (IOException e) {
                    break;
                }
                if(read == -1)
                    break;
                textContent.append(new String(buffer, 0, read));
                totalRead += read;
                // The limit counts chars, not bytes (524288 = 512 * 1024). The check comes after
                // appending, so up to 1023 chars past the limit can be kept.
                if(totalRead>=524288)	//512KB
                {
                    view.showToastMessage(R.drawable.global_toast_info, view.getString(R.string.editView_toast_message_textFileTooLarge), Toast.LENGTH_LONG);
                    break;
                }
            }

            try {
                in.close();
            } catch (IOException e) {
            }

            //PROCESS TEXT
            //SEARCH FOR \r\n AND CONVERT THEM into \n
            int pos = 0;
            //replace
            while(true)
            {
                // pos is not advanced after a replace. Because "\r\n" shrinks to "\n", searching
                // again from pos cannot miss a pair or loop forever.
                pos = textContent.indexOf("\r\n", pos);
                if(pos == -1)
                    break;
                textContent.replace(pos, pos+2, "\n");
            }
            //insert text
            view.insertText(textContent.toString());
        }
    }

    /**
     * initialize the entry under editing<p>
     * according to the intent action, there are different kind of operations<br>
     * 1. creating a journal<br>
     * 2. creating a template<br>
     * 3. updating a journal<br>
     * 4. updating a template<br>
     */
    private void initializeEntry()
    {
        String action = view.getIntent().getAction();
        this.entryEditing = new Entry();
        this.templateEditing = new EntryTemplate();
        if("com.quavetro.journal.action.CREATE_JOURNAL".equals(action))
        {
            entryEditing.id = -1;
            EntryTemplate template = new EntryTemplate();
            // If no date extra is given, the creation date defaults to now. id -1 marks an entry
            // not yet in the database.
            entryEditing.createdDate = view.getIntent().getLongExtra(EXTRA_ENTRY_DATE_LONG, System.currentTimeMillis());
            template.id = (Integer)spc.getPreferences(SPC.intEditUIDefaultTemplate);
            this.fastCreateType = view.getIntent().getIntExtra(EXTRA_ENTRY_TYPE_INT, -1);
            //apply the default template
            if(template.reload(box))
                setEntryByTemplate(template, false);

            if(PR.Methods.getVersionState(view) == 3)
                getLocation();
        }
        else if("com.quavetro.journal.action.CREATE_TEMPLATE".equals(action))
        {
            this.isEditingEntry = false;
            this.templateEditing.id = -1;
        }
        else if("com.quavetro.journal.action.UPDATE_JOURNAL".equals(action))
        {
            this.entryEditing.id = view.getIntent().getIntExtra(EXTRA_ENTRY_ID_INT, -1);
            // A missing id or a failed reload closes the screen. Media are then split by type, and
            // other types are ignored.
            if(this.entryEditing.id==-1 || !this.entryEditing.reload(box))
            {
                view.finish();
            }
            else
            {
                //load media
                Media[] entryMedia = Media.fetchAllMedia(this.entryEditing.id, this.box);
                for(int i=0;i<entryMedia.length;i++)
                {
                    switch(entryMedia[i].type)
                    {
                        case	1:
                            audioToEdit.add(entryMedia[i]);
                            break;
                        case	2:
                            videoToEdit.add(entryMedia[i]);
                            break;
                        case	3:
                            imageToEdit.add(entryMedia[i]);
                            break;
                    }
                }
            }
        }
        else if("com.quavetro.journal.action.UPDATE_TEMPLATE".equals(action))
        {
            this.isEditingEntry = false;
            this.templateEditing.id = view.getIntent().getIntExtra(EXTRA_TEMPLATE_ID_INT,-1);
            if(this.templateEditing.id==-1 || !this.templateEditing.reload(box))
                view.finish();
        }
    }

    /**
     * @return int
     */
    public int getFastCreateType() {
        return this.fastCreateType;
    }

    /**
     * check if the whole entry is dirty<br>
     * means if footprint happens
     * @return boolean ture - dirty / false -not
     */
    public boolean isEntryDirty() {
        return this.isEntryTextDirty || this.isEntryMediaDirty;
    }

    /**
     * @return boolean
     */
    public boolean isMediaDirty() {
        return this.isEntryMediaDirty;
    }

    /**
     * start recording audio
     * @param savingPath String
     * @return boolean ture /false - succeed/failed
     */
    public boolean startRecordAudio(String savingPath) {
        if(this.audioRecorder==null)
            this.audioRecorder = new AudioRecorder();
        // A second start while recording returns false and leaves the running recording alone.
        if(this.audioRecorder.isRecording())
            return false;
        boolean result = false;
        try {
            this.audioRecorder.reset();
            this.audioRecorder.start(savingPath);
            this.view.prepareRecordAudio(false);
            result = true;
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * stop recording audio
     * @return boolean
     */
    public boolean stopRecordAudio() {
        if(this.audioRecorder!=null && this.audioRecorder.isRecording())
        {
            this.view.prepareRecordAudio(true);
            try {
                this.audioRecorder.stop();
            } catch (IOException e) {
                return false;
            }

            //create media
            Media audioRecorded = new Media();

            String timeFormat = (String)spc.getPreferences(SPC.stringGlobalTimeFormat);
            // With an empty time-format pref, the recording gets no generated comment.
            if(!TextUtils.isEmpty(timeFormat))
                audioRecorded.comment = new StringBuilder(String.valueOf(this.view.getString(R.string.editView_label_voiceRecordTitle))).append(" ").append(DateFormat.format(timeFormat, System.currentTimeMillis()).toString()).toString();

            audioRecorded.path = this.audioRecorder.getSavingPath();
            audioRecorded.entryId = this.entryEditing.id;
            audioRecorded.type = 1;
            audioRecorded.isValid = true;

            File recordedFile = new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(audioRecorded.path).toString());
            audioRecorded.size = recordedFile.length();
            // If the database row cannot be saved, the recorded file is deleted, so no file is
            // left without a media row.
            if(!audioRecorded.save(box))
            {
                recordedFile.delete();
                return false;
            }

            this.audioToEdit.add(audioRecorded);
            this.handlerMain.post(this.runnableRefreshUI);

            return true;
        }
        return false;
    }

    /**
     * play audio media
     * @param oldSelection int
     * @return boolean ture/false - succeed/failed
     */
    public boolean playAudio(int oldSelection) {
        if(this.audioPlayer==null)
        {
            this.audioPlayer = new MediaPlayer();
            this.audioPlayer.setLooping(true);
        }
        if(this.audioPlayer.isPlaying())
            this.stopAudio();
        // The player is reset before the index check, so even a rejected call clears the previous
        // source.
        this.audioPlayer.reset();

        // An out-of-range index returns false. Playback loops until stopAudio is called.
        if(oldSelection < 0 || oldSelection >= audioToEdit.size())
            return false;

        try {
            this.audioPlayer.setDataSource(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(this.audioToEdit.get(oldSelection).path).toString());
            this.audioPlayer.prepare();
            this.audioPlayer.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * stop present audio
     */
    public void stopAudio() {
        if(this.audioPlayer!=null && this.audioPlayer.isPlaying())
        {
            this.audioPlayer.stop();
            this.audioPlayer.reset();
        }
    }

    /**
     * save all dirty stuff<br>
     * whether it is template,entry or media
     * @param mediaType int
     * @param selection int
     */
    public void save(int mediaType, int selection) {

        // Saving a template never touches media. For an entry, the text is saved before the
        // selected media comment.
        if(this.isEditingEntry)
        {
            this.saveEntry();
            this.saveMedia(mediaType, selection);
        }
        else
            this.saveTemplate();
        this.view.setSaveButtonState(this.isEntryDirty());
    }

    /**
     * save template
     * getting the content, name from the view
     * the template stays dirty when saving FAILED
     */
    private void saveTemplate()
    {
        if(this.isEntryTextDirty)
        {
            boolean isTemplateNew = false;
            if(this.templateEditing.id==-1)
                isTemplateNew = true;

            this.templateEditing.content = view.getEntryText();
            this.templateEditing.name = view.getTemplateName();

            // When the save fails, the dirty flag stays true, so the save button stays enabled for
            // a retry.
            this.isEntryTextDirty = !this.templateEditing.save(box);

            if(this.isEntryTextDirty)
            {
                if(isTemplateNew)
                    view.showToastMessage(R.drawable.global_toast_error, view.getString(R.string.editView_toast_message_createTemplateFailed), Toast.LENGTH_LONG);
                else
                {
                    view.showToastMessage(R.drawable.global_toast_error, view.getString(R.string.editView_toast_message_updateTemplateFailed), Toast.LENGTH_LONG);
                }
            }
            else
            {
                if(isTemplateNew)
                    view.showToastMessage(R.drawable.global_toast_done, view.getString(R.string.editView_toast_message_createTemplateDone), Toast.LENGTH_SHORT);
                else
                    view.showToastMessage(R.drawable.global_toast_done, view.getString(R.string.editView_toast_message_updateTemplateDone), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * CALL THIS BEFORE INSERT A MEDIA<p>
     *
     * 1. check if it is create an entry directly<br>
     * 2. save all info into DB (change the dirty sign)<br>
     * 3. become the normal operation mode<br>
     */
    public void actionBeforeInsertMedia()
    {
        // A new entry (id -1) is saved first so it gets a database id. Media rows then take
        // entryEditing.id as their entryId. Forcing the dirty flag makes saveEntry run even with
        // no edits.
        if(this.entryEditing.id==-1)
        {
            this.isEntryTextDirty = true;
            this.save(-1,-1);
            //changed to saved state
            this.view.setSaveButtonState(false);
        }
    }

    /**
     * @param type int
     * @return int
     */
    public int getMediaCount(int type) {
        switch(type)
        {
            case 1:
                return this.audioToEdit.size();
            case 2:
                return this.videoToEdit.size();
            case 3:
                return this.imageToEdit.size();
            default:
                return 0;
        }
    }

    /**
     * @param type int
     * @param position int
     * @return Media
     */
    public Media getMedia(int type, int position)
    {
        switch(type)
        {
            case 1:
                return this.audioToEdit.get(position);
            case 2:
                return this.videoToEdit.get(position);
            case 3:
                return this.imageToEdit.get(position);
            default:
                return null;
        }
    }

    /**
     * @return int
     */
    public int getIdealGalleryPosition() {
        return PR.Methods.getGalleryIdealPosition(this.spc,this.view);
    }

    /**
     * save entry text and meta data
     * the entry stays dirty when saving FAILED
     */
    private void saveEntry()
    {
        if(this.isEntryTextDirty)
        {
            boolean isEntryNew = false;
            if(this.entryEditing.id==-1)
                isEntryNew = true;

            this.entryEditing.content = view.getEntryText();

            // The same rule applies as for templates: on failure the entry stays dirty and the
            // error toast is shown.
            this.isEntryTextDirty = !this.entryEditing.save(box);

            if(this.isEntryTextDirty)
            {
                if(isEntryNew)
                    view.showToastMessage(R.drawable.global_toast_error, view.getString(R.string.editView_toast_message_createEntryFailed), Toast.LENGTH_LONG);
                else
                {
                    view.showToastMessage(R.drawable.global_toast_error, view.getString(R.string.editView_toast_message_updateEntryFailed), Toast.LENGTH_LONG);
                }
            }
            else
            {
                if(isEntryNew)
                    view.showToastMessage(R.drawable.global_toast_done, view.getString(R.string.editView_toast_message_createEntryDone), Toast.LENGTH_SHORT);
                else
                    view.showToastMessage(R.drawable.global_toast_done, view.getString(R.string.editView_toast_message_updateEntryDone), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * initialize undo/redo
     * using self maintain list
     * using 2 indexes to indicate tail and head<p>
     * [undoIndexTail, undoIndexHead)
     *
     */
    private void initializeUndo()
    {
        // This is a fixed ring of undoCount reused nodes. Nothing is allocated for each edit
        // afterwards.
        this.undos = new UndoNode[this.undoCount];
        for(int i=0;i<this.undoCount;i++)
        {
            this.undos[i] = new UndoNode();
        }
        this.undoIndexHead = 0;
        this.undoIndexTail = 0;
        this.undoIndexCurrent = 0;
    }

    /**
     * attribute whether there is a possibilty to redo so far<p>
     * not one of the saved undo node is shown point
     * @return boolean
     */
    public boolean hasRedo()
    {
        // current == head means no step has been undone since the last edit.
        return this.undoIndexCurrent != this.undoIndexHead;
    }

    /**
     * attribute whether there is a possibility to execute one more undo
     * @return boolean
     */
    public boolean hasUndo()
    {
        return this.undoIndexCurrent != this.undoIndexTail;
    }

    /**
     *
     * @return UndoNode
     */
    public UndoNode getUndo() {
        if(this.hasUndo())
        {
            // The view applies the returned node to the text box, which fires the text watcher.
            // This flag makes the before and on callbacks skip recording that edit.
            // onEntryTextContentChange then clears the flag.
            this.ifIgnoreEntryTextChange = true;
            UndoNode result = this.undos[this.undoIndexCurrent];
            // Adding undoCount-1 and taking the modulus steps back one slot with wrap-around. It
            // never goes negative. For example, with undoCount 24, current 0 becomes (0+23)%24 =
            // 23, and current 5 becomes 4.
            this.undoIndexCurrent += this.undoCount-1;
            this.undoIndexCurrent %= this.undoCount;
            return result;
        }
        else
            return null;
    }

    /**
     * @return UndoNode
     */
    public UndoNode getRedo() {
        if(this.hasRedo())
        {
            // This has the same purpose as in getUndo. Applying the redo must not record a new
            // undo node or move head and tail.
            this.ifIgnoreEntryTextChange = true;
            this.undoIndexCurrent += 1;
            this.undoIndexCurrent %= this.undoCount;
            UndoNode result = this.undos[this.undoIndexCurrent];
            return result;
        }
        else
            return null;
    }

    /**
     * the action defined before text change in text box<br>
     * 1. set the next index as current index <br>
     * 2. add one current node into the undo list<br>
     * 3. record the info: start, original length, changed length substring of the original and changed

     * @param s CharSequence
     * @param start int
     * @param count int
     * @param after int
     */
    public void beforeEntryTextContentChange(CharSequence s, int start, int count, int after) {
        if(!this.ifIgnoreEntryTextChange)
        {
            // Each real edit claims the next ring slot. Recording here discards any redo steps
            // beyond current, because onEntryTextContentChange then sets head to this slot.
            this.undoIndexCurrent += 1;
            this.undoIndexCurrent %= this.undoCount;
            this.undos[undoIndexCurrent].start = start;
            this.undos[undoIndexCurrent].oldEnd = start+count;
            this.undos[undoIndexCurrent].newEnd = start+after;
            // The old text must be captured before the change, since s still holds it only here.
            // The new text is filled in by onEntryTextContentChange.
            this.undos[undoIndexCurrent].oldString = s.subSequence(start, start+count);
            this.isEntryTextDirty = true;
        }
    }

    /**
     * the action occurred after the change of entry text has finished<p>
     * ask if the current change is from UNDO/REDO or from normal original editing<br>
     * if the change is normal, update the undo head and if needed update the undo tail<p>
     * set the content of the undo node
     * @param s CharSequence
     * @param start int
     * @param before int
     * @param count int
     */
    public void onEntryTextContentChange(CharSequence s, int start, int before, int count) {
        if(!this.ifIgnoreEntryTextChange)
        {
            this.undos[undoIndexCurrent].newString = s.subSequence(start, start + count);
            // head = current makes hasRedo false after any real edit.
            this.undoIndexHead = this.undoIndexCurrent;
            // When current laps round onto tail, tail moves forward one slot and the oldest step
            // is dropped. As a result, at most undoCount-1 (23) undo steps are reachable, because
            // current == tail means no undo.
            if(this.undoIndexCurrent == this.undoIndexTail)
            {
                this.undoIndexTail += 1;
                this.undoIndexTail %= this.undoCount;
            }
            this.isEntryTextDirty = true;
            this.view.setSaveButtonState(true);
        }
        else
            this.ifIgnoreEntryTextChange = false;
    }

    /**
     * the action occur when media text changes
     * 1. set media dirty sign
     * 2. set save button state
     */
    public void mediaTextChange() {
        if(!this.ifIgnoreMediaTextChange)
        {
            this.isEntryMediaDirty = true;
            this.view.setSaveButtonState(this.isEntryDirty());
        }
    }

    /**
     * get the content of the text box
     * @return CharSequence
     */
    public CharSequence getEntryTextContent() {
        return this.isEditingEntry? this.entryEditing.content : this.templateEditing.content;
    }

    /**
     * get the entry font name
     * @return String
     */
    public String getEntryFont() {
        return this.isEditingEntry? this.entryEditing.font : this.templateEditing.font;
    }

    /**
     * get the style object of current editing entry
     * @return EntryStyle
     */
    public EntryStyle getEntryStyle() {
        return this.isEditingEntry? EntryStyle.getEntryStyleByName(this.entryEditing.style, null, this.view):EntryStyle.getEntryStyleByName(this.templateEditing.style, null, this.view);
    }

    /**
     * get the database
     * @return DataBox
     */
    public DataBox getDataBox() {
        return this.box;
    }

    /**
     * set the prepared template into current editing entry
     * @param template EntryTemplate
     * @param ifFillNow boolean
     * if ifFillNow then set everything else need to set
     */
    public void setEntryByTemplate(EntryTemplate template, boolean ifFillNow)
    {
        this.entryEditing.category = template.category;
        this.entryEditing.font = template.font;
        this.entryEditing.style = template.style;
        if(ifFillNow)
        {
            // When filling now, the template text only replaces an empty text box. Category, font
            // and style are always replaced.
            if(TextUtils.isEmpty(this.view.getEntryText()))
                this.entryEditing.content = template.content;
            this.view.fillEntry(true);
        }
        else
            this.entryEditing.content = template.content;
    }

    /**
     * @param id int
     */
    public void setEntryCategoryId(int id) {
        if(!this.isEditingEntry)
            this.templateEditing.category = id;
        else
            this.entryEditing.category = id;
        this.isEntryTextDirty = true;
        this.view.setSaveButtonState(true);
    }

    /**
     * @return int
     */
    public int getEntryCategoryId() {
        return this.isEditingEntry?this.entryEditing.category:this.templateEditing.category;
    }

    /**
     * set style by index of the background set
     * @param style String
     */
    public void setEntryStyle(String style)
    {
        if(this.isEditingEntry)
            this.entryEditing.style = style;
        else
            this.templateEditing.style = style;
        this.isEntryTextDirty = true;
        this.view.fillEntry(false);
        this.view.setSaveButtonState(true);
    }

    /**
     * get the categories of entry background style
     * @param ctx Context
     * @return String[][]
     */
    public String[][] getStyleCategories(Context ctx)
    {
        ArrayList<String> setNames = new ArrayList<String>();
        ArrayList<String> setPackageNames = new ArrayList<String>();
        setNames.add(ctx.getString(R.string.editView_label_presetStyleCategoryName));
        // Slot 0 is the preset set, with an empty package name. Names and package names are kept
        // in parallel by index.
        setPackageNames.add("");
        ArrayList<ApplicationInfo> setPackages = PR.Methods.getResourcePackageInvolved(ctx, "com.quavetro.magicHat.journal.backgroundSet");
        if(setPackages != null && setPackages.size()>0)
        {
            Context packageContext = null;
            AttributeParser attributeParser;
            String categoryName = null;
            int count = setPackages.size();
            ApplicationInfo setPackage;
            for(int i=0;i<count;i++)
            {
                setPackage = setPackages.get(i);
                setPackageNames.add(setPackage.packageName);
                try {
                    packageContext = ctx.createPackageContext(setPackage.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    attributeParser = new AttributeParser(packageContext);
                    categoryName = attributeParser.getString("backgroundSetCategoryName");
                    if(categoryName == AttributeParser.STRING_NOT_FOUND)
                    {
                        // A single space keeps the two lists aligned when a package has no
                        // readable name or cannot be opened.
                        setNames.add(" ");
                    }
                    else
                    {
                        setNames.add(categoryName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    setNames.add(" ");
                }
            }
        }

        // Row 0 holds the display names and row 1 the matching package names, for example
        // result[1][0] = "".
        String[][] result = new String[2][setNames.size()];
        int count = setNames.size();
        for(int i=0;i<count;i++)
        {
            result[0][i] = setNames.get(i);
            result[1][i] = setPackageNames.get(i);
        }
        return result;
    }

    /**
     * extract the part that indicate the preset
     * @return String
     */
    public String getStyleCategoryUsed()
    {
        // The style has the form "package:index". For example, "pkg:5" gives "pkg", and a style
        // without ':' gives "".
        int index = this.entryEditing.style.indexOf(':');
        if(index == -1)
            return "";
        else
            return this.entryEditing.style.substring(0,index);
    }

    /**
     * @return int
     */
    public int getStyleUsedIndex()
    {
        int index = this.entryEditing.style.indexOf(':');
        int result = 0;
        try{
            // "pkg:5" and "5" both give 5. Any unparsable index gives 0.
            if(index == -1)
                result = Integer.parseInt(this.entryEditing.style);
            else
                result = Integer.parseInt(this.entryEditing.style.substring(index+1));
        }catch(NumberFormatException e)
        {
        }
        return result;
    }

    /**
     * @param moodId int
     */
    public void setMood(int moodId) {
        this.entryEditing.mood = moodId;
        this.isEntryTextDirty = true;
        this.view.setSaveButtonState(true);
    }

    /**
     * @return int
     */
    public int getMood() {
        return this.entryEditing.mood;
    }

    /**
     * set this to true before setting global text/style of TextContent
     */
    public void setIgnoreEntryTextChange()
    {
        this.ifIgnoreEntryTextChange = true;
    }

    /**
     * @return boolean
     */
    public boolean getIgnoreEntryTextChange()
    {
        return this.ifIgnoreEntryTextChange;
    }

    /**
     * set this to true before setting global comment of ThumbNail media
     * @param ifIgnore boolean
     */
    public void setIgnoreMediaTextChange(boolean ifIgnore)
    {
        this.ifIgnoreMediaTextChange = ifIgnore;
    }

    /**
     * @param savedPath String
     * @param ifNeedCopy boolean
     * @param mediaType int
     * implementation of add media to current entry under editing.
     * the processing thread is activated prepare for copying script
     *
     * will show "Media processing" message
     */
    public void processMedia(String savedPath, boolean ifNeedCopy, int mediaType)
    {
        Bundle extras = new Bundle();
        extras.putString(MSG_EXTRA_SAVING_PATH_STRING, savedPath);
        extras.putBoolean(MSG_EXTRA_IF_COPY_BOOLEAN, ifNeedCopy);
        extras.putInt(MSG_EXTRA_MEDIA_TYPE_INT, mediaType);
        // The entry date travels with the message so the worker can build the media folder from
        // it.
        extras.putLong(MSG_EXTRA_ENTRY_DATE_LONG, this.entryEditing.createdDate);

        this.view.showMediaProcessingDialog();

        // This needs the worker handler created in threadUnderlyingProcessor.run. The dialog shown
        // here is hidden by runnableHideProgressBar once the worker finishes.
        Message msg = handlerUnderlyingProcessor.obtainMessage(MSG_TYPE_MEDIA);

        msg.setData(extras);
        handlerUnderlyingProcessor.sendMessage(msg);
    }

    /**
     * get the ThumbnailSize from SPC
     * @return Rect
     */
    public Rect getThumbnailSize()
    {
        return PR.Methods.getThumbnailSize(this.spc,this.view);
    }

    /**
     * save the comment of the media under editing
     * @param mediaType int
     * @param position int
     */
    public void saveMedia(int mediaType, int position)
    {
        if(this.isEntryMediaDirty)
        {
            ArrayList<Media> targetArray = null;

            switch(mediaType)
            {
                case 1:

                    //check if audio is under processing
                    this.stopRecordAudio();

                    targetArray = this.audioToEdit;
                    break;
                case 2:
                    targetArray = this.videoToEdit;
                    break;
                case 3:
                    targetArray = this.imageToEdit;
                    break;
                default:
                    return;
            }

            // An invalid position returns early, and the media dirty flag stays set.
            if(position < 0 || position >= targetArray.size())
                //NO THIS MEDIA
                return;
            Media target = targetArray.get(position);

            target.comment = view.getMediaComment();
            if(target.save(this.box))
                this.view.showToastMessage(R.drawable.global_toast_done, view.getString(R.string.editView_toast_message_saveMediaDone), Toast.LENGTH_SHORT);
            else
                this.view.showToastMessage(R.drawable.global_toast_error, view.getString(R.string.editView_toast_message_saveMediaFailed), Toast.LENGTH_SHORT);

            // The flag is cleared even if the database save failed. Only the toast reports the
            // failure.
            this.isEntryMediaDirty = false;
            this.view.setSaveButtonState(this.isEntryDirty());
        }
    }

    /**
     * @param mediaType int
     * @param selection int
     */
    public void deleteMedia(int mediaType, int selection)
    {
        ArrayList<Media> targetArray = null;

        switch(mediaType)
        {
            case 1:
                targetArray = this.audioToEdit;
                break;
            case 2:
                targetArray = this.videoToEdit;
                break;
            case 3:
                targetArray = this.imageToEdit;
                break;
            default:
                return;
        }

        if(selection < 0 || selection >= targetArray.size())
            //NO THIS MEDIA
            return;
        Media target = targetArray.get(selection);
        // The item is removed from the list only after the database delete succeeds, so the list
        // and database stay in step.
        if(target.delete(this.box, false))
        {
            //DELETE MEDIA FINISHED
            targetArray.remove(selection);
            this.view.refreshMediaList();
        }
    }

    /**
     * the processing thread is activated
     * according to the message from a handler, the model management will take action based on the info
     * the actions are copying and saving media under the app folder, and looking up the address of a location
     *
     **/
    private Thread threadUnderlyingProcessor = new Thread(){

        BitmapFactory.Options bitmapOptions = null;

        @Override
        public void run() {
            //initialize bitmap options
            this.bitmapOptions = new BitmapFactory.Options();
            this.bitmapOptions.inSampleSize = 2;

            Looper.prepare();
            // handlerUnderlyingProcessor is only assigned here, after Looper.prepare() on the
            // worker thread. Anything that sends to it needs the thread started and this line
            // reached. The thread is only started when editing an entry.
            handlerUnderlyingProcessor = new Handler(){

                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    switch(msg.what)
                    {
                        case MSG_TYPE_MEDIA:
                            String savingPath = data.getString(MSG_EXTRA_SAVING_PATH_STRING);
                            boolean ifCopy = data.getBoolean(MSG_EXTRA_IF_COPY_BOOLEAN);
                            int mediaType = data.getInt(MSG_EXTRA_MEDIA_TYPE_INT);
                            long entryDate = data.getLong(MSG_EXTRA_ENTRY_DATE_LONG);
                            processMedia(savingPath, ifCopy, mediaType, entryDate);
                            // The progress dialog is hidden after every media message, whether the
                            // copy or save succeeded or failed.
                            handlerMain.post(runnableHideProgressBar);
                            break;
                        case MSG_TYPE_ADDRESS:
                            Address nearest = Address.getNearest(box, data.getDouble(MSG_EXTRA_LATITUDE_DOUBLE), data.getDouble(MSG_EXTRA_LONGITUDE_DOUBLE));
                            if(nearest != null)
                            {
                                // A match from the stored address table sets writtenAddress, but,
                                // unlike the GPS path, it does not set the dirty flag or refresh
                                // the UI.
                                entryEditing.writtenAddress = nearest.address;
                                String toastMessage = view.getString(R.string.editView_toast_message_addressMatched, nearest.name);
                                showToastMessage(R.drawable.global_toast_info, toastMessage, Toast.LENGTH_SHORT);
                            }
                            else
                            {
                                String result = PR.Methods.getAddressByGPS(data.getDouble(MSG_EXTRA_LATITUDE_DOUBLE), data.getDouble(MSG_EXTRA_LONGITUDE_DOUBLE), view);
                                // A null or empty result from the GPS lookup leaves the current
                                // address unchanged.
                                if(result != null && !"".equals(result))
                                {
                                    entryEditing.writtenAddress = result;
                                    isEntryTextDirty = true;
                                    handlerMain.post(runnableRefreshUI);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                /**
                 * show toast message
                 * @param icon int
                 * @param message String
                 * @param length int
                 */
                private void showToastMessage(int icon, String message, int length) {
                    // What value 1 matches the single case handled by the main handler, which
                    // shows the toast on the UI thread.
                    Message msg = handlerMain.obtainMessage(1);
                    Bundle data = new Bundle();
                    data.putInt("icon", icon);
                    data.putInt("length", length);
                    data.putString("message", message);
                    msg.setData(data);
                    handlerMain.sendMessage(msg);
                }

                /**
                 * refresh media list and editing mode
                 * whether copy or not, this function is the same
                 * @param savedPath String
                 * @param ifNeedCopy boolean
                 * @param mediaType int
                 * @param targetDate long
                 */
                private void processMedia(String savedPath, boolean ifNeedCopy, int mediaType, long targetDate) {
                    // The path must contain '/'. Otherwise nothing is added, though the caller
                    // still hides the progress dialog.
                    if(savedPath==null || savedPath.lastIndexOf('/')==-1)
                        return;
                    String targetPath = savedPath;
                    if(ifNeedCopy)
                    {
                        //GENERATE FILE PATH
                        targetPath = new StringBuilder(String.valueOf(Media.generateMediaFolderPath(targetDate, mediaType, 2))).append(PR.Methods.generateRandomFileName()).append(savedPath.lastIndexOf('.') > savedPath.lastIndexOf('/') ? savedPath.substring(savedPath.lastIndexOf('.')) : "").toString();

                        //COPY, calling model's interface
                        if(!PR.Methods.copyFile(savedPath, new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(targetPath).toString()))
                        {
                            showToastMessage(R.drawable.global_toast_error, view.getString(R.string.editView_toast_message_mediaCopyFailed), Toast.LENGTH_LONG);
                            return ;
                        }
                    }
                    if(mediaType==3 || mediaType==2)
                    {
                        // Thumbnails are made only for image (3) and video (2).
                        Media.generateThumbnail(targetPath, mediaType, spc, view);
                    }

                    //save into DB
                    Media target = new Media();
                    target.path = targetPath;
                    target.entryId = entryEditing.id;
                    target.type = mediaType;
                    target.isValid = true;
                    File f = new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(target.path).toString());
                    target.size = f.length();
                    boolean succeed = target.save(box);
                    if(!succeed)
                    {
                        showToastMessage(R.drawable.global_toast_error, view.getString(R.string.editView_toast_message_insertMediaFailed), Toast.LENGTH_LONG);

                        //delete media preview&gallery
                        f.delete();
                        if(mediaType==3)
                        {
                            new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(Media.getNameForThumbNailPreview(target.path, target.type)).toString()).delete();
                            new File(new StringBuilder(String.valueOf(PR.Methods.getSDcardPath())).append(Media.getNameForThumbNailGallery(target.path, target.type)).toString()).delete();
                        }
                    }
                    else
                    {
                        switch(target.type)
                        {
                            case 1:
                                audioToEdit.add(target);
                                break;
                            case 2:
                                videoToEdit.add(target);
                                break;
                            case 3:
                                imageToEdit.add(target);
                                break;
                            default:
                                break;
                        }
                        // The lists are changed on the worker thread, and the UI refresh is posted
                        // to the main thread afterwards.
                        handlerMain.post(runnableRefreshUI);
                    }
                }
            };
            Looper.loop();
        }
    };

    /**
     * finish the process, hide the media processing dialog
     */
    protected Runnable runnableHideProgressBar = new Runnable(){
        @Override
        public void run() {
            view.hideMediaProcessingDialog();
        }
    };

    /**
     * finish other's task, refresh and update UI
     */
    protected Runnable runnableRefreshUI = new Runnable(){

        @Override
        public void run() {
            //update save button state
            view.setSaveButtonState(isEntryDirty());

            //refresh UI
            view.refreshMediaList();
        }
    };
}
