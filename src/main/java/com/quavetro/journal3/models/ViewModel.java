/*
 * Drives a screen that shows one journal entry at a time from an id array given by the caller,
 * stepping forward and back and skipping ids marked -1 after deletion. prepareEntry loads the
 * entry, its media and its weather from the DataBox into shared fields that the getters then read,
 * so initializeModel must run before any getter. Icons, fonts and styles are cached in pairs of
 * parallel lists, a key list and a value list kept at the same indices. The text size comes from
 * preferences and is written back, and the DataBox closed, in finalizeModel.
 */
package com.quavetro.journal3.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import com.quavetro.journal3.ViewView;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.entities.Emotion;
import com.quavetro.journal3.entities.Entry;
import com.quavetro.journal3.entities.EntryCategory;
import com.quavetro.journal3.entities.EntryStyle;
import com.quavetro.journal3.entities.GoogleWeather;
import com.quavetro.journal3.entities.Media;
import com.quavetro.journal3.parents.MVCStepsModel;

import java.util.ArrayList;

public class ViewModel implements MVCStepsModel{
	//================= use from outer callers:==========================
	public final static String EXTRA_ENTRY_START_INT = "entryStart";
	/**
	 * Ordered ids to browse; the start id from EXTRA_ENTRY_START_INT is searched for in this
	 * array.
	 */
	public final static String EXTRA_ENTRY_IDS_INT_ARRAY = "entryIds";
	
	//================ controller member variables ===========================
	private ViewView view = null;
	private int[] entryIds = null;
	/**
	 * Position in entryIds; the navigation methods restore it when a move fails.
	 */
	private int currentEntryIndex = -1;
	/**
	 * One Entry object is reused: prepareEntry only changes its id and reloads it.
	 */
	private Entry entryToDisplay = null;
	private Media[] mediaToDisplay = null;
	/**
	 * Stays -1 until setMediaChoose accepts an index, so the no-argument getMedia needs that call
	 * first.
	 */
	private int currentMediaIndex = -1;
	private GoogleWeather weather = null;
	
	private DataBox box = null;
	private SPC spc = null;
	private int textSize = 0;
	
	private String dateFormat = null;
	private String timeFormat = null;
	
	//================= performance variables ======================
	private ArrayList<Bitmap> bufferCategoryIcon = null;
	private ArrayList<Integer> bufferCategoryId = null;
	private ArrayList<Bitmap> bufferEmotionIcon = null;
	private ArrayList<Integer> bufferEmotionId = null;
	
	private ArrayList<Bitmap> bufferWeatherIcon = null;
	private ArrayList<String> bufferWeatherKeyword = null;
	
	private ArrayList<Typeface> bufferFont = null;
	private ArrayList<String> bufferFontName = null;
	
	private ArrayList<String> bufferStyleName = null;
	private ArrayList<EntryStyle> bufferEntryStyle = null;
	
	
	//===================== init ==============================
	public ViewModel(ViewView in_view){
		view = in_view;
		
		box = new DataBox(view);
		spc = new SPC(view);		
		
		textSize = (Integer)spc.getPreferences(SPC.intViewUITextSize);
		
		bufferCategoryIcon = new ArrayList<Bitmap>();
		bufferCategoryId = new ArrayList<Integer>();
		bufferEmotionIcon = new ArrayList<Bitmap>();
		bufferEmotionId = new ArrayList<Integer>();
		
		bufferWeatherIcon = new ArrayList<Bitmap>();
		bufferWeatherKeyword = new ArrayList<String>();
		
		bufferFont = new ArrayList<Typeface>();
		bufferFontName = new ArrayList<String>();
		
		bufferEntryStyle = new ArrayList<EntryStyle>();
		bufferStyleName = new ArrayList<String>();
	}
	
	public void initializeModel(){
		entryToDisplay = new Entry();
    	
    	//=> entry ids:
    	entryIds = view.getIntent().getIntArrayExtra(EXTRA_ENTRY_IDS_INT_ARRAY);
    	
    	//=> current position
    	if(entryIds == null || entryIds.length < 1){
    		view.finish();
    	}else{//legal situation   		
    		// A start id not found in the array, or no start id at all, leaves the first entry
    		// selected; with ids [12, 7, 30] and start 7 the index becomes 1.
    		long idStart = view.getIntent().getIntExtra(EXTRA_ENTRY_START_INT, -1);
    		currentEntryIndex = 0;
    		if(idStart != -1){//find right id:	    			
	    		for(int i  = 0; i < entryIds.length; i++){
	    			if(idStart == entryIds[i]){
	    				currentEntryIndex = i;
	    				break;
	    			}
	    		}
    		}
    		
    		this.prepareEntry();    		
    		view.setTextSize(textSize);
    	}
	}
	
