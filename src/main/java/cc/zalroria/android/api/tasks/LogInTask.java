/*
 * Runs a log-in or registration request off the UI thread while a progress dialog is shown. When
 * it finishes, it either shows an error alert or returns the received discourse to the calling
 * activity and finishes that activity. doInBackground reads up to three string parameters and
 * calls logInRegister with the app's label and the chosen method. A non-200 status and every
 * caught exception are turned into an error sentence attached to the response by
 * prepareTryAgainSentence. onPostExecute then branches on whether that error sentence is set. The
 * dialog is created in onPreExecute and canceled in onPostExecute, so the task has to run through
 * execute for both callbacks to fire.
 */
package cc.zalroria.android.api.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;

import cc.zalroria.android.CCApplication;
import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.android.oauth.OAuth2APIException;
import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.prophet.types.ProphetResponse;
import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.Trigger;
import cc.zalroria.utils.DeviceUtils;

import com.google.gson.JsonSyntaxException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

public class LogInTask extends AsyncTask<String, String, ProphetResponse> {
	/**
	 * Tag for the warnings logged by the socket and unknown-host handlers.
	 */
	private String LOG_TAG = this.getClass().getCanonicalName();
	Activity activity;
	String method;
	String ccAppName;
	ProgressDialog progDialog;

	/**
	 * The method string is passed unchanged as the method argument of logInRegister. The app name
	 * is read from the label resource once, at construction.
	 */
	public LogInTask (Activity _activity, String _method) {
		activity = _activity;
		method = _method;
		
		ccAppName = getApplicationName(activity);
	}


	@Override
	protected void onPreExecute() {
		// The dialog is kept in a field so onPostExecute can cancel it on the UI thread.
		progDialog = ProgressDialog.show(activity,
                "CC", "Contacting CC servers...");
	}

	@Override
	protected ProphetResponse doInBackground(String... params) {
		ProphetAPI prophetAPI = ((CCApplication)activity.getApplication()).getProphetAPI();

		String email = null;
		String password = null;
		String name = null;

		// Missing parameters stay null, so execute(email, password) sends a null name.
		if (params.length > 0)
			email = params[0];
		if (params.length > 1)
			password = params[1];
		if (params.length > 2)
			name = params[2];

		// The response starts as null. A handler that fires before logInRegister returns then
		// passes null, and prepareTryAgainSentence builds a fresh response.
		ProphetResponse resp = null;
		try{
			resp = prophetAPI.logInRegister(this.ccAppName, this.method, email, password, name);

			// have a valid requrst with valid response
			int iStatusCode = resp.getMetaData().getStatusCode();
			// Any status other than 200 keeps the server's response but attaches an error sentence
			// carrying the status, error type and message. onPostExecute then shows the alert
			// instead of finishing.
			if (iStatusCode != 200) {
				String errType = resp.getMetaData().getErrorType();
				String err = resp.getMetaData().getError();

				resp = prepareTryAgainSentence("Status: " + iStatusCode+ " \nThere was an error on the server. Type: " + errType + " \n\n error: " + err, resp);

			}
		} catch (ConnectTimeoutException e) {
			resp = prepareTryAgainSentence("I can't connect to my server for some reason. I've tried for several milliseconds.", resp);
		} catch (SocketTimeoutException e) {
			resp = prepareTryAgainSentence("Server didn't respond for a looong time. Please check your internet connection.", resp);
		} catch (JsonSyntaxException e) {
			resp = prepareTryAgainSentence("I can't communicate properly with the server. Please check if you need to log-in onto the internet on web site. Or maybe you need to update CC.", resp);
		} catch (SocketException e) {
			// A message containing "refused" gets the cannot-connect text. Every other socket
			// error gets the closed-connection text.
			Log.w(LOG_TAG, "SocketException: " + e.getMessage(), e);
			if (e == null)											// there was no exception
				resp = checkAndReportInternetConnectivity(e, resp);
			else if (e.getMessage() != null && e.getMessage().contains("refused"))
				resp = prepareTryAgainSentence("I can't connect to my server for some reason. ", resp);
			else
				resp = prepareTryAgainSentence("My server suddenly closed the connection. This may mean that my intelligence is being upgraded, or that the internet is unavailable. Please try a bit later. As I know those guys, the server should be back on in a minute.", resp);
		} catch (UnknownHostException e) {
			Log.w(LOG_TAG, "UnknownHostException: " + e.getMessage(), e);
			
			// An unknown host is explained from the device's radio state rather than from the
			// exception.
			resp = checkAndReportInternetConnectivity(e, resp);
		} catch (OAuth2APIException e) {
				resp = prepareTryAgainSentence(e.getMessage(), resp);
		} catch (Exception e) {
			// The catch-all reports the exception class, its message and its top stack frame as
			// the error text.
			resp = prepareTryAgainSentence(e.getClass().getName() + "\n\n" + e.getMessage() + "\n" + e.getStackTrace()[0].toString(), resp);
		}

		return resp;
	}

