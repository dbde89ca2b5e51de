/*
 * Answers a location request broadcast by listening for updates from the enabled providers, using
 * network only while a connection is active. It replies with a SEND_LOCATION broadcast that
 * carries latitude and longitude extras, or no extras when nothing was found. goAsync keeps the
 * receiver alive until the reply. The first usable fix from any listener sends the reply and
 * cancels a 10-second timeout; otherwise the timeout falls back to last known locations. Sending
 * clears mPendingResult, so later listener callbacks do nothing, and the callbacks and the timeout
 * share the fields on the main looper.
 */
package com.quavetro.journal3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;

public final class LocationGetterBroadcast extends BroadcastReceiver{

	/**
	 * Both extras are doubles and are put only when a location was found, so a reply without them
	 * means failure.
	 */
	public static final String EXTRA_LATITUDE_DOUBLE	= "extraLatitude";
	public static final String EXTRA_LONGITUDE_DOUBLE	= "extraLongitude";
	
	private boolean isNetworkAvailable   				= false;
	private boolean isGPSSupported          			= false;
	private boolean isPassiveSupported      			= false;
	private boolean isNetworkSupported      			= false;
	
	private LocationListener gpsListener      			= null;
	private LocationListener networkListener  			= null;
	private LocationListener passiveListener  			= null;
	
	private LocationManager  mLocationManager			= null;
	private Location locationFetched 					= null;
	
	private Context mContext							= null;
	private Handler mHandler							= null;
	private PendingResult mPendingResult				= null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.quavetro.journal.broadcast.REQUEST_LOCATION".equals(action)){
			// kept alive until the result is sent
			mPendingResult = goAsync();
			prepare(context);
			startReceivingLocationUpdates();
		}
	}
	
	private void prepare(Context context) {
		ConnectivityManager connectiveManager= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mContext=context;

		// Network counts as available only when a connectivity service exists and reports an
		// active network; the network listener needs this as well as an enabled provider.
		isNetworkAvailable  = ((connectiveManager != null) && connectiveManager.getActiveNetworkInfo() != null);
		isGPSSupported            = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkSupported   	  = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		isPassiveSupported        = mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		// A listener is created only for an enabled provider; a null listener marks a provider
		// that every later step skips.
		if(isGPSSupported)
			gpsListener      = new LocationListener(LocationManager.GPS_PROVIDER);
		if(isPassiveSupported)
			passiveListener  = new LocationListener(LocationManager.PASSIVE_PROVIDER);
		
		if(isNetworkSupported && isNetworkAvailable)
			networkListener  = new LocationListener(LocationManager.NETWORK_PROVIDER);
	}

	private void startReceivingLocationUpdates(){
		if(mLocationManager != null) {
            try {
        		if(networkListener!=null)
        			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0f, networkListener); 
            } catch(Exception e){
            	// A provider whose registration throws loses its listener, so the timeout and
            	// stopReceivingLocationUpdates leave it alone.
            	networkListener=null;
            }
            try {
            	// With GPS disabled gpsListener is null, the call throws on the null listener and
            	// the catch leaves it null; the passive block below behaves the same way.
            	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, gpsListener); 
            } catch (Exception e){
            	gpsListener=null;
            }
            try{
            	mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0f, passiveListener); 
            } catch (Exception e){
            	passiveListener=null;
            }
    	}
    	// onReceive runs on the main thread, so the listener callbacks and this 10000 ms timeout
    	// all run on the main looper; a usable fix before then removes the timeout.
    	mHandler = new Handler(mContext.getMainLooper());
    	mHandler.postDelayed(runnableGPSCloser,10000);
	}
	
	/**
	 * Timeout path: it takes the last known location of the first registered provider that has
	 * one, in the order GPS, network, passive. It then stops all updates and replies with or
	 * without coordinates.
	 */
	Runnable runnableGPSCloser = new Runnable(){
		@Override
		public void run() {
			Location lastKnownLocation=null;
			if(gpsListener!=null)
				lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(lastKnownLocation == null && networkListener!=null)
				lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(lastKnownLocation == null && passiveListener!=null)
				lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			stopReceivingLocationUpdates();
			if(lastKnownLocation != null){
				locationFetched = lastKnownLocation;
				sendLocationResult(true);
			} else
				sendLocationResult(false);
		}
	};
	
	/**
	 * Replies once per request: finishing the PendingResult releases the receiver, and clearing it
	 * makes later listener callbacks ignore their fixes. When found is true, locationFetched must
	 * already be set.
	 */
	public void sendLocationResult(boolean found){
		Intent result = new Intent("com.quavetro.journal.broadcast.SEND_LOCATION");
		if(found){
			result.putExtra(EXTRA_LATITUDE_DOUBLE,locationFetched.getLatitude());
			result.putExtra(EXTRA_LONGITUDE_DOUBLE,locationFetched.getLongitude());
		}
		mContext.sendBroadcast(result);
		mPendingResult.finish();
		mPendingResult = null;
	}
	
	private void stopReceivingLocationUpdates(){
		if(mLocationManager != null){
			if(networkListener != null)
				mLocationManager.removeUpdates(networkListener);
            if(gpsListener != null)
            	mLocationManager.removeUpdates(gpsListener);
            if(passiveListener != null)
            	mLocationManager.removeUpdates(passiveListener);
    	}
	}
	
    private class LocationListener implements android.location.LocationListener{
        Location mLastLocation;
        String mProvider;
        public LocationListener(String provider){
            mProvider = provider;
            // Each listener keeps one Location object; an accepted fix is copied into it and
            // locationFetched then points at that object.
            mLastLocation = new Location(mProvider);
        }

        public void onLocationChanged(Location newLocation){
            // fixes still queued when the result is sent are dropped
            if(mPendingResult != null && (newLocation.getLatitude()!=0.0d || newLocation.getLongitude()!=0.0d)){
            	 mLastLocation.set(newLocation);
                 locationFetched = mLastLocation;
                 // The timeout is cancelled first so it cannot send a second reply for the same
                 // request.
                 mHandler.removeCallbacks(runnableGPSCloser);
                 sendLocationResult(true);
                 stopReceivingLocationUpdates();
            }
        }
        public void onProviderDisabled(String provider){
        	//doNothing
        }
        public void onProviderEnabled(String provider){
        	//doNothing
        }
        public void onStatusChanged(String provider, int status, Bundle extras){
        	//doNothing
        }
    }
}
