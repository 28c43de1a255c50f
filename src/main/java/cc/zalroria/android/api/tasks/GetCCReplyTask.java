/*
 * Fetches the next sentence on a background thread and hands the resulting discourse to the GUI.
 * onPreExecute shows a progress bar. doInBackground reads up to four string arguments (sentence
 * id, answer, trigger name, trigger value) and calls NextSentence, and onPostExecute hides the bar
 * and shows the reply. A non-200 status, or any exception from the request or the status check,
 * becomes a one-sentence error discourse with a "Try Again!" choice. Only a successful reply runs
 * the application's trigger handling and is saved. Choices from setAdditionalChoices are put ahead
 * of the last sentence's choices just before display.
 */
package cc.zalroria.android.api.tasks;

import android.os.AsyncTask;
import android.util.Log;

import cc.zalroria.android.CCApplication;
import cc.zalroria.android.CCGui;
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
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;

public class GetCCReplyTask extends AsyncTask<String, String, Discourse> {

	CCGui ccGui;
	CCApplication ccApp;
	private String LOG_TAG = this.getClass().getCanonicalName();
	/**
	 * Null means nothing is added in onPostExecute.
	 */
	ArrayList<AnswerChoice> additionalChoices;

	public GetCCReplyTask(CCApplication _ccApp, CCGui _ccGui) {
		ccApp = _ccApp;
		ccGui = _ccGui;
	}

	@Override
	protected void onPreExecute() {
		ccGui.showProgressBar();
	}

