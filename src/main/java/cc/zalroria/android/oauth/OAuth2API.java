package cc.zalroria.android.oauth;

import android.net.Uri;
import android.util.Log;

import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.prophet.ProphetParams;
import cc.zalroria.utils.CCUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class for requests with OAuth 2.0 authentication.
 * 
 */
public abstract class OAuth2API implements Serializable {

	/**
	 * Fixed at 1, so serialized instances stay compatible across field changes unless this value
	 * is changed.
	 */
	private static final long serialVersionUID = 1L;

	protected final String consumerKey;
	protected final String consumerSecret;
	protected final String accessTokenUrl;
	protected final String authenticationUrl;
	protected final String callbackUri;
	protected String serverUrl;
	protected String currentVersion;

	protected String installationId = null;

	protected String token;
	/**
	 * variable determines whether the authentication process requests the UI for touch display.
	 */
	protected boolean touchDisplay = true;
	
	/**
	 * Taken from the runtime class, so each subclass logs under its own name.
	 */
	protected String LOG_TAG = getClass().getCanonicalName();

	/**
	 * Initiates constants needed for OAuth authentication.
	 * The values depend on the server and have to be defined in the descendant class.
	 * 
	 * @param _consumerKey
	 * @param _consumerSecret
	 * @param _accessTokenUrl
	 * @param _authenticationUrl
	 * @param _callbackUri
	 * @param _serverUrl
	 * @param _apiVersion
	 */
	public OAuth2API(String _consumerKey, String _consumerSecret, String _accessTokenUrl, String _authenticationUrl, String _callbackUri, String _serverUrl, String _apiVersion) {
		consumerKey = _consumerKey;
		consumerSecret = _consumerSecret;
		accessTokenUrl = _accessTokenUrl;
		authenticationUrl= _authenticationUrl;
		callbackUri = _callbackUri;
		serverUrl = _serverUrl;
		currentVersion = _apiVersion;
	}
	
	/**
	 * Setter for the {@link #serverUrl} member variable. Can be used for example to switch between production and testing server APIs.
	 * @param _url server API URL
	 */
	public void setServerUrl(String _url){
		serverUrl = _url;
	}
	
	/**
	 * Getter for the {@link #serverUrl} member variable.
	 * @return the {@link #serverUrl} member variable
	 */
	public String getServerUrl(){
		return serverUrl;
	}
	
	public Uri getCallbackUri() {
		return Uri.parse(callbackUri);
	}

	/**
	 * URL to retrieve to init the authentication
	 */
	public String getAuthenticationURL() {
		// The values are inserted into the query as given. display=touch is added only while
		// touchDisplay is set.
		String touchParam = "";
		if(touchDisplay){
			touchParam = "&display=touch";
		}
		
		return authenticationUrl + "?client_id=" + consumerKey + "&response_type=code&redirect_uri=" + callbackUri + touchParam;
	}

	/**
	 * From the code string provided by the response URI creates an URL for an access token query.
	 * 
	 * @param code OAuth2 code string.
	 * @return URL of the access token query.
	 */
	public String getAccessTokenUrl(String code) {
		String touchParam = "";
		if(touchDisplay){
			touchParam = "&display=touch";
		}
		// The code and secret go into the query string as given. The same touch flag as in the
		// authentication URL is appended.
		return accessTokenUrl + "?client_id=" + consumerKey + "&client_secret=" + consumerSecret + "&grant_type=authorization_code&redirect_uri=" + callbackUri + "&code=" + code + touchParam;
	}
	
	/**
	 * Sets the member variable of the access token.
	 * @param accessToken
	 */
	public void setToken(String accessToken){
		token = accessToken;
	}
	
	/**
	 * Getter method for the access token.
	 * @return internal access token
	 */
	public String getToken(){
		return token;
	}
	
	public enum HttpMethod {
		GET,POST
	};
	
	/**
	 * Method for executing the OAuth2 tokenized http request.
	 * 
	 * @param _prophetMethod part of URL after the server:port domain 
	 * @param _params attached parameters
	 * @param _method the http method selector
	 * @return string response
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws OAuth2APIException 
	 * @throws URISyntaxException 
	 */
	protected String doTokenizedRequest(String _prophetMethod, List<NameValuePair> _params, HttpMethod _method ) throws ClientProtocolException, IOException, OAuth2APIException, URISyntaxException{
		
		// A request without a token fails before any network access.
		if(token == null) throw new OAuth2APIException("OAuth request attempt without token.");
		// A null list is replaced. Otherwise the caller's list is changed in place, so it must be
		// mutable, and reusing it adds another oauth_token each time.
		if(_params == null) _params = new ArrayList<NameValuePair>();
		_params.add(new BasicNameValuePair(ProphetParams.PARAM_OAUTH_TOKEN, token));
		
		return doRequest(serverUrl, _prophetMethod, _method, _params);
	}
	
	protected String doRequest(String _url, String _prophetMethod, HttpMethod _method, List<NameValuePair> _params) throws ClientProtocolException, IOException, OAuth2APIException, URISyntaxException{
		HttpUriRequest request;
		// GET sends the parameters as a UTF-8 encoded query string. POST sends them as a UTF-8
		// form-encoded body and uses no query string.
		if(_method.equals(HttpMethod.GET)){
			URI uri = URIUtils.createURI(null, _url, -1, _prophetMethod, URLEncodedUtils.format(_params, "UTF-8"), null);
			request = new HttpGet(uri);
		}else{
			URI uri = URIUtils.createURI(null, _url, -1, _prophetMethod, null, null);
			request = new HttpPost(uri);
			((HttpPost)request).setEntity(new UrlEncodedFormEntity(_params, "UTF-8"));
		}

		// waiting time while connecting and response reading
		int timeoutConnection = 5000;//ms
		// The client waits 5000 ms to connect and 600000 ms (10 minutes) for data. A slow server
		// can block the calling thread for that long.
		int timeoutSocket = 600000;//ms

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			
		HttpResponse resp;
		int responseCode;
		String response;
		try{
			resp = httpclient.execute(request);
	
			// The body is read before the status check so an error response's text can be passed
			// into the exception.
			responseCode = resp.getStatusLine().getStatusCode();
			response = responseToString(resp);
		}catch(UnknownHostException e){
			throw e;
		}finally{
			httpclient.getConnectionManager().shutdown();
		}
		
		
		Log.d(LOG_TAG, "Reponse code: " + responseCode);
		
		// Any status other than 200 is an error, including other 2xx codes.
		if(responseCode != 200){
			Log.e(LOG_TAG, "The request returned ERR status code: " + _url);
			// Only ProphetAPI subclasses have the body parsed as an HTML error page.
			if(this instanceof ProphetAPI){
				throw new OAuth2APIException(responseCode, response, CCUtils.parseHtmlError(response));
			}else{
				throw new OAuth2APIException(responseCode, response);
			}
			
		}
		
		// The check is case-sensitive and only matches pages that begin with exactly this doctype.
		if(response.startsWith("<!DOCTYPE HTML PUBLIC")){
			// an HTML page instead of the API response, likely a network requiring login to pass
			throw new OAuth2APIException("It seems that you are on some public internet which needs you to log-in. Please check the connectivity through browser.");
		}
		
		return response;
	}
	
	protected String responseToString(HttpResponse resp) throws IllegalStateException, IOException{
		// The reader uses the platform default charset. readLine drops line breaks, so a
		// multi-line body comes back as one line.
		BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}

}
