package com.quavetro.journal3.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import com.quavetro.journal3.HomeView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.data.DataBox;
import com.quavetro.journal3.data.PR;
import com.quavetro.journal3.data.SPC;
import com.quavetro.journal3.entities.Quote;
import com.quavetro.journal3.parents.MVCStepsModel;

import java.io.File;
import java.util.Calendar;

public class HomeModel implements MVCStepsModel{
	
	//============================ variable declared =====================================	
	String previousPortrait = null;
	/**
	 * Fields are package-private and have no accessors here.
	 */
	HomeView view = null;
	File portraitFolder = null;
	SPC spc = null;
	DataBox box = null;
	
	//================================== init =====================================
	/**
	 * construct function for initialize the object which is the model 
	 * for Home screen of the application
	 * @param in_view the view instance
	 */
	public HomeModel(HomeView in_view){
		view = in_view;		
		spc = new SPC(view);
		box = new DataBox(view);
		
		//<initialize the portrait folder>
		portraitFolder = new File(view.getDatabasePath("umDB").getParentFile().getParent() + 
    			File.separatorChar + "programFiles" + File.separatorChar + "portraits");
    	if(!portraitFolder.exists()){// now we have not create the portrait folder
    		portraitFolder.mkdirs();
    	}			
	}
	
	@Override
	public void finalizeModel() {
		if(box != null){
			box.close();
			box = null;
		}		
	}
	
	//=============================== functions of returning data to views ======================================
	public Bitmap getDefaultPortrait(Context context){		
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.start_view_default_portrait);
	}
	
	public Bitmap getNextPortrait(Context context){		
		Bitmap bmp;
		
		//=>get the portrait names:
		String[] portraits = portraitFolder.list();
		
		//=>use the default portrait:
		//		*in case of empty folder
		if(portraits == null || portraits.length == 0){
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.start_view_default_portrait);
		}
				
		//=>in case of one portrait exist:
		if(portraits.length == 1){
			bmp = BitmapFactory.decodeFile(portraitFolder.getAbsolutePath() +File.separator + portraits[0]);
			return bmp;
		}		
		
		//=>in case of portraits exist:
		//first: create the random integer
		int rand = (int)(Math.random() * 100);			
		// Gives an index in 0..length-1. The spread is uneven when 100 is not a multiple of the
		// count; with 3 portraits, index 0 gets 34 of the 100 values.
		rand = rand % portraits.length;
		
		//second: get the portrait by getting the random int
		if(previousPortrait == null){//first time refresh
			previousPortrait = portraits[rand];
		}else{//in case of non-first time refresh
			//recreate the random number if it is the same with the previous
			while(previousPortrait.equals(portraits[rand])){
				rand = (int)(Math.random() * 100);
				rand = rand % portraits.length;
			}
			previousPortrait = portraits[rand];			
		}
		bmp = BitmapFactory.decodeFile(portraitFolder.getAbsolutePath() +File.separator + previousPortrait);
		return bmp;
	}
	
	public Spannable getDisplayDate(){
		Calendar c = Calendar.getInstance();
		String dd = c.get(Calendar.DATE) + "";//ex: 13
		String dayM = PR.Methods.getMonthNameShort(view, c.get(Calendar.MONTH)) + "  ";
		String dayD = dayM + dd + "  " + PR.Methods.getDayOfWeekNameShort(c.get(Calendar.DAY_OF_WEEK), view);//ex: Wed		
		Spannable displayDate = new SpannableString(dayD);		
		// Enlarges only the day number, which sits right after the month text and its two spaces.
		// In "Mar  13  Wed" the span covers "13".
		displayDate.setSpan(new RelativeSizeSpan(1.6f), dayM.length(), dayM.length() + dd.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);		
		return displayDate;
	}
	
	
	public int getEntryPreviewMode(){
		// Unboxing throws if preference 112 is unset or not an Integer.
		return (Integer)spc.getPreferences(SPC.intGlobalEntryPreviewMode);
	}
	
	//=========== Database Layer ===============//
	
	public Quote fetchQuote(){
		return Quote.fetch(box, view);
	}

		
	//Class END -> HomeModel
}
