package cc.zalroria;

/**
 * Class that describes an exception specific to the CC app if needed.
 *
 */
public class CCException extends Exception {
	/**
	 * Fixed serial version; change it only when the serialized form stops being compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Instances a new CC exception.
	 */
	public CCException() {
		super();
	}

	/**
	 * Instances a new CC exception
	 * @param detailMessage is a String explaining an exception.
	 */
	public CCException(String detailMessage) {
		super(detailMessage);
	}
}
