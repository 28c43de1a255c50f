/*
 * Response for a location-name lookup. It keeps the requested id and, in getResponseObj, always
 * parses responseString with GetLocName.parseLocName and that id, whatever responseType is.
 */
package net.solledor.geolib.http;

import java.net.HttpURLConnection;
import java.text.ParseException;

import net.solledor.geolib.types.GetLocName;

import org.json.JSONException;

public class SolleDorServerResponseLocName <T> extends ServerResponse<T> {
    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves it null.
     */
    Integer id;
    public SolleDorServerResponseLocName(){
    }
    public SolleDorServerResponseLocName(String serverResponse, Integer id) throws JSONException, ParseException
    {
        super(serverResponse, HttpURLConnection.HTTP_OK);

        this.id = id;
    }
    @Override
    @SuppressWarnings("unchecked")
    public T getResponseObj() throws JSONException
    {
        responseObj = (T)GetLocName.parseLocName(responseString, id);

        return responseObj;
    }

}