	@Override
	public void finalizeModel() {
		// The zoomed size is saved so the next screen opens at the same size; the box is closed
		// afterwards, so no database-backed getter may run after this.
		spc.savePreferences(SPC.intViewUITextSize, textSize);
		box.close();
	}
	
	//======================================= preparation to change screen =================================================
	public boolean prepareNextEntry(){
		boolean hasNext = false;		
		// The old index is kept so it can be restored. The scan skips ids set to -1 by
		// deleteEntry: with ids [5, -1, 9] at index 0 it stops at index 2, and if no live id
		// follows the index is put back.
		int backIndex = currentEntryIndex;
		//=>1. check existence of next entry:
		while(currentEntryIndex < entryIds.length - 1){
			currentEntryIndex++;
			if(entryIds[currentEntryIndex] != -1){
				hasNext = true;
				break;
			}else if(currentEntryIndex >= entryIds.length - 1 || entryIds.length <= 1){//have an impossible result
				break;
			}
		}
		
		//prepare data and GUI: 
		if(hasNext){
			// Finding a next id is not enough. If the entry fails to reload, false is returned and
			// the shown entry is prepared again.
			hasNext = this.prepareEntry();
			if(!hasNext){
				currentEntryIndex = backIndex;
				this.prepareEntry();
			}
		}else{
			currentEntryIndex = backIndex;
		}
		return hasNext;
	}
	
	public boolean preparePreviousEntry(){
		boolean hasPrevious = false;		
		int backIndex = currentEntryIndex;
		// Same scan backward; if every earlier slot holds -1, hasPrevious stays false and the
		// index is restored.
		while(currentEntryIndex > 0){
			currentEntryIndex--;
			if(entryIds[currentEntryIndex] != -1){
				hasPrevious = true;
				break;
			}
		}
		
		//prepare data and GUI: 
		if(hasPrevious){
			hasPrevious = this.prepareEntry();
			if(!hasPrevious){
				currentEntryIndex = backIndex;
				this.prepareEntry();
			}
		}else{
			currentEntryIndex = backIndex;
		}
		return hasPrevious;
	}
	
	public boolean prepareEntry(){
		boolean success = true;
		//prepare data and GUI:	
		entryToDisplay.id = entryIds[currentEntryIndex];		
		// Media are fetched before the reload result is known, so they follow the new id even when
		// reload fails.
		mediaToDisplay = Media.fetchAllMedia(entryToDisplay.id, box);
		if(!entryToDisplay.reload(box)){
			success = false;
		}else{
			// Weather is only refreshed after a successful reload; on failure the old value stays
			// until the caller prepares the previous entry again.
			weather = GoogleWeather.fetchWeather(entryToDisplay.id, box);
		}
		return success;
	}
	
	//======================= zoom functions ===============================
	public void zoomText(boolean out){
		if(out){//with number value reduced
			// Shrinking stops at 6, the smallest size reachable; growing has no upper bound.
			if(textSize >= 7){
				textSize--;
			}
		}else{
			textSize++;
		}
		
		view.setTextSize(textSize);
	}
	
	//====================== functions of returning data to views ======================================	
	public Bitmap getCategoryIcon(){
		// Cache lookup in two lists at matching indices. A miss loads the icon from the database
		// and appends it, and entries are never removed for the model's life.
		int size = bufferCategoryId.size();
		for(int i = 0; i < size; i++){	
			if(entryToDisplay.category == bufferCategoryId.get(i)){
				return bufferCategoryIcon.get(i);
			}
		}
		Bitmap bmp = EntryCategory.getIconById(view, box, entryToDisplay.category);
		bufferCategoryId.add(entryToDisplay.category);
		bufferCategoryIcon.add(bmp);
		return bmp;
	}
	
	public Bitmap getWeatherIcon(){
		// No weather record means no icon, and null is returned to the view.
		if(weather != null){
			int size = bufferWeatherKeyword.size();
			for(int i = 0; i < size; i++){	
				if(bufferWeatherKeyword.get(i).equals(weather.icon)){
					return bufferWeatherIcon.get(i);
				}
			}
			Bitmap bmp = GoogleWeather.getIconByKeyword(view, box, weather.icon);
			bufferWeatherKeyword.add(weather.icon);
			bufferWeatherIcon.add(bmp);
			return bmp;
		}		
		return null;				
	}
	
