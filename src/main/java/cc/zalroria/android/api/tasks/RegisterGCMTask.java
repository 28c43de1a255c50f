/*
 * Sends the GCM token to the server in the background, but only when it differs from the token
 * last recorded as reported. The token is recorded after the server replies exactly "OK". The
 * recorded token is read from the preferences given to the constructor and written through the
 * default shared preferences.
 */
package cc.zalroria.android.api.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import cc.zalroria.android.CCApplication;
import cc.zalroria.android.api.ProphetAPI;

/**
 * Sends the GCM registration token to Prophet, unless the same token was already sent.
 */
public class RegisterGCMTask extends AsyncTask<String, String, String> {
	private final String TAG = this.getClass().getCanonicalName();
	
	String gcmToken = null;					// the global google registration Id for this phone
	Context context;
	SharedPreferences pref;
	
	
	public RegisterGCMTask(Context _context, String _GCMToken, SharedPreferences _preferences) {
		this.gcmToken = _GCMToken;
		this.context = _context;
		
		this.pref = _preferences;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		CCApplication ccApp = (CCApplication)context.getApplicationContext();
		
		// The empty default is used when no token has been recorded yet.
		String previouslySentRegistration = pref.getString(CCApplication.SHAREDREF_REPORTED_GCM_ID, "");
		
		// The result stays empty when the token matches, so onPostExecute stores nothing. It
		// becomes "NOT OK", and stays so, if registerGCM throws.
		String result = "";
		if (previouslySentRegistration.equals(gcmToken)) 
			Log.i(TAG, "Registration already done.");
		else {
			ProphetAPI prophetAPI = ccApp.prophetApi;
			
			result = "NOT OK";
			try {
				result = prophetAPI.registerGCM(gcmToken);
			} catch (Exception e) {
				Log.e(TAG, "Sending GCM to Prophet was not successfull");
			}
			
		}

		return result;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String _result) {
		// Only an exact "OK" records the token. Any other reply leaves it unrecorded, so the next
		// run sends it again.
		if (_result.equals("OK")) {		// store the last registration ID
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString(CCApplication.SHAREDREF_REPORTED_GCM_ID, gcmToken);
			editor.commit();
		}
	}
}
