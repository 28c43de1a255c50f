/*
 * Uploads the held location list to the server in the background, then checks whether this app's
 * process is in the foreground. If the reply carries discourse objects, it broadcasts the
 * discourse under the update-locations action and clears the list. When the app is not in the
 * foreground, it also broadcasts the last sentence as a notification. A separate notification in
 * the reply is broadcast the same way, whatever the discourse holds. The list is the caller's own
 * object and is cleared in place.
 */
package cc.zalroria.android.api.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;

import cc.zalroria.android.CCApplication;
import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.prophet.ProphetMethods;
import cc.zalroria.prophet.types.ProphetResponse;
import cc.zalroria.types.Sentence;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the collected locations to Prophet and broadcasts the updated discourse.
 */
public class SendLocationsTask extends AsyncTask<Boolean, String, ProphetResponse> {
	private static String LOG_TAG = SendLocationsTask.class.getCanonicalName();
	/**
	 * Each run's doInBackground sets it and its onPostExecute reads it.
	 */
	private boolean appInForeground = false;
	
	CCApplication ccApp;
	ArrayList<Location> locations;

	/**
	 * The list is kept by reference, so clearing it in onPostExecute empties the caller's list
	 * too.
	 */
	public SendLocationsTask (CCApplication _context, ArrayList<Location> _locations) {
		this.ccApp = _context;
		this.locations = _locations;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected ProphetResponse doInBackground(Boolean... params) {
		ProphetAPI prophetAPI = ccApp.prophetApi;

		boolean isManuallyTriggered = false;
		if (params.length > 0) {
			// The first parameter marks a manual trigger and is forwarded to updateLocations. It
			// defaults to false when none is given.
			isManuallyTriggered = params[0];
		}

		ProphetResponse results = null;
		try {
			// An empty list skips the request, so null is returned and onPostExecute only logs an
			// error.
			if (locations.size() > 0) {
				results = prophetAPI.updateLocations(locations, isManuallyTriggered);

				// have a valid requrst with valid response
				if (results.getMetaData().getStatusCode() != 200 )
					Log.w(LOG_TAG, "Location update is not successful");
			}
		} catch (Exception e) {
			// Returning null here skips the foreground check. onPostExecute then takes the null
			// branch and never reads the flag.
			Log.e("SendLocationTask", "Sending location was not successful");
			return null;
		}
		
		ActivityManager activityManager = (ActivityManager)ccApp.getSystemService(Context.ACTIVITY_SERVICE);

		// The flag is reset before the scan. It becomes true only when a foreground process's name
		// matches the package name, ignoring case.
		appInForeground = false;
		List< ActivityManager.RunningAppProcessInfo > procInfos = activityManager.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++)
		{
		  if (procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
		  {
		    Log.i("Foreground App", procInfos.get(i).processName);
			if(ccApp.getPackageName().equalsIgnoreCase(procInfos.get(i).processName)){
				appInForeground = true;
			}
		    
		  }
		}
		
		return results;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(ProphetResponse _result) {
		if (_result == null)
			Log.e(LOG_TAG, "Something wrong in reply from locationUpdate. Result is null");

		else {
			// there is new information about my discourse
			if (_result.getDiscourse().getDiscourseObjects().size() > 0)
			{
				// The notification broadcast happens only while the app is not in the foreground.
				// The discourse broadcast below goes out either way.
				if(!appInForeground){
					makeNotification(_result.getDiscourse().getLastSentence());
					}
				// Receivers pick this up by the update-locations action name and read the
				// discourse under INTENT_DISCOURSE.
				Intent broadcast = new Intent();
				broadcast.setAction(ProphetMethods.METHOD_UPDATE_LOCATIONS.toString());
				broadcast.putExtra(CCApplication.INTENT_DISCOURSE, (Parcelable) _result.getDiscourse());									// put updated discourse to the intent
				ccApp.sendBroadcast(broadcast);

				// remove all the locations from registered locations
				locations.clear();
			}
			// This is checked independently of the discourse, so one reply can produce two
			// notification broadcasts.
			if(_result.getNotification() != null){
				makeNotification(_result.getNotification());
				}
		}
	}
	/**
	 * Builds no notification itself. It broadcasts the sentence under INTENT_SENTENCE with the
	 * update-GCM action for a receiver to present.
	 */
	private void makeNotification(Sentence lastSentence) {
		Intent broadcast = new Intent();
		broadcast.setAction(ProphetMethods.METHOD_UPDATE_GCM.toString());
		broadcast.putExtra(CCApplication.INTENT_SENTENCE, (Parcelable) lastSentence);									//Pass notification to CC.
	    ccApp.sendBroadcast(broadcast);
		
	}
}
