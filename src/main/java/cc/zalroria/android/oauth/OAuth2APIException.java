package cc.zalroria.android.oauth;

/**
 * Failure of an OAuth2API request: no token or version, an HTTP status other than 200, or an HTML
 * page where the API reply was expected. The message is what the user is shown.
 */
public class OAuth2APIException extends Exception {

	private static final long serialVersionUID = 1L;

	public OAuth2APIException(String _message) {
		super(_message);
	}

	public OAuth2APIException(int _responseCode, String _response) {
		this(_responseCode, _response, "HTTP status " + _responseCode);
	}

	/**
	 * @param _errorMessage
	 *            the error read out of the response body, e.g. from an HTML error page
	 */
	public OAuth2APIException(int _responseCode, String _response, String _errorMessage) {
		super("Status: " + _responseCode + " " + _errorMessage);
	}
}
