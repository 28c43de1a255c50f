/*
 * Fetches contextual facts on a background thread and passes the resulting list of sentences to
 * the GUI; the execute arguments are ignored. A request that throws leaves no response, and a
 * single fallback sentence is shown instead. A non-200 status is only handed to publishProgress,
 * whose handler here just calls the superclass. The discourse of that response is still returned.
 */
package cc.zalroria.android.api.tasks;

import android.os.AsyncTask;
import android.util.Log;

import cc.zalroria.android.CCApplication;
import cc.zalroria.android.CCGui;
import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.prophet.types.ProphetResponse;
import cc.zalroria.types.Sentence;

import java.util.ArrayList;

public class GetContextualFactsTask extends
		AsyncTask<String, String, ArrayList<Sentence>> {

	CCGui ccGui;
	CCApplication ccApp;
	private String LOG_TAG = this.getClass().getCanonicalName();

	public GetContextualFactsTask(CCApplication _ccApp, CCGui _ccGui) {
		ccGui = _ccGui;
		ccApp = _ccApp;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected ArrayList<Sentence> doInBackground(String... params) {

		final ProphetAPI prophetAPI = ccApp.getProphetAPI();

		ProphetResponse prophetResponse = null;

		// The timing feeds only the exception log message.
		long timeBefore = 0, timeAfter = 0;
		try {
			timeBefore = System.currentTimeMillis();
			prophetResponse = prophetAPI.getContextualFacts();

			final int iStatusCode = prophetResponse.getMetaData()
					.getStatusCode();
			timeAfter = System.currentTimeMillis();
			if (iStatusCode != 200) {
				String errType = prophetResponse.getMetaData().getErrorType();
				String err = prophetResponse.getMetaData().getError();
				publishProgress("Status: " + iStatusCode
						+ " \nThere was an error on server. Type: " + errType
						+ " \n\n error: " + err);
			}

		}
		catch (Exception e) {
			timeAfter = System.currentTimeMillis();
			Log.e(LOG_TAG, "Exception in getLatestActivity Task. Time elapsed: "
					+ (timeAfter - timeBefore), e);
		}

		ArrayList<Sentence> list; 
		// Null here means getContextualFacts itself threw, so there is nothing from the server to
		// show.
		if (prophetResponse == null) {
			// Ok, so something went wrong. We don't have something to display.
			 list  = new ArrayList<Sentence>();
			 list.add(new Sentence("Something wrong with server communication. Please check internet connectivity."));
		}
		else{
		
			list =  prophetResponse.getDiscourse().getDiscourseObjects();
		}
	
		
		return list;

	}

	@Override
	protected void onPostExecute(ArrayList<Sentence> sentences) {
		// Runs on the UI thread with either the server's sentences or the one fallback sentence.
		ccGui.showContextualFacts(sentences);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

}
