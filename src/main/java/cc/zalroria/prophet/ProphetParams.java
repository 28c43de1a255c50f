/*
 * Collects the string keys, and a few fixed values, used to name request parameters, as a holder
 * class with no instance state or methods. Each field is a compile-time String constant, so Java
 * copies its value into every class that reads it, and changing one means recompiling those
 * readers as well as this class. The strings mix case styles, so each must be spelled exactly as
 * it appears here.
 */
package cc.zalroria.prophet;

public class ProphetParams {
   public static final String PARAM_UPDATE_TYPE = "regType";
   public static final String PARAM_GCM_TOKEN = "GCMToken";
   public static final String PARAM_INSTALLATION_ID = "InstallationId";
   public static final String PARAM_CC_VERSION = "CCVersion";
   public static final String PARAM_MANUAL_TRIGGER = "ManualTrig";
   public static final String PARAM_SERVER = "server";
   public static final String PARAM_OAUTH_TOKEN = "oauth_token";
   public static final String GCM_SENTENCE = "Sentence";
   public static final String PARAM_APP_ID = "appID";
   public static final String PARAM_LOCATIONS = "Locations";
   public static final String TYPE_ID_OKCAT = "OKCat";
   public static final String PARAM_SENTENCE_ID = "sentenceId";
   public static final String PARAM_USER_TIMEZONE = "TIMEZONE";
   public static final String PARAM_CURRENT_LOCAL_TIME = "localTime";
   
   public static final String PARAM_LOGIN_METHOD = "loginMethod";
   public static final String PARAM_FULL_NAME = "fullName";
   public static final String PARAM_PASSWORD = "password";
   public static final String PARAM_EMAIL = "email";
   public static final String PARAM_VALUE_LOGIN_METHOD_LOGIN = "login";
   public static final String PARAM_VALUE_LOGIN_METHOD_REGISTER = "register";
   public static final String PARAM_ANSWER = "answer";
}