	@Override
	protected Discourse doInBackground(String... params) {

		final ProphetAPI prophetAPI = ccApp.getProphetAPI();
		String oldId = null;
		String triggerName = null;
		String triggerValue = null;
		// Missing arguments stay null. For example, execute("id", "yes") sends no trigger. A
		// trigger name without a value makes NextSentence throw OAuth2APIException, which is
		// caught below and shown as its message.
		if (params.length > 0) {
			oldId = params[0];
		}
		String answer = null;
		if (params.length > 1) {
			answer = params[1];
		}
		if (params.length > 2) {
			triggerName = params[2];
		}
		if (params.length > 3) {
			triggerValue = params[3];
		}

		ProphetResponse prophetResponse;

		try {
			prophetResponse = prophetAPI.NextSentence(oldId, answer,
					triggerName, triggerValue);
			final int iStatusCode = prophetResponse.getMetaData()
					.getStatusCode();
			// For example, status 500 yields "Status: 500" followed by the server's error type and
			// error text.
			if (iStatusCode != 200) {
				String errType = prophetResponse.getMetaData().getErrorType();
				String err = prophetResponse.getMetaData().getError();
				return prepareTryAgainSentence("Status: "
						+ iStatusCode
						+ " \nThere was an error on the server. Type: "
						+ errType + " \n\n error: " + err);
			}
		} catch (ConnectTimeoutException e) {

			return prepareTryAgainSentence("I can't connect to my server for some reason. I've tried for several milliseconds.");
		} catch (SocketTimeoutException e) {
			return prepareTryAgainSentence("The server didn't respond for a looong time. Please check your internet connection.");
		} catch (JsonSyntaxException e) {
			return prepareTryAgainSentence("I can't communicate properly with the server. Please check if you need to log-in onto the internet on web site. Or maybe you need to update CC.");
		} catch (SocketException e) {
			Log.w(LOG_TAG, "SocketException: " + e.getMessage(), e);

			if (e == null) {
				return checkAndReportInternetConnectivity(e);
			}
			else if (e.getMessage() != null && e.getMessage().contains("refused")) {
				return prepareTryAgainSentence("I can't connect to my server for some reason. ");
			} else {

				return prepareTryAgainSentence("My server suddenly closed the connection. This may mean that my intelligence is being upgraded, or that the internet is unavailable. Please try a bit later. As I know those guys, the server should be back on in a minute.");
			}
		} catch (UnknownHostException e) {
			Log.w(LOG_TAG, "UnknownHostException: " + e.getMessage(), e);

			// An unresolved host name leads to the device connectivity check for the message.
			return checkAndReportInternetConnectivity(e);

		} catch (OAuth2APIException e) {
			// The exception's message is shown directly, for example "No version info!" when the
			// version is empty.
			return prepareTryAgainSentence(e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			String st = "Index out of range!!! GetCCReply" + "\n"
					+ e.getClass().getName() + "\n\n" + e.getMessage() + "\n";

			// At most the first 15 stack frames are shown, each preceded by its index as "--i--".
			for (int i = 0; i < e.getStackTrace().length && i < 15; i++) {
				st += "\n--" + i + "--\n" + e.getStackTrace()[i].toString();
			}
			return prepareTryAgainSentence(st);

		} catch (Exception e) {

			return prepareTryAgainSentence(e.getClass().getName() + "\n\n"
					+ e.getMessage() + "\n"
					+ e.getStackTrace()[0].toString());

		}

		// Triggers are handled before the discourse is saved and returned.
		ccApp.handleTriggers(ccGui, prophetResponse.getDiscourse()
				.getDiscourseObjects());

		ccApp.saveReply(prophetResponse.getDiscourse());
		return prophetResponse.getDiscourse();

	}

	/**
	 * Explains a failed connection to the user by looking at the airplane
	 * mode, Wi-Fi and mobile data state of the device.
	 * 
	 * @param e
	 *            The exception which made us think there's no connectivity.
	 * @return a discourse with the explanation and a "Try Again!" choice
	 */
	private Discourse checkAndReportInternetConnectivity(Exception e) {

		// The checks run in order, so Airplane Mode wins even if Wi-Fi or mobile data is on.
		if (DeviceUtils.isAirplaneModeOn(ccApp)) {
			return prepareTryAgainSentence("Hey. I tried to connect to my servers and I couldn't. I've noticed that Airplane Mode is on. Please turn it off, unless, of course, you're in an aeroplane.");
		}

		else if (DeviceUtils.isWifiOn(ccApp)
				&& !DeviceUtils.isMobileDataOn(ccApp)) {
			return prepareTryAgainSentence("Hey. I tried to connect to my servers and I couldn't. I've noticed that you've got mobile data turned off, but Wi-Fi isn't giving me a sucessful connection. Please turn mobile data ON if you want to use my services.");
		} else if (!DeviceUtils.isWifiOn(ccApp)
				&& !DeviceUtils.isMobileDataOn(ccApp)) {
			return prepareTryAgainSentence("Hey. I tried to connect to my servers and I couldn't. I've noticed that both your mobile data and Wi-Fi are turned off. Please turn either of them ON if you want to use my services.");

		} else {
			// Reached whenever mobile data is on. It shows the exception class, its message and
			// the first two stack frames.
			return prepareTryAgainSentence(e.getClass().getName() + "\n\n"
					+ e.getMessage() + "\n" + e.getStackTrace()[0].toString()
					+ " ... " + e.getStackTrace()[1].toString());
		}
	}

	@Override
	protected void onPostExecute(Discourse discourse) {
		ccGui.hideProgressBar();
		// Inserted at index 0 in their own order, so extras [A, B] with server choices [C] give
		// [A, B, C]. Error discourses get the extras too.
		if (additionalChoices != null) {
			discourse.getLastSentence().getChoices().addAll(0,
					additionalChoices);
		}
		ccGui.showCCReply(discourse);

	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * Task failed, but let's report the error to the user and give them the
	 * choice to try again or do something else.
	 * 
	 * @param _sentence
	 *            - the error that occurred
	 * @return - a phone sentence stating the error. Coupled with a Choice with
	 *         text "Try Again!" and trigger {@link Trigger#TRY_AGAIN}
	 */
	private Discourse prepareTryAgainSentence(String _sentence) {
		Sentence errSent = Sentence.makePhoneSentence(_sentence);
		// Marks the sentence as an error by intent, and the choice carries Trigger.TRY_AGAIN so a
		// tap can retry.
		errSent.setSentenceTypeByIntent(Sentence.SentenceTypeByIntent.ERROR);
		errSent.addChoice(new AnswerChoice("Try Again!", Trigger.TRY_AGAIN));
		Discourse errResponse = new Discourse();
		errResponse.add(errSent);

		return errResponse;
	}

	/**
	 * Held by reference and read in onPostExecute, so it must be set before the task finishes.
	 */
	public void setAdditionalChoices(
			ArrayList<AnswerChoice> _additionalChoices) {
		additionalChoices = _additionalChoices;
	}

}
