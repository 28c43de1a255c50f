/*
 * Builds and sends blocking OkHttp requests to a server given as host[:port][/path]. The
 * constructor calls resetSession, which creates the client and a cookie jar that every later call
 * shares. Login methods send credentials without stored tokens. doTokenizedRequest adds the stored
 * tokens and passes everything to the full doRequest overload, which splits the base address into
 * host, port and path prefix. doRequest always moves the "token" parameter into a header; for GET
 * the other parameters go into the query, and for POST they go into a form or JSON body.
 * doJSONPost instead sends a raw JSON body with both tokens as headers.
 */
package net.solledor.geolib.http;

import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpApi 
{
	private static final String TAG = HttpApi.class.getSimpleName();

    private static int CONNECTION_TIMEOUT = 10 * 1000;
    private static int COMMUNICATION_TIMEOUT = 50 * 60 * 1000;

    /**
     * Each constant holds the Content-Type header value; getTypeString gives the same text to
     * MediaType.parse.
     */
    public static enum ContentType
    {
        JSON("application/json; charset=utf-8"),
        URLENCODED("application/x-www-form-urlencoded");
        private String contentTypeValue;
        private ContentType(String _value)
        {
            contentTypeValue = _value;
        }
        public String getTypeString()
        {
            return contentTypeValue;
        }

    }
	public static enum HttpMethod
	{
		GET,
		POST
	}

    protected static   String METHOD_LOGIN = "login";
    protected static   String METHOD_GOOGLE_LOGIN = "glogin";
    protected static  String METHOD_REGISTER = "register";
    protected static  String METHOD_SIGN_IN_GOOGLE = "GSignIn";

    private static  String PARAM_TOKEN = "token";
    private static  String PARAM_PROJ_TOKEN = "project";
	protected static  String PARAM_USERNAME = "username";
	protected static  String PARAM_PASSWORD = "geslo";
	protected static  String PARAM_NAME_SURNAME = "nameSurname";
    private static  String PARAM_CODE = "code";

	/**
	 * When non-null, doTokenizedRequest adds this under "token", which doRequest then sends as a
	 * header; doJSONPost sends it as a header directly.
	 */
	protected String oauthToken;
    /**
     * In doTokenizedRequest this goes under "project" as an ordinary query or body parameter,
     * because doRequest moves only "token" to a header. doJSONPost sends it as a "project" header.
     */
    protected String projToken;
	/**
	 * Expected as host[:port][/path] with no scheme, e.g. api.example:8080/v2.0; the scheme is
	 * kept separately.
	 */
	protected String baseUrl;
	private String scheme;
	OkHttpClient httpClient;
	

	public HttpApi(String _scheme, String _baseUrl)
	{
        scheme = _scheme;
		baseUrl = _baseUrl;
		resetSession();
	}

	/**
	 * Replaces the client with one that has a fresh in-memory cookie store, so cookies from
	 * earlier calls, such as a login session, are dropped. Read timeout is 60 s; other timeouts
	 * keep OkHttp defaults.
	 */
	public  void resetSession()
	{
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

	    httpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
	}

	/**
	 * Posts username and the password field as form data to the "login" path under the base path
	 * and returns the raw body. Stored tokens are not added.
	 */
	public String doLogin(String username, String password) throws IOException, URISyntaxException 
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(PARAM_USERNAME, username);
        params.put(PARAM_PASSWORD, password);
		return responseToString(doRequest(METHOD_LOGIN, HttpMethod.POST, params));
	}

    /**
     * The value goes under "token", so doRequest sends it as a header and the POST body stays
     * empty.
     */
    public String doLogin(String token) throws IOException, URISyntaxException
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_TOKEN, token);
        return responseToString(doRequest(METHOD_LOGIN, HttpMethod.POST, params));
    }

    public ServerResponse doGoogleLogin(String idToken) throws URISyntaxException, IOException, JSONException, ParseException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_TOKEN, idToken);
        Response hResp = doRequest(METHOD_GOOGLE_LOGIN, HttpMethod.POST, params);
        String rStr = responseToString(hResp);
        // The anonymous subclass is raw, so figureOutTyeType finds no type argument and
        // responseType becomes "java.lang.Object".
        return new ServerResponse(rStr) {};
    }

	protected Response doTokenizedRequest(String _serverMethod, HttpMethod _httpMethod, 
			Map<String, String> _params) 
			        throws IOException, URISyntaxException
	{
		return doTokenizedRequest(_serverMethod, _httpMethod,
		        _params, ContentType.URLENCODED);
	}
    /**
     * Stored tokens are added to the caller's map in place. A null map is replaced by a new one.
     */
    protected Response doTokenizedRequest(String _serverMethod, HttpMethod _httpMethod,
            Map<String, String> _params, HttpApi.ContentType _contentType)
                        throws IOException, URISyntaxException
    {
		// Without this, the put calls below would throw on a null map when a token is set.
		if (_params == null)
			_params = new LinkedHashMap<String, String>();
		if (oauthToken != null)
		{
			_params.put(PARAM_TOKEN, oauthToken);
		}
        if (projToken != null)
        {
            _params.put(PARAM_PROJ_TOKEN, projToken);
        }


		return doRequest(scheme, baseUrl, _serverMethod, _httpMethod, _params, _contentType);
    }
	protected Response doRequest(String _serverMethod, HttpMethod _httpMethod, 
			Map<String, String> _params) throws IOException, URISyntaxException
	{
		return doRequest(scheme, baseUrl, _serverMethod, _httpMethod, _params);
	}
	protected  Response doRequest(String _scheme, String _url, String _serverMethod, 
	        HttpMethod _httpMethod, Map<String, String> _params) 
	                throws IOException, URISyntaxException
	{
		return doRequest(_scheme, _url, _serverMethod, _httpMethod, _params, 
		        ContentType.URLENCODED);
	}
	/**
	 * Worked example: _url "api.example:8080/v2.0" with _serverMethod "getActivities" gives host
	 * api.example, port 8080 and path v2.0/getActivities. The "/" split runs first, so a port must
	 * come before the path. A non-numeric port makes Integer.parseInt throw NumberFormatException.
	 */
	protected  Response doRequest(String _scheme, String _url, String _serverMethod, 
	        HttpMethod _httpMethod, Map<String, String> _params, ContentType _contentType) 
	                throws IOException, URISyntaxException
	{

        MediaType mediaType = MediaType.parse(_contentType.getTypeString());

        Request.Builder requestBuilder = new Request.Builder();
        int port = -1;

        if (_url.contains("/"))
        {
            int index = _url.indexOf("/");
            _serverMethod = _url.substring(index + 1) + "/" + _serverMethod;
            _url = _url.substring(0, index);
        }
        if (_url.contains(":"))
        {
            int index = _url.indexOf(":");
            port =  Integer.parseInt(_url.substring(index + 1));
            _url = _url.substring(0, index);
        }

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(_scheme)
                .host(_url);

        if (port != -1)
            urlBuilder.port(port);

        // addPathSegments splits on "/", so "v2.0/getPrediction/12" becomes three path segments.
        urlBuilder.addPathSegments(_serverMethod);

        if(_httpMethod.equals(HttpMethod.GET))
        {
            for (Map.Entry<String, String> entry : _params.entrySet())
            {
                // Here the token is sent as a header, so it never appears in the query string.
                if (entry.getKey().equals(PARAM_TOKEN)) {
                    requestBuilder.addHeader(PARAM_TOKEN, entry.getValue());
                    continue;
                }
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        else {
            // The header is set explicitly for POST only; GET requests carry no Content-Type.
            requestBuilder.addHeader("Content-Type", _contentType.contentTypeValue);
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            // The same fields are collected into a map so that the JSON variant can serialise them
            // as one object.
            Map<String, String> bodyParams = new LinkedHashMap<String, String>();

            for (Map.Entry<String, String> entry : _params.entrySet())
            {
                if (entry.getKey().equals(PARAM_TOKEN)) {
                    requestBuilder.addHeader(PARAM_TOKEN, entry.getValue());
                    continue;
                }

                bodyBuilder.add(entry.getKey(), entry.getValue());
                bodyParams.put(entry.getKey(), entry.getValue());
            }

            FormBody formBody = bodyBuilder.build();
            // A JSON request sends the same parameters as one JSON object.
            requestBuilder.post(_contentType == ContentType.JSON
                    ? RequestBody.create(mediaType, new JSONObject(bodyParams).toString()) : formBody);
        }


        Request request = requestBuilder
                .url(urlBuilder.build())
                .build();

        Log.d(TAG, "sending http request:" + request);

        // execute() blocks until the response arrives, so callers must run off the Android main
        // thread. The caller owns the Response and must consume or close its body;
        // responseToString does both.
        Response response = httpClient.newCall(request).execute();

		return response;
	}

    /**
     * Posts a raw JSON body to baseUrl plus one path segment, with the tokens that are set sent as
     * headers instead of params.
     */
    protected Response doJSONPost(String _serverMethod, String _json)
            throws IOException, URISyntaxException
    {
        // addPathSegment encodes any "/" in _serverMethod as %2F, so the method is always one
        // segment appended after the base path.
        HttpUrl.Builder urlBuilder = prepareUrl(baseUrl)
                .addPathSegment(_serverMethod);
        MediaType mediaType = MediaType.parse(ContentType.JSON.getTypeString());

        RequestBody body = RequestBody.create(mediaType, _json);

        Request.Builder requestBuilder = new Request.Builder()
                .url(urlBuilder.build());

        if (oauthToken != null)
            requestBuilder.addHeader(PARAM_TOKEN, oauthToken);
        if (projToken != null)
            requestBuilder.addHeader(PARAM_PROJ_TOKEN, projToken);
        Request request = requestBuilder
                .post(body)
                .build();

        Log.d(TAG, "sending http request:" + request);

        Response response = httpClient.newCall(request).execute();
        return response;
    }

    /*
     * urlStr expected in <server>:<port>/<path1>/<path2> format
     * e.g. remote.example:8443/URC or api.example/v2.0
     *
     * function extracts order <server>, <port> and <path1>,<path2>
     * using them for building Url
     */
    private HttpUrl.Builder prepareUrl(String urlStr)
    {
        int port = -1;
        String serverMethod = null;
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(scheme);

        // This is the same host/port/path split as in doRequest, but nothing is appended here; the
        // caller adds further segments.
        if (urlStr.contains("/"))
        {
            int index = urlStr.indexOf("/");
            serverMethod = urlStr.substring(index + 1);
            urlStr = urlStr.substring(0, index);
        }
        if (urlStr.contains(":"))
        {
            int index = urlStr.indexOf(":");
            port =  Integer.parseInt(urlStr.substring(index + 1));
            urlStr = urlStr.substring(0, index);
        }

        urlBuilder.host(urlStr);

        // -1 means no port was given, so the scheme's default port is used.
        if (port != -1)
            urlBuilder.port( port);

        if (serverMethod != null)
            urlBuilder.addPathSegments(serverMethod);

        return urlBuilder;
    }
    /**
     * ResponseBody.string() reads the whole body and closes it, so it can be called only once per
     * response.
     */
    protected String responseToString(Response resp) throws IOException
    {
        return resp.body().string();
    }

	public void setToken(String _oauthToken) {
		oauthToken = _oauthToken;
	}
	public boolean hasToken()
	{
		return oauthToken != null;
	}

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
