/*
 * Runs a short location search per broadcast and hands one fix to the application. onReceive sets
 * the shared fields, registers this object with the network and GPS providers, and posts
 * stopGpsSearch for LOCATION_SEARCH_DURATION later. onLocationChanged keeps the most accurate fix
 * in lastBestLocation and ends early on a good one; otherwise stopGpsSearch sends the best fix
 * found.
 */
package cc.zalroria.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cc.zalroria.android.CCApplication;
import cc.zalroria.utils.CCUtils;

import java.util.ArrayList;

public class LocationSearchReceiver extends BroadcastReceiver implements LocationListener {

	public static final int INTENT_FIND_LOCATION_CODE = 321;
	public static final long LOCATION_CHECK_INTERVAL = 300000;//5 minutes
	public static final long LOCATION_SEARCH_DURATION = 20000;
	public static final long ACCURACY_TRESHOLD = 35;
	public static final String MANUAL_TRIGGER = "LOCATION_SEARCH_MANUALLY_TRIGGERED";
	public final String LOG_TAG = getClass().getCanonicalName();
	
	public Location lastBestLocation;
	public ArrayList<Location> locationHistory;
	LocationManager locationManager;
	boolean manualTrigger = false;
	private CCApplication ccApp;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i(LOG_TAG, "starting location search");
		
		ccApp = (CCApplication) context.getApplicationContext();
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationHistory = ccApp.locationHistory;
		
		
		// Reset to false without the extra, so a value from an earlier broadcast does not carry
		// over.
		if(intent.hasExtra(MANUAL_TRIGGER)){
			manualTrigger = intent.getExtras().getBoolean(MANUAL_TRIGGER);
		}else{
			manualTrigger = false;
		}
		
		
		// Time and distance minimums of 0 ask for every update; fixes from both providers compete
		// for lastBestLocation.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				0,
				0,
				this);
		
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				0,
				0,
				this);
		
		
		gpsStopHandler.postDelayed(stopGpsSearch, LOCATION_SEARCH_DURATION);
		
	}
	
	private final Handler gpsStopHandler = new Handler();

	// ends the search after the timeout and sends the best location found so far
	private final Runnable stopGpsSearch = new Runnable(){
		@Override
		public void run() {
			// No fix arrived in time, so a last known location from CCUtils is sent instead.
			if(lastBestLocation == null){
				lastBestLocation = CCUtils.findMostAccurateLastKnownLocation(ccApp);
			}
			
			ccApp.addAndSendLocations(lastBestLocation, manualTrigger);
			locationManager.removeUpdates( LocationSearchReceiver.this );
		}
	};
	
	
	@Override
	public void onLocationChanged(Location _location) {
		
		CCUtils.locationToLog(_location, LOG_TAG + ".location", "Received Location");
		
		
		if(lastBestLocation == null){
			lastBestLocation = _location;
		}else{
			// Accuracy is a radius in meters, so smaller wins: a new 30 replaces a best of 50.
			if(lastBestLocation.getAccuracy() > _location.getAccuracy()){
				lastBestLocation = _location;
			}
		}
		
		// A 40 m fix ends the search at once; a 120 m fix is only a candidate. Removing the
		// callback keeps the timer from sending a second location.
		if(_location.getAccuracy() < 90.0F){
			gpsStopHandler.removeCallbacks( stopGpsSearch );
			locationManager.removeUpdates( this );
			ccApp.addAndSendLocations(_location, manualTrigger);
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
		
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}
}
