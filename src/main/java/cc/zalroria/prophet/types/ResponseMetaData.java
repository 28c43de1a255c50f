package cc.zalroria.prophet.types;

/**
 * The "meta" part of a server reply: its status and, when that is not 200, the error.
 */
public class ResponseMetaData {

	private int statusCode;
	private String errorType;
	private String error;

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getError() {
		return error;
	}
}