	public Bitmap getMoodIcon(){
		int id = entryToDisplay.mood;
		
		int size = bufferEmotionId.size();
		for(int i = 0; i < size; i++){	
			if(id == bufferEmotionId.get(i)){
				return bufferEmotionIcon.get(i);
			}
		}
		Bitmap bmp;
		bmp = BitmapFactory.decodeResource(view.getResources(), Emotion.getIcon(id));
		bufferEmotionIcon.add(bmp);
		bufferEmotionId.add(id);		
		return bmp;		
	}
	
	public Entry getEntryToDisplay(){
		return this.entryToDisplay;
	}
	
	public CharSequence getDateString(){
		// Both formats are read from preferences once, on first use, and kept for the model's
		// life.
		if(this.dateFormat == null){
			dateFormat = (String)spc.getPreferences(SPC.stringGlobalDateFormat);
	    	timeFormat = (String)spc.getPreferences(SPC.stringGlobalTimeFormat);
		}		
		// An empty time format shows the date alone; otherwise date and time are joined with one
		// space.
		return (("").equals(timeFormat)) ? 
				DateFormat.format(dateFormat, entryToDisplay.createdDate) :
				DateFormat.format(dateFormat + " " + timeFormat, entryToDisplay.createdDate);
	}
	
	public int getMediaCount(){
		return this.mediaToDisplay.length;
	}
	
	public Media getMedia(int index){
		return this.mediaToDisplay[index];
	}
	
	public Media getMedia(){
		return this.mediaToDisplay[this.currentMediaIndex];
	}	
	
	public Rect getThumbnailSize(){
		return PR.Methods.getThumbnailSize(spc, view);
	}
	
	public boolean setMediaChoose(int index){
		boolean result = false;
		// Out-of-range indexes are refused and leave the previous selection in place.
		if(index >= 0 && index < this.mediaToDisplay.length){
			this.currentMediaIndex = index;	
			result = true;
		}
		return result;
	}
	
	public Bitmap getThumbnail(int index){
		return this.mediaToDisplay[index].getThumbnail(view);
	}
	
	public void deleteEntry(){
		// Only a zero result from Entry.delete counts as done. Then the id is reported to the
		// previous screen and marked -1 so navigation skips it.
		if(Entry.delete(entryIds[currentEntryIndex], box, false) == 0){
			//notify the previous screen
			view.appendDeleteList(entryIds[currentEntryIndex]);
			//mark current id as empty and renew the screen
			entryIds[currentEntryIndex] = -1;
			// Tries the next entry first, then the previous one. A failed prepareNextEntry
			// restores the index, so the backward scan starts from the deleted slot; with nothing
			// left the screen closes.
			if(prepareNextEntry() || preparePreviousEntry()){
				view.displayEntry();
			}else{
				view.finish();
			}
		}
	}
	
	public EntryStyle getEntryStyle(){
		int size = bufferStyleName.size();
		
		String target = this.entryToDisplay.style;
		// A null style is cached under the key "0", while the lookup is still given the entry's
		// own style value.
		if(target == null){
			target = "0";
		}
		
		for(int i = 0; i < size; i++){	
			if(target.equals(bufferStyleName.get(i))){
				return bufferEntryStyle.get(i);
			}
		}
		EntryStyle es = EntryStyle.getEntryStyleByName(this.entryToDisplay.style, null, view);
		bufferStyleName.add(target);
		bufferEntryStyle.add(es);
		return es;
	}
	
	public Typeface getFont(){
		int size = bufferFontName.size();
		
		String target = this.entryToDisplay.font;
		// A null font name is treated as "sans" for both the cache key and the lookup.
		if(target == null){
			target = "sans";
		}
		
		for(int i = 0; i < size; i++){	
			if(bufferFontName.get(i).equals(target)){
				return bufferFont.get(i);
			}
		}
		Typeface t = PR.Methods.getTypefaceByName(target, null, view);
		bufferFontName.add(target);
		bufferFont.add(t);
		return t;
	}
	
	public CharSequence getAddressDetail(){
		// Builds "(latitude, longitude)", then a newline, then the written address.
		return "(" + this.entryToDisplay.latitude + ", " + this.entryToDisplay.longitude + ")" + '\n' + this.entryToDisplay.writtenAddress;
	}
}
