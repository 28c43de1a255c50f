/*
 * Fetches the geo activities between two times on a background thread and hands the list to a
 * receiver on the UI thread. doInBackground builds an API client from the context and both tokens,
 * then calls getActivities. Any failure in that call becomes a null result, and onPostExecute
 * passes the result to the receiver unchanged.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponse;
import net.solledor.geolib.types.GeoActivity;

public class GetGeoActivitiesTask extends AsyncTask<Calendar, String, ArrayList<GeoActivity>> {
    SolleDor.GeoActivityReceiver receiver;
    String token;
    String projectToken;
    Context context;
    public GetGeoActivitiesTask(Context context, SolleDor.GeoActivityReceiver _receiver, String _token, String _projectToken){
        token = _token;
        projectToken = _projectToken;
        this.context = context;
        this.receiver = _receiver;
    }
    @Override
    protected ArrayList<GeoActivity> doInBackground(Calendar... params) {
        // execute must be given at least two Calendars, from first and then to. These reads sit
        // outside the try, so fewer arguments throw here instead of producing null.
        Calendar from = params[0];
        Calendar to = params[1];

        ArrayList<GeoActivity> responseObj;

        try {
            SolleDorAPI api = SolleDorAPI.getAPI(context, token, projectToken);
            SolleDorServerResponse<ArrayList<GeoActivity>> serverResult =
                    api.getActivities(from, to);
            responseObj = serverResult.getResponseObj();
        }
        catch (Exception e) {
            e.printStackTrace();
            // An exception from building the client, from the request, or from getResponseObj all
            // become null.
            responseObj = null;
        }
        return responseObj;
    }

    protected void onPostExecute(ArrayList<GeoActivity> geoActivities){
        super.onPostExecute(geoActivities);
        // Runs on the UI thread, so the receiver must accept a null list when the request failed.
        receiver.receiveGeoActivities(geoActivities);
    }
}
