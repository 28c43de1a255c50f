/*
 * Requests predictions for one location over a time range on a background thread and delivers them
 * to a receiver on the UI thread. The varargs are untyped and are cast by position. The API client
 * is built from the context and both tokens, and any failure in the request is reported to the
 * receiver as null.
 */
package net.solledor.geolib.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.http.SolleDorServerResponsePrediction;
import net.solledor.geolib.types.GeoPrediction;

public class GetGeoPredictionTask extends AsyncTask<Object, String, ArrayList<GeoPrediction>> {
    SolleDor.GeoPredictionReceiver receiver;
    String token;
    String projToken;
    Context context;
    public GetGeoPredictionTask(Context context, SolleDor.GeoPredictionReceiver _receiver, String _token, String _projToken){
        token = _token;
        projToken = _projToken;
        this.context = context;
        this.receiver = _receiver;
    }
    @Override
    protected ArrayList<GeoPrediction> doInBackground(Object... params) {
        // execute must be called with exactly this order: from Calendar, to Calendar, then an
        // Integer location id. A wrong type or a missing argument throws a ClassCastException or
        // an index error outside the try.
        Calendar from = (Calendar) params[0];
        Calendar to = (Calendar) params[1];
        Integer locationId = (Integer) params[2];

        ArrayList<GeoPrediction> responseObj;
        try {
            SolleDorAPI api = SolleDorAPI.getAPI(context, token, projToken);
            SolleDorServerResponsePrediction<ArrayList<GeoPrediction>> serverResult =
                    api.getPrediction(from, to, locationId);
            responseObj = serverResult.getResponseObj();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Failures are not passed on as exceptions, so the receiver only ever sees a list or
            // null.
            responseObj = null;
        }
        return responseObj;
    }

    protected void onPostExecute(ArrayList<GeoPrediction> geoPredictions){
        super.onPostExecute(geoPredictions);
        // Called on the UI thread, with null meaning the request failed.
        receiver.receiveGeoPrediction(geoPredictions);
    }
}
