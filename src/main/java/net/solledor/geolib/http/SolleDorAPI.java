/*
 * Singleton client for the SolleDor API, built on HttpApi. getAPI returns the cached instance and
 * rebuilds it when it is missing or when a non-null token differs from the stored one. The server
 * address comes from a saved developer preference if present, otherwise from a string resource.
 * The constructor replaces several static method and parameter names with resource values. The
 * data calls send tokenized GETs or a JSON POST and wrap the body in typed response objects.
 * Server listing and switching are allowed only when the OAuth token is in developerTokens.
 */
package net.solledor.geolib.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.solledor.geolib.R;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;

import okhttp3.Response;

import org.json.JSONException;

public class SolleDorAPI extends HttpApi{
    private static final String TAG = SolleDorAPI.class.getName();
    /**
     * Shared by every caller; getAPI may replace it, after which older references keep their old
     * token and server.
     */
    private static SolleDorAPI apiInstance;
    private static  String METHOD_GET_GEO_ACTIVITIES = "getActivities";
    private static  String METHOD_GET_GEO_PREDICTION = "getPrediction";
    private static  String METHOD_GET_GEO_LOCNAME = "getLocName";
    private static  String METHOD_PUSH_LOC = "pushLoc";

    private static  String PARAM_FROM = "from";
    private static  String PARAM_TO = "to";
    private static  String PARAM_LOCNAME = "id";
    private static  String PARAM_LOCATIONS = "locations";
    private static  String PARAM_LOCATION_ID = "location_id";

    /**
     * Preference key for the developer-selected server; getAPI reads it and setDeveloperServer
     * writes it.
     */
    private static String PREF_DEV_SERVER = "PREF_DEV_SERVER";

    /**
     * isDeveloperInstance compares the OAuth token against these values.
     */
    private static String [] developerTokens = new String[] {
            "dev_a", "dev_a_ios","dev_b", "dev_c", "dev_d", "dev_e",
            "dev_f", "testM", "testM2","dev_g", "dev_h", "DEVELOPER_TOKEN_PLACEHOLDER"
    };

    private Context context;

    public static SolleDorAPI getAPI(Context c, String token, String projToken)
    {
        // A null token or projToken never forces a rebuild. For example, getAPI(c, null, null)
        // returns the existing instance with its old tokens, while a different non-null token
        // creates a new instance.
        if (apiInstance == null || (token != null && !token.equals(apiInstance.oauthToken)) || (projToken != null && !projToken.equals(apiInstance.projToken)))
        {
            String scheme = c.getString(R.string.base_server_scheme);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
            String server = pref.getString(PREF_DEV_SERVER, c.getString(R.string.base_server_url));

            // The application context is used so the cached singleton does not hold on to the
            // caller's Activity.
            apiInstance = new SolleDorAPI(c.getApplicationContext(), scheme, server);
            apiInstance.oauthToken = token;
            apiInstance.projToken = projToken;
        }
        return apiInstance;

    }
    public SolleDorAPI(Context c, String _scheme, String _baseServer)
    {
        super(_scheme, _baseServer);
        context = c;
        // These assignments change statics shared by all instances. METHOD_GET_GEO_PREDICTION,
        // METHOD_GET_GEO_LOCNAME and PARAM_LOCNAME keep their initial values.
        METHOD_GET_GEO_ACTIVITIES = c.getString(R.string.get_activities);
        METHOD_PUSH_LOC = c.getString(R.string.push_loc);
        PARAM_TO = c.getString(R.string.param_to);
        PARAM_FROM = c.getString(R.string.param_from);
        PARAM_LOCATION_ID= c.getString(R.string.param_location_id);
        PARAM_LOCATIONS = c.getString(R.string.param_locations);
    }

