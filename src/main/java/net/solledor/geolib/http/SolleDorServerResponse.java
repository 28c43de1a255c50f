/*
 * Response type for activity data. The constructor applies the same error-envelope parsing as
 * ServerResponse, and getResponseObj picks a parser from responseType. A single GeoActivity type
 * wraps the text in brackets and takes the first parsed element. ArrayList<GeoActivity> parses the
 * text as a list. Any other type returns the existing responseObj unchanged.
 */
package net.solledor.geolib.http;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;

import net.solledor.geolib.types.GeoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SolleDorServerResponse<T> extends ServerResponse<T> {

    public SolleDorServerResponse(){
    }
    public SolleDorServerResponse(String serverResponse) throws JSONException, ParseException
    {
       super(serverResponse, HttpURLConnection.HTTP_OK);
    }
    public SolleDorServerResponse(String serverResponse, int _respCode) throws JSONException, ParseException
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
        // Example: responseString "{...}" becomes "[{...}]", which parseActivities turns into a
        // one-element list; element 0 is returned.
        if (responseType.equals(GeoActivity.class.getCanonicalName()))
        {//user called create with type of one object
            //so wrapping it in an array for parsing it as list
            responseObj = (T)GeoActivity.parseActivities(
                    "[" + responseString + "]").get(0);
        }
        else if (responseType.equals(
                ArrayList.class.getCanonicalName()+"<"+
                        GeoActivity.class.getCanonicalName()+">"))
        {
            // The text must match ArrayList's canonical name plus the element type in angle
            // brackets, as figureOutTyeType produces for ArrayList<GeoActivity>.
            responseObj = (T)GeoActivity.parseActivities(responseString);
        }

        return responseObj;
    }

}
