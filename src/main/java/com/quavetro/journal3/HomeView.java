/*
 * Drives the home screen: it creates a HomeModel and a HomeController, inflates the layout, and
 * sends clicks on the quote area, the new and sync buttons and the portrait, plus the portrait
 * animation's events, to the controller. initializeMVC must run before initializeWidgets, because
 * the widgets register the controller as listener and read the display date from the model. On
 * start it starts and binds SyncService, plays the portrait fade and shows a quote fetched from
 * the model.
 */
package com.quavetro.journal3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.journal3.controllers.HomeController;
import com.quavetro.journal3.entities.Quote;
import com.quavetro.journal3.models.HomeModel;
import com.quavetro.journal3.parents.ViewBase;

public final class HomeView extends ViewBase {

	private HomeController controller			=null;
	private HomeModel model						=null;
	
	private ImageView  imageViewPortrait		= null;
	private AlphaAnimation animationPortraitChanged=null;
	private TextView textViewQuoteAuthor		= null;
	private TextView textViewQuoteContent		= null;
	
	@Override
	public void initializeMVC() {
		// The controller takes the model in its constructor, so the model is built first.
		model 		= new HomeModel(this);
		controller 	= new HomeController(this,model);
	}

	@Override
	public void finalizeMVC() {
		model.finalizeModel();
	}

	@Override
	public void startView() {
		Intent syncService = new Intent(this,SyncService.class);
		startService(syncService);
		
		// Bound through the application context with the controller as the ServiceConnection; the
		// startService call before it keeps the service running on its own, not only while bound.
		getApplicationContext().bindService(syncService,controller,BIND_AUTO_CREATE);
		
		refreshPortrait();
		refreshQuote();
	}

	@Override
	public void initializeWidgets() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_view);
		
		findViewById(R.id.homeView_linearLayout_quote).setOnClickListener(controller);
		findViewById(R.id.homeView_button_new).setOnClickListener(controller);
		findViewById(R.id.homeView_button_sync).setOnClickListener(controller);
		
		imageViewPortrait=(ImageView) findViewById(R.id.homeView_imageView_portrait);
		imageViewPortrait.setOnClickListener(controller);
		
		textViewQuoteAuthor=(TextView) findViewById(R.id.homeView_textView_quoteSpeaker);
		textViewQuoteContent=(TextView) findViewById(R.id.homeView_textView_quoteContent);
		
		// Fades from opaque to transparent in 600 ms, then one reversed repeat fades it back, so
		// each refresh takes 1200 ms in all.
		animationPortraitChanged = new AlphaAnimation(1f,0f);
		animationPortraitChanged.setRepeatCount(1);
		animationPortraitChanged.setRepeatMode(Animation.REVERSE);
		animationPortraitChanged.setDuration(600);
		animationPortraitChanged.setAnimationListener(controller);
		
		TextView displayDate=(TextView) findViewById(R.id.homeView_textView_date);
		displayDate.setText(model.getDisplayDate());
	}
	
	public void refreshPortrait(){
		// Only plays the fade; the image itself changes only through setPortrait.
		imageViewPortrait.startAnimation(animationPortraitChanged);
	}
	
	public void setPortrait(Bitmap target){
		imageViewPortrait.setImageBitmap(target);
	}
	
	public void setPortrait(int targetRsc){
		imageViewPortrait.setImageResource(targetRsc);
	}

	public void refreshQuote(){
		Quote quote=model.fetchQuote();
		textViewQuoteAuthor.setText(quote.author);
		textViewQuoteContent.setText(quote.content);
	}
	
	public void setDataChanged(){
		// getParent is null when this activity is not embedded in another, and the cast expects
		// the embedding activity to be a StartView.
		StartView parent = (StartView) getParent();
		if(parent != null)
			parent.setDataChanged();
	}
	
}
