/*
 * Parses like the activity response, but with GeoPrediction.parsePrediction. The constructor
 * handles the error envelope: errorCode, errorString and responseStr replace the defaults when
 * present, otherwise the whole body is kept. getResponseObj picks its parser by matching
 * responseType against a single GeoPrediction or ArrayList<GeoPrediction>. Any other type leaves
 * responseObj unchanged, which is null unless a setter or an earlier call filled it.
 */
package net.solledor.geolib.http;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;

import net.solledor.geolib.types.GeoPrediction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prediction counterpart of SolleDorServerResponse. The type argument must be fixed by an anonymous
 * subclass, e.g. new SolleDorServerResponsePrediction<ArrayList<GeoPrediction>>(s){}.
 */
public abstract class SolleDorServerResponsePrediction<T> extends ServerResponse<T> {

    public SolleDorServerResponsePrediction(){
    }
    public SolleDorServerResponsePrediction(String serverResponse) throws JSONException, ParseException
    {
       super(serverResponse, HttpURLConnection.HTTP_OK);
    }
    public SolleDorServerResponsePrediction(String serverResponse, int _respCode) throws JSONException, ParseException
    {
        super();
        errorCode = _respCode;
        figureOutTyeType();
        JSONObject jresp = new JSONObject(serverResponse);
        if (jresp.has("errorCode"))
        {
            errorCode = jresp.getInt("errorCode");
            errorMessage = jresp.getString("errorString");
            responseString = jresp.getString("responseStr");
        }
        else
        {
            responseString =  serverResponse;
        }
    }
    @Override
    @SuppressWarnings("unchecked")
    public T getResponseObj() throws JSONException
    {
        // Example: a single-prediction type turns "{...}" into "[{...}]", parses it as a list and
        // returns element 0.
        if (responseType.equals(GeoPrediction.class.getCanonicalName()))
        {//user called create with type of one object
            //so wrapping it in an array for parsing it as list
            responseObj = (T)GeoPrediction.parsePrediction(
                    "[" + responseString + "]").get(0);
        }
        else if (responseType.equals(
                ArrayList.class.getCanonicalName()+"<"+
                        GeoPrediction.class.getCanonicalName()+">"))
        {
            // The whole responseString must be a JSON array of predictions for this branch.
            responseObj = (T)GeoPrediction.parsePrediction(responseString);
        }

        return responseObj;
    }

}
