/*
 * Maps each remote call to the string tag used for it on the wire. toString returns that tag, and
 * find goes the other way by scanning values() for an exact, case-sensitive match.
 */
package cc.zalroria.prophet;

public enum ProphetMethods {
	METHOD_UPDATE_GCM("updateGCM"), 
	METHOD_REGISTER_GCM("registerGCMDevice"), 
	METHOD_SEND_GCM_TO_USER("sendGcmToUser"), 
	METHOD_GET_FACTS("getContextualFacts"), 
	METHOD_GET_SENTENCE("getSentence"),
	METHOD_AUTOCOMPLETE("searchAutoComplete"),
	METHOD_UPDATE_LOCATIONS("updateLocations"),
	METHOD_GET_USER("getUser"), 
   METHOD_LOGIN_REGISTER("loginRegister"),
   METHOD_TEST_CREATE_VENUES("testCreateVenues"),
   METHOD_TEST_LIST_BAD_QUESTIONS("testListBadQuestions");
	
	private final String methodTag;
	
	private ProphetMethods(String tag) {
		methodTag = tag; 
	}
	@Override
	public String toString() {
		return methodTag;
	}
	
	/**
	 * Runs a linear search over every constant. An unknown tag, or null, matches nothing and
	 * throws a RuntimeException that names the tag, so callers must catch it or pass only known
	 * tags.
	 */
	public static ProphetMethods find(String tag) {
		for (ProphetMethods meth : values()) {
			if (meth.toString().equals(tag))
				return meth;
		}
		throw new RuntimeException("Bad Method: " + tag);
	}

	public enum UpdateType {
		REGISTER, UNREGISTER
	}
}
