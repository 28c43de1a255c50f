/*
 * Names a client-side signal that a sentence carries: a key, a string value that defaults to
 * "true", and a flag telling whether the sentence carrying it may go to the server. Equality and
 * hashing use only the key, so Sentence.hasTrigger and hash-based collections treat triggers with
 * the same key and different values as the same trigger. The constants give known keys as strings,
 * plus ready-made Trigger instances. Those instances are shared static objects, so setKey or
 * setValue on one changes it for every holder. Parcels carry the key, then the value, then the
 * flag as 1 or 0.
 */
package cc.zalroria.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Trigger implements Serializable, Parcelable {
	
	private static final long serialVersionUID = 3L;
	
	private String key;
	private String value;
	/**
	 * Stays true except through the (key, boolean) constructor or a parcel holding 0.
	 */
	private boolean canGoToServer = true;
	
	/**
	 * Reads in writeToParcel's order: key, value, flag.
	 */
	public Trigger(Parcel in) {
		this.key = in.readString();
		this.value = in.readString();
		this.canGoToServer = in.readInt() == 1;
	}
	

	/**
	 * Value "true" for triggers that only signal by their presence.
	 */
	public Trigger(String _key){
		this.key = _key;
		this.value = "true";
	}

	/**
	 * canGoToServer keeps its default of true.
	 */
	public Trigger(String _key, String _value){
		
		this.key = _key;
		this.value = _value;
	}
	
	public Trigger(String _key, boolean _canGoToServer){
		
		this.key = _key;
		this.value = "true";
		this.canGoToServer = _canGoToServer;
	}


	public static final String UPDATE_USER = 				"update_user";
	public static final String TRIGGER_DEVELOPER_MODE = 	"developerMode";
	/**
	 * TRIGGER_TOGGLE_CYCL holds the same key, so either constant matches the same trigger.
	 */
	public static final String TOGGLE_CYCL = 				"toggleCycL";
	
	public static final String TRIGGER_POINTS_TASK = 		"pointsTask";
	public static final String TRIGGER_ACTIVITY_TASK = 		"activityTask";
	public static final String TRIGGER_EXIT_SCG = 			"exitSCG";
	public static final String TRIGGER_EXIT_THIS = 			"ExitThis";
	public static final String TRIGGER_WAS_INFO_SENT = 		"justInfoSentence";
	public static final String FIND_LOCATION =		"find_location";
	
	public static final String TRIGGER_START_LOCATION_TASK = "StartLocationTask";
	public static final String UPDATE_LOCATION = 		"updateLocation";
	public static final String TRIGGER_VENUE = 				"venue";
	public static final String TRIGGER_KILL_CONCEPT = 		"killConcept";
	public static final String TRIGGER_TALK_ABOUT_CONCEPT = "talkAboutConcept";
	public static final String LOCATION_HISTORY =	"locationHistory";
	public static final String TALK_SOMETHING_ELSE = "talkSomethingElse";
	public static final String FIRST_CONTACT = "firstContact";
	public static final String TRIGGER_MISSIONS = 			"missionsTask";
	public static final String RECONNECT = "reconnect";
	public static final Trigger MY_PROFILE = 		new Trigger("myProfile");
	public static final String REGISTER_GCM = 		"registerGCM";
	public static final String TRIGGER_CONCEPT_ID = "conceptId";
	
	public static final String TRIGGER_START_MEOWS = "some_meows";
	public static final String TRIGGER_STOP_MEOWS = "no_meows";

	public static final String TRIGGER_TOGGLE_CYCL = 		"toggleCycL";
	
	public static final Trigger CC_ACTION_TASK = 		new Trigger("ccActionTask");
	public static final Trigger PRESENTING_CC_MENU = 	new Trigger("presentingCCMenu");
	public static final Trigger REFRESH_CONTEXTUAL_FACTS = new Trigger("REFRESH_CONTEXTUAL_FACTS");
	/**
	 * Built with false, so the sentences carrying these triggers report that they cannot go to the
	 * server.
	 */
	public static final Trigger SHOW_SETTINGS = 		new Trigger("showMenu",false);
	public static final Trigger EXIT_MENU = 			new Trigger("exitMenu",false);
	public static final Trigger SHOW_CC_MENU = 			new Trigger("SCGMode");
	public static final Trigger TRY_AGAIN = 			new Trigger("tryAgain",false);
	public static final Trigger TRIGGER_LOGOUT = 		new Trigger("logout",false);
	public static final Trigger LOGIN_FORM = 			new Trigger("login_form",false);
	
	
	@Override
	public String toString(){
		
		// For example, TRIGGER_LOGOUT prints "logout,true".
		return this.key + ","+ this.value;
	}
	
	public String getKey(){
		return this.key;
	}
	
	public String getValue(){
		return this.value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;		
	}


	public boolean canSentenceGoToServer() {
		
		return this.canGoToServer;
	}
	
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.key);
		dest.writeString(this.value);
		dest.writeInt(this.canGoToServer ? 1 : 0);
	}
	
	public static final Parcelable.Creator<Trigger> CREATOR = new Parcelable.Creator<Trigger>() {
		public Trigger createFromParcel(Parcel in) {
			return new Trigger(in);
		}

		public Trigger[] newArray(int size) {
			return new Trigger[size];
		}
	};


	@Override
	public boolean equals(Object o){
		// Only keys are compared: Trigger("venue","a") equals Trigger("venue","b"), and
		// canGoToServer is ignored.
		return this.getKey().equals(((Trigger)o).getKey());
	}

	/** From the key alone, as equals. */
	@Override
	public int hashCode(){
		return this.getKey().hashCode();
	}
}