	/**
	 * Chooses the message from the device state in a fixed order: airplane mode first, then wi-fi
	 * on with mobile data off, then both off. Otherwise it falls back to the exception details.
	 * With airplane mode and wi-fi both on, the airplane text wins because it is checked first.
	 */
	private ProphetResponse checkAndReportInternetConnectivity(
			Exception e, ProphetResponse _response) {

		if (DeviceUtils.isAirplaneModeOn(activity)) 
			return this.prepareTryAgainSentence("Hey. I tried to connect to my servers and I couldn't. I've noticed that Airplane Mode is on. Please turn it off, unless, of course, you're in an aeroplane.", _response);
		else if (DeviceUtils.isWifiOn(activity) && !DeviceUtils.isMobileDataOn(activity))
			return this.prepareTryAgainSentence("Hey. I tried to connect to my servers and I couldn't. I've noticed that you've got mobile data turned off, but wi-fi isn't giving me a sucessful connection. Please turn mobile data ON if you want to use my services.", _response);
		else if (!DeviceUtils.isWifiOn(activity) && !DeviceUtils.isMobileDataOn(activity))
			return this.prepareTryAgainSentence("Hey. I tried to connect to my servers and I couldn't. I've noticed that both your mobile data and wi-fi are turned off. Please turn either of them ON if you want to use my services.", _response);
		else
			return this.prepareTryAgainSentence(e.getClass().getName() + "\n\n" + e.getMessage() + "\n" + e.getStackTrace()[0].toString(), _response);

	}

	@Override
	protected void onPostExecute(ProphetResponse response) {
		// The progress dialog is canceled first, before either outcome.
		progDialog.cancel();

		// Only prepareTryAgainSentence sets an error sentence. On error the activity stays open,
		// and OK merely dismisses the alert.
		if (response.getErrorSentence() != null)	// there is an error to report
			new AlertDialog.Builder(this.activity)
			.setTitle("Problem!")
			.setMessage(response.getErrorSentence().toString())
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Don't do anything
				}
			})
			.show();

		else {
			// On success, the discourse is put under INTENT_DISCOURSE with RESULT_OK before
			// finish. An activity that started this one for a result receives it there.
			Intent returnIntent = new Intent();
			returnIntent.putExtra(CCApplication.INTENT_DISCOURSE, (Parcelable) response.getDiscourse());		// put all the data to this intent
			activity.setResult(Activity.RESULT_OK, returnIntent);
			activity.finish();	
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * Reuses the given response, or creates one around an empty Discourse. It replaces the error
	 * sentence with a phone sentence typed ERROR that offers a "Try Again!" choice bound to
	 * Trigger.TRY_AGAIN. The same object is returned, so a later call overwrites an earlier error
	 * sentence.
	 */
	private ProphetResponse prepareTryAgainSentence(String _sentence, ProphetResponse _response) {
		if (_response == null) {
			Discourse rd = new Discourse();
			_response = new ProphetResponse(rd, null);
		}

		Sentence errSent = Sentence.makePhoneSentence(_sentence);
		errSent.setSentenceTypeByIntent(Sentence.SentenceTypeByIntent.ERROR);
		errSent.addChoice(new AnswerChoice("Try Again!", Trigger.TRY_AGAIN));
		_response.setErrorSentence(errSent);
		return _response;
	}

	/**
	 * labelRes is the resource id of the application label, and getString resolves it to the
	 * displayed name.
	 */
	public static String getApplicationName(Activity context) {
		int stringId = context.getApplicationInfo().labelRes;
		return context.getString(stringId);

	}


}
