/*
 * Looks up the name of one location id on a background thread and passes the result, or null if
 * anything fails, to a receiver on the UI thread. The request uses an API client built from the
 * context and both tokens.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponseLocName;
import net.solledor.geolib.types.GetLocName;

public class GetLocNameTask extends AsyncTask<Integer, String, GetLocName> {
    SolleDor.GeoLocNameReceiver receiver;
    String token;
    String projToken;
    Context context;
    Integer locId;
    public GetLocNameTask(Context context, SolleDor.GeoLocNameReceiver _receiver, String _token, String _projToken){
        token = _token;
        projToken = _projToken;
        this.context = context;
        this.receiver = _receiver;
    }
    @Override
    protected GetLocName doInBackground(Integer... params) {
        // Only the first argument is read, and execute must supply at least one. If the array is
        // empty, the exception is thrown outside the try.
        Integer loc = params[0];
        // Records on the task which id was requested.
        locId = loc;

        GetLocName responseObj;
        try {
            SolleDorAPI api = SolleDorAPI.getAPI(context, token, projToken);
            SolleDorServerResponseLocName<GetLocName> serverResult =
                    api.getLocName(loc);
            responseObj = serverResult.getResponseObj();
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObj = null;
        }
        return responseObj;
    }

    protected void onPostExecute(GetLocName locName){
        super.onPostExecute(locName);
        // The receiver gets null whenever getLocName or building the client threw.
        receiver.receiveGeoLocName(locName);
    }
}
