/*
 * Wraps the server's request methods on top of OAuth2API. Each public request method builds a
 * fresh list of name/value parameters and passes it to doProphetRequest. That method appends the
 * client version and, once setInstallationId has given one, the installation id. It then logs the
 * call with any password masked and hands off to the inherited tokenized request. Replies arrive
 * as JSON text and are mapped to objects with the one shared Gson instance, or read for a single
 * "response" string field. An absent or empty version makes every request method fail before
 * anything is sent.
 */
package cc.zalroria.android.api;

import android.location.Location;
import android.util.Log;

import cc.zalroria.android.oauth.OAuth2API;
import cc.zalroria.android.oauth.OAuth2APIException;
import cc.zalroria.prophet.ProphetMethods;
import cc.zalroria.prophet.ProphetParams;
import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.prophet.types.ProphetResponse;
import cc.zalroria.prophet.types.Renderer;
import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.User;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProphetAPI extends OAuth2API {

	private final static String callbackUri = "cc://cc";

	/**
	 * Evaluates to "cc.zalroria.android.api.ProphetAPI.INTENT_PROPHET_API", since it is the
	 * class's canonical name with the suffix appended.
	 */
	public final static String INTENT_PROPHET_API = ProphetAPI.class
			.getCanonicalName() + ".INTENT_PROPHET_API";

	/**
	 * Server method names are taken once from the ProphetMethods values' toString and passed as
	 * the method path of each request.
	 */
	private final static String GET_CONTEXTUAL_FACTS = ProphetMethods.METHOD_GET_FACTS
			.toString();
	private final static String SEARCH_AUTO_COMPLETE = ProphetMethods.METHOD_AUTOCOMPLETE
			.toString();
	/**
	 * Shared by every parse method in this class and by the location serialization in
	 * updateLocations.
	 */
	Gson gson;
	JsonParser jsonParser;
	/**
	 * SimpleDateFormat-style pattern: two-digit year, month, day, 24-hour hour, minutes, seconds,
	 * then an RFC 822 zone offset.
	 */
	public static final String dateFormat = "yyMMddHHmmssZ";
	private static final long serialVersionUID = 1L;

	/**
	 * The context root is the server string, a colon, the port and "/ProphetServer/". For example,
	 * port 8080 gives the server value followed by ":8080/ProphetServer/". The key and token
	 * arguments are left empty.
	 */
	public ProphetAPI(String _server, int _port, String _currentVersion) {

		super("",// Consumer Key - doesn't matter anymore
				"",// Secret Key - doesn't matter anymore
				"",// Request Token - not used in Prophet
				"",// Access Token - not used in Prophet
				callbackUri,// callback - not used in Prophet
				_server + ":" + _port + "/ProphetServer/",// Prophet Context root
				_currentVersion);
		gson = new Gson();
		jsonParser = new JsonParser();
	}

	/**
	 * Appends to the caller's list instead of copying it. Reusing one list for two calls would
	 * therefore send the version and id twice. A null list is replaced with an empty one, so
	 * callers may pass null.
	 */
	protected String doProphetRequest(String _prophetMethod,
			List<NameValuePair> _params, HttpMethod _method)
			throws ClientProtocolException, IOException, OAuth2APIException,
			URISyntaxException {

		if (_params == null) {
			_params = new ArrayList<NameValuePair>();
		}

		// Checked before any parameter is added, so a failed call leaves the caller's list
		// untouched.
		if (currentVersion == null || currentVersion.equals("")) {
			throw new OAuth2APIException("No version info!");
		}

		_params.add(new BasicNameValuePair(ProphetParams.PARAM_CC_VERSION, currentVersion));

		if (installationId != null) {
			_params.add(new BasicNameValuePair(ProphetParams.PARAM_INSTALLATION_ID,
					installationId));
		}

		// Passwords are masked so they never end up in the log
		List<NameValuePair> loggedParams = new ArrayList<NameValuePair>();
		// The masked copy is only logged. The real password stays in _params and is still sent.
		for (NameValuePair param : _params) {
			loggedParams.add(ProphetParams.PARAM_PASSWORD.equals(param.getName())
					? new BasicNameValuePair(param.getName(), "***") : param);
		}

		Log.i(LOG_TAG, "Doing Tokenised request:" + _prophetMethod + "  - "
				+ loggedParams + "method: " + _method);

		return super.doTokenizedRequest(_prophetMethod, _params, _method);
	}

	/**
	 * Adds no parameters of its own, so only the version and installation id go with the GET.
	 */
	public ProphetResponse getContextualFacts()
			throws ClientProtocolException, IOException, JSONException,
			OAuth2APIException, ParseException, URISyntaxException {

		Log.i(LOG_TAG, "Getting contextual facts");

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		String response = doProphetRequest(GET_CONTEXTUAL_FACTS, parameters,
				HttpMethod.GET);
		return parseProphetResponse(response);
	}

	/**
	 * Gson maps the whole reply body onto ProphetResponse. Malformed JSON surfaces as Gson's
	 * unchecked JsonSyntaxException rather than the declared JSONException.
	 */
	private ProphetResponse parseProphetResponse(String response)
			throws JSONException {
		return gson.fromJson(response, ProphetResponse.class);
	}

	/**
	 * Sends the prefix as "q" and expects a top-level JSON object whose "response" member holds
	 * the array of choices.
	 */
	public ArrayList<AnswerChoice> searchAutoComplete(Renderer _r,
			String _prefix) throws ClientProtocolException, IOException,
			HttpException, JSONException, OAuth2APIException, URISyntaxException {

		Log.i(LOG_TAG, SEARCH_AUTO_COMPLETE + "(" + _prefix + ")");

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("q", _prefix));

		String response = doProphetRequest(SEARCH_AUTO_COMPLETE, parameters,
				HttpMethod.GET);
		JsonElement jsonElement = jsonParser.parse(response).getAsJsonObject()
				.get("response");

		return parseChoices(jsonElement);

	}

	/**
	 * The anonymous TypeToken subclass keeps the generic element type that erasure would drop.
	 * Without it, Gson could not know to build AnswerChoice objects for the elements.
	 */
	public ArrayList<AnswerChoice> parseChoices(JsonElement _jsonChoices) {
		Type ArrayListChoicesType = new TypeToken<ArrayList<AnswerChoice>>() {
		}.getType();
		ArrayList<AnswerChoice> choices = gson.fromJson(_jsonChoices,
				ArrayListChoicesType);
		return choices;
	}

	/**
	 * Sends the token and the update type's string form. It returns the reply's "response" string,
	 * and a reply without that key throws JSONException.
	 */
	public String reportGCMChange(String _GCMToken, ProphetMethods.UpdateType _updateType)
			throws ClientProtocolException, IOException, JSONException,
			OAuth2APIException, URISyntaxException {

		Log.i(LOG_TAG, "Handshaking with Prophet");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_GCM_TOKEN, _GCMToken));
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_UPDATE_TYPE, _updateType.toString()));
		String response = doProphetRequest(
				ProphetMethods.METHOD_UPDATE_GCM.toString(), parameters,
				HttpMethod.GET);

		JSONObject jsonR = new JSONObject(response);
		return jsonR.getString("response");
	}

	/**
	 * Like reportGCMChange but sends only the token, to the register method.
	 */
	public String registerGCM(String _GCMToken)
			throws ClientProtocolException, IOException, JSONException,
			OAuth2APIException, URISyntaxException {

		Log.i(LOG_TAG, "Handshaking with Prophet");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_GCM_TOKEN, _GCMToken));
		String response = doProphetRequest(
				ProphetMethods.METHOD_REGISTER_GCM.toString(), parameters,
				HttpMethod.GET);

		JSONObject jsonR = new JSONObject(response);
		return jsonR.getString("response");
	}

	public User parseUser(String _userJsonString) {
		return gson.fromJson(_userJsonString, User.class);

	}

	/**
	 * Sends the current sentence id and the answer, plus one optional extra parameter whose name
	 * is the trigger name itself. For example, trigger "x" with value "y" adds x=y. An
	 * IndexOutOfBoundsException during the request or parsing is turned into a one-sentence
	 * discourse that quotes the raw reply, with null as the second constructor argument.
	 */
	public ProphetResponse NextSentence(String _oldId, String _answer,
			String _triggerName, String _triggerValue)
			throws ClientProtocolException, IOException, JSONException,
			OAuth2APIException, URISyntaxException {

		ProphetResponse prophetResponse;
		// This placeholder is what the fallback sentence quotes if the index error happens before
		// a reply arrives.
		String response = "NO RESPONSE YET";

		try {
			Log.i(LOG_TAG, "Getting the sentence");
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair(ProphetParams.PARAM_SENTENCE_ID, _oldId));
			parameters.add(new BasicNameValuePair(ProphetParams.PARAM_ANSWER, _answer));

			// A trigger name without a value is refused before any request. A value without a name
			// is simply ignored.
			if (_triggerName != null && _triggerValue == null) {
				throw new OAuth2APIException(
						"http parameter/trigger value should not be null");
			}
			if (_triggerName != null) {
				parameters.add(new BasicNameValuePair(_triggerName,
						_triggerValue));
			}
			response = doProphetRequest(ProphetMethods.METHOD_GET_SENTENCE
					.toString(), parameters, HttpMethod.GET);

			Log.i(LOG_TAG, "Unparsed Response is:[" + response + "]");
			prophetResponse = parseProphetResponse(response);
		} catch (IndexOutOfBoundsException ex) {
			Log.i(LOG_TAG, "String index out of bounds " + ex);
			Discourse d = new Discourse();
			d
					.add(new Sentence(
							"Index out of bounds detected. This was response from prophet: "
									+ response));
			prophetResponse = new ProphetResponse(d, null);
		}
		return prophetResponse;
	}

	/**
	 * Also sends the inherited serverUrl and the app id.
	 */
	public ProphetResponse logInRegister(String app_id, String _logiMethod, String _email,
			String _password, String _name) throws ClientProtocolException,
			IOException, JSONException, OAuth2APIException, URISyntaxException {
		ProphetResponse prophetResponse;

		Log.i(LOG_TAG, "Calling LogInRegister API method");

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_LOGIN_METHOD, _logiMethod));
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_EMAIL, _email));
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_PASSWORD, _password));
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_SERVER, serverUrl));
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_APP_ID, app_id));
		// _logiMethod must not be null. Only "register" sends fullName. doProphetRequest masks the
		// password in the log; POST keeps it out of the URL.
		if(_logiMethod.equals(ProphetParams.PARAM_VALUE_LOGIN_METHOD_REGISTER)){
			parameters.add(new BasicNameValuePair(ProphetParams.PARAM_FULL_NAME, _name));
		}
		
		String response = doProphetRequest(ProphetMethods.METHOD_LOGIN_REGISTER
				.toString(), parameters, HttpMethod.POST);


		// Only parsing is guarded here. An index error thrown by the request itself propagates,
		// unlike in NextSentence.
		try {
			prophetResponse = parseProphetResponse(response);
		} catch (IndexOutOfBoundsException e) {
			Discourse d = new Discourse();
			d
					.add(new Sentence(
							"Index out of bounds detected. This was response from prophet: "
									+ response));
			prophetResponse = new ProphetResponse(d, null);
		}
		return prophetResponse;
	}
	
	/**
	 * The whole location list becomes one JSON string parameter. The manual flag is sent only when
	 * true; otherwise it is absent rather than "false".
	 */
	public ProphetResponse updateLocations(ArrayList<Location> _locations,boolean _isManuallyTriggered)
	throws ClientProtocolException, IOException, JSONException,
	OAuth2APIException, URISyntaxException {
		
		Log.i(LOG_TAG, "Getting the sentence");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_LOCATIONS, gson.toJson(_locations)));
		
		if(_isManuallyTriggered){
			parameters.add(new BasicNameValuePair(ProphetParams.PARAM_MANUAL_TRIGGER,"true"));
		}

		// Adding user timezone and local time
		TimeZone tz = TimeZone.getDefault();
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_USER_TIMEZONE, tz.getID()));
		// Date.getTime gives epoch milliseconds, independent of zone, as a decimal string. The
		// zone travels separately in the timezone parameter.
		parameters.add(new BasicNameValuePair(ProphetParams.PARAM_CURRENT_LOCAL_TIME,new Date().getTime()+""));
		
		String response = doProphetRequest(ProphetMethods.METHOD_UPDATE_LOCATIONS.toString(), parameters, HttpMethod.POST);
		return parseProphetResponse(response);
	}

	/**
	 * Converts the org.json object back to text so Gson can map it onto Sentence.
	 */
	public Sentence parseCCSentence(JSONObject jsonR) throws JSONException {
		return gson.fromJson(jsonR.toString(), Sentence.class);
	}

	/**
	 * toString yields the lowercase value given to each constant, for example ASSERT_NEGATIVE
	 * gives "assert_negative".
	 */
	public enum AssertType {
		REPLACE("replace"), ASSERT("assert"), UNASSERT("unassert"), ASSERT_NEGATIVE(
				"assert_negative");

		private String stringVal;

		AssertType(String _strVal) {
			stringVal = _strVal;
		}

		public String toString() {
			return stringVal;
		}

	}

	/**
	 * Stored in the inherited field and read on each later doProphetRequest call. Null stops the
	 * id from being sent.
	 */
	public void setInstallationId(String _installationId) {
		installationId = _installationId;

	}

}
