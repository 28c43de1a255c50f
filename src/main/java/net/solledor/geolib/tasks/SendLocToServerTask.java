/*
 * Uploads a batch of location records as one JSON string and tells a listener whether the upload
 * succeeded, passing back the same list either way. onPreExecute raises a static running flag
 * shared by all instances. onPostExecute clears that flag after the listener has been called, so
 * isTaskRunning reports whether any upload is in flight. Exceptions in doInBackground are turned
 * into a response with error code 400, which sends the result down the error path.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.utils.Utils;

public class SendLocToServerTask extends AsyncTask<String, Void, SolleDorServerResponse> {
	private static final String TAG = SendLocToServerTask.class.getName();

	private DataHandler datahandler;
	private ArrayList<GeoRecord> locations;
	private String token;
	private String projToken;
	private SendingEvents listener;
	private Context context;
	
	/**
	 * Both callbacks receive the list given to the constructor, so the caller can tell which
	 * records were sent or must be kept.
	 */
	public interface SendingEvents{
		void sendSuccesful(ArrayList<GeoRecord> locations);
		void sendError(ArrayList<GeoRecord> locations);
	}
	
	/**
	 * Static, so it is shared by every instance of the task. It is written only from onPreExecute
	 * and onPostExecute, which run on the UI thread.
	 */
	private static boolean isRunning = false;
	
	public SendLocToServerTask(Context _c, SendingEvents _listener,
			DataHandler _dataH, ArrayList<GeoRecord> _locations,
			String _token, String _projToken){
		datahandler = _dataH;
		locations = _locations;
		token = _token;
		projToken = _projToken;
		listener = _listener;
		context = _c;
	}
	
	protected void onPreExecute()
    {
        super.onPreExecute();

        setTaskRunning(true);
    }
	
	@Override
	protected SolleDorServerResponse doInBackground(
			String... urls) {
		// Reads locations.size() outside the try, so the list must not be null.
		Utils.write("pushLocations - Before. LocationsNum: "+locations.size());

		SolleDorServerResponse<ArrayList<GeoActivity>> serverResult;
        try {
        	String jsonStr = GeoRecord.convertToJson(locations);
			SolleDorAPI api = SolleDorAPI.getAPI(context, token, projToken);
			serverResult = api.pushLocations(jsonStr);
        }
        catch (Exception ex) {
        	Utils.write("pushLocationsErr: "+ ex.getMessage() );
        	Log.e(TAG, "Error calling pushLocations:" + ex.getMessage());
        	ex.printStackTrace();
        	// On an exception, a response is built locally so that onPostExecute can handle
        	// failure in the same way as a server error.
        	serverResult = new SolleDorServerResponse<ArrayList<GeoActivity>>() {
			};
        	serverResult.setErrorCode(400); // just send an error
        	serverResult.setErrorMessage(ex.getMessage());
		}
		return serverResult;
	}
	
	@Override
	protected void onPostExecute(SolleDorServerResponse result)
    {
        // A null result counts as success. Otherwise only code 200 succeeds; for example, the 400
        // set in the catch goes to sendError.
        if (result == null || result.getErrorCode() == 200){
        	listener.sendSuccesful(locations);
        }else{
        	listener.sendError(locations);
        }
        
        // Cleared after the listener runs, so isTaskRunning still returns true inside the
        // callbacks.
        setTaskRunning(false);
    }
	
	private synchronized void setTaskRunning(boolean _isRunning){
		isRunning = _isRunning;
	}
	
	public static boolean isTaskRunning(){
		return isRunning;
	}
	
}
