/*
 * Reports a GCM token change to the Prophet API off the main thread and, when the server answers
 * OK, records or clears the reported token in the default shared preferences. The update type
 * defaults to REGISTER in the constructor and is replaced by the first execute argument if one is
 * given. doInBackground sets the type and onPostExecute reads it to choose between storing and
 * removing the token.
 */
package cc.zalroria.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import cc.zalroria.android.CCApplication;
import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.prophet.ProphetMethods;

public class ReportGCMTokenTask extends AsyncTask<ProphetMethods.UpdateType, String, String>
{
    String gcmToken;
    ProphetMethods.UpdateType typeOfGCMUpdate;
    Context context;

    public ReportGCMTokenTask(Context _context, String _GCMToken)
    {
        typeOfGCMUpdate = ProphetMethods.UpdateType.REGISTER;
        gcmToken = _GCMToken;
        context = _context;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected String doInBackground(ProphetMethods.UpdateType... params)
    {
        CCApplication ccApp = (CCApplication)(context.getApplicationContext());
        ProphetAPI prophetAPI = ccApp.prophetApi;
        if(params.length > 0)
        {
            typeOfGCMUpdate = params[0];
        }
        // Any exception from the call leaves the result as NOT OK, so onPostExecute changes
        // nothing.
        String response = "NOT OK";
        try {
            response = prophetAPI.reportGCMChange(gcmToken, typeOfGCMUpdate);
        } catch (Exception e) {
            Log.e("ReportGCMTokenTask", "Sending GCM to Prophet was not successfull");
        }
        return response;
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(final String _result)
    {
        if(_result.equals("OK"))
        {
            // Now also store the registered token in the settings.
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = myPrefs.edit();
            // Any type other than REGISTER removes the stored token.
            if(typeOfGCMUpdate == ProphetMethods.UpdateType.REGISTER)
            {
                editor.putString(CCApplication.SHAREDREF_REPORTED_GCM_ID, gcmToken);
            }
            else
            {
                editor.remove(CCApplication.SHAREDREF_REPORTED_GCM_ID);
            }
            editor.commit();
        }
    }

}
