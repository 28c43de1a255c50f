/*
 * Parsed reply from the server, typed by the subclass's type argument. The main constructor
 * records the HTTP code and uses figureOutTyeType to find the concrete type argument. It then
 * reads the body as a JSON object: if the body has errorCode, the error fields and the inner
 * responseStr are taken from it; otherwise the whole body becomes responseString. Subclasses
 * override getResponseObj to turn responseString into T based on responseType. Because the class
 * is abstract, callers create anonymous subclasses, which also fixes the type argument.
 */
package net.solledor.geolib.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerResponse<T> {
    protected T responseObj;
    protected String responseType;
    protected int errorCode;
    protected String errorMessage;
    protected String responseString;

    public ServerResponse(String serverResponse, int _respCode) throws JSONException, ParseException
    {
        super();
        errorCode = _respCode;
        figureOutTyeType();
        // A body that is not a JSON object, such as a bare array, makes this throw JSONException.
        JSONObject jresp = new JSONObject(serverResponse);
        // When errorCode is present, errorString and responseStr must also be present, or
        // getString throws JSONException.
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
    public ServerResponse(String serverResponse) throws JSONException, ParseException
    {
        this(serverResponse, HttpURLConnection.HTTP_OK);
    }
    /**
     * Reads the type argument of the direct superclass. For new
     * SolleDorServerResponse<ArrayList<GeoActivity>>(s){} this gives
     * "java.util.ArrayList<net.solledor.geolib.types.GeoActivity>".
     */
    protected void figureOutTyeType()
    {
        Type mySuperclass = getClass().getGenericSuperclass();
        // A raw or non-generic subclass has a plain Class as superclass, so responseType falls
        // back to "java.lang.Object".
        if (mySuperclass instanceof Class)
            responseType = Object.class.getCanonicalName();
        else
             responseType = ((ParameterizedType)mySuperclass).getActualTypeArguments()[0].toString();

        // Class.toString prefixes "class ", e.g. "class net.solledor.geolib.types.GeoActivity". The
        // 6 characters are stripped to match getCanonicalName.
        if (responseType.startsWith("class "))
            responseType = responseType.substring(6);
    }
    /**
     * Accepts text that parses as either a JSON object or a JSON array.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // a JSON array is valid as well
            try {
                new JSONArray(test);
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }
    /**
     * Only responseType is set here; errorCode stays 0 and the strings stay null until setters are
     * called.
     */
    public ServerResponse(){
       figureOutTyeType();
    }
    public void setErrorCode(int _errorCode)
    {
        errorCode = _errorCode;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public String getResponseString()
    {
        return responseString;
    }
    public void setResponseString(String responseString) {
    	this.responseString = responseString;
    }
    /**
     * Returns null unless a subclass override fills responseObj.
     */
    public T getResponseObj() throws JSONException
    {
       return responseObj;
    }
    
    
}