    /**
     * Sends a GET to getPrediction/<locationId> under the base path, with from and to as epoch
     * milliseconds. For example, locationId 12 with base api.example/v2.0 gives the path
     * v2.0/getPrediction/12.
     */
    public SolleDorServerResponsePrediction getPrediction(Calendar _from,
                                                         Calendar _to, int locationId)  throws IOException, URISyntaxException, JSONException, ParseException
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_FROM, String.valueOf(_from.getTimeInMillis()));
        params.put(PARAM_TO, String.valueOf(_to.getTimeInMillis()));

        Response resp = doTokenizedRequest(
                METHOD_GET_GEO_PREDICTION+ "/" +locationId,HttpMethod.GET, params);


        String serverReturn  = responseToString(resp);

        // The anonymous subclass fixes the type to ArrayList<GeoPrediction>, so getResponseObj
        // takes its list-parsing branch.
        return new SolleDorServerResponsePrediction <ArrayList<GeoPrediction>>(serverReturn){};
    }
    public SolleDorServerResponse getActivities(Calendar _from,
            Calendar _to)  throws IOException, URISyntaxException, JSONException, ParseException
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_FROM, String.valueOf(_from.getTimeInMillis()));
        params.put(PARAM_TO,String.valueOf(_to.getTimeInMillis()));

        Response resp = doTokenizedRequest(
                METHOD_GET_GEO_ACTIVITIES,HttpMethod.GET, params);

        String serverReturn  = responseToString(resp);

        // The type argument ArrayList<GeoActivity> selects the list branch in
        // SolleDorServerResponse.getResponseObj.
        return new SolleDorServerResponse<ArrayList<GeoActivity>>(serverReturn){};
    }

    /**
     * Sends loc as the "id" query parameter; the returned object keeps loc for parsing the name.
     */
    public SolleDorServerResponseLocName getLocName(int loc)  throws IOException, URISyntaxException, JSONException, ParseException
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_LOCNAME,String.valueOf(loc));

        Response resp = doTokenizedRequest(
                METHOD_GET_GEO_LOCNAME,HttpMethod.GET, params);

        String serverReturn  = responseToString(resp);

        return new SolleDorServerResponseLocName(serverReturn, loc){};
    }

    /**
     * Posts the JSON string unchanged, with the tokens as headers; the reply is typed as a list of
     * activities.
     */
    public SolleDorServerResponse pushLocations(String _jsonStr)
            throws IOException, URISyntaxException, JSONException, ParseException
    {
        Log.i(TAG, "Json string:"+_jsonStr);

        Response response = doJSONPost(METHOD_PUSH_LOC, _jsonStr);
        String responseStr = responseToString(response);

        return new SolleDorServerResponse<ArrayList<GeoActivity>>(responseStr){};
    }

    public String getBaseServer()
    {
        return baseUrl;
    }
    public boolean isDeveloperInstance()
    {
        List<String> tokenList = Arrays.asList(developerTokens);
        // A null oauthToken matches none of the listed non-null values and yields false.
        return tokenList.contains(oauthToken);
    }
    /**
     * Maps display labels to server addresses from resources; being a HashMap, it has no defined
     * order. It throws unless isDeveloperInstance() is true.
     */
    public HashMap<String, String> getAvailabelServers(Context c) throws Exception {

        if (!isDeveloperInstance())
            throw new Exception("Only for developers");

        HashMap<String, String> servers = new HashMap<>();

        servers.put("Prod server (base_server_url)" , c.getString(R.string.base_server_url));
        servers.put("Dev server (dev_server_url)", c.getString(R.string.dev_server_url));
        servers.put("Dev server dev_a", c.getString(R.string.dev_server_luka_url));
        servers.put("Dev server dev_e", c.getString(R.string.dev_server_matej_url));


        return servers;
    }
    public void setDeveloperServer(Context c, String server) throws Exception {
        if (!isDeveloperInstance())
            throw new Exception("Only for developers");


        // It writes through the stored application context, not the c parameter. commit() saves
        // synchronously before returning.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_DEV_SERVER, server);
        editor.commit();

        // This updates the cached singleton at once; instances that getAPI builds later read the
        // saved preference.
        apiInstance.baseUrl = server;
    }
}
