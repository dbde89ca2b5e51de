/*
 * Handles the home screen's taps, tracks the portrait animation and holds the sync service
 * connection. The ServiceConnection callbacks set and clear the binder that the sync button uses,
 * and the animation callbacks swap the portrait on each repeat. Creating a new entry launches the
 * editor and marks the view's data as changed.
 */
package com.quavetro.journal3.controllers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.quavetro.journal3.EditView;
import com.quavetro.journal3.HomeView;
import com.quavetro.journal3.R;
import com.quavetro.journal3.SyncServiceBinder;
import com.quavetro.journal3.models.HomeModel;

public class HomeController implements View.OnClickListener, Animation.AnimationListener, ServiceConnection
{
	// *** Member Variable ***
	private HomeView view = null;
	private HomeModel model = null;
	/**
	 * False until the first animation end, so onAnimationStart clears the portrait only before
	 * that point.
	 */
	private boolean animationInitialized = false;
	private SyncServiceBinder serviceBinder = null;

	// **********
	// Constructor
	// **********
	public HomeController(HomeView view, HomeModel model)
	{
		this.view = view;
		this.model = model;
	}

	// **********
	// Abstract Method From OnClickListener
	// **********
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.homeView_imageView_portrait:
				this.view.refreshPortrait();
				break;
			case R.id.homeView_linearLayout_quote:
				this.view.refreshQuote();
				break;
			case R.id.homeView_button_sync:
				try
				{
					// serviceBinder is null until the service connects and again after it
					// disconnects; the tap then says the service is busy.
					if (this.serviceBinder == null)
						Toast.makeText(view, R.string.syncMessage_serviceBusy, Toast.LENGTH_SHORT).show();
					else
						this.serviceBinder.startSync();
				}
				catch (RemoteException e)
				{
					// A RemoteException from startSync is shown as a failed-sync toast.
					Toast.makeText(view, R.string.syncMessage_syncFailed, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.homeView_button_new:// Intent to create new entry
				Intent intent = new Intent(view, EditView.class);
				intent.setAction("com.quavetro.journal.action.CREATE_JOURNAL");
				view.startActivity(intent);
				// The view is marked as changed right after the editor is launched, not when the
				// editor finishes.
				this.view.setDataChanged();
				break;
		}
	}

	// **********
	// Abstract Method From AnimationListener
	// **********

	@Override
	public void onAnimationEnd(Animation animation)
	{
		this.animationInitialized = true;
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		// Each repeat of the animation asks the model for the next portrait, passing it the view.
		this.view.setPortrait(this.model.getNextPortrait(this.view));
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		if (!this.animationInitialized)
			this.view.setPortrait(null);// Clear the initial portrait before the first cycle
	}

	// **********
	// Abstract Method From ServiceConnection
	// **********
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// asInterface turns the raw binder into the sync interface that the sync button calls.
		this.serviceBinder = SyncServiceBinder.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		this.serviceBinder = null;
	}
}
