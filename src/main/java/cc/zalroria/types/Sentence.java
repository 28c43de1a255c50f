package cc.zalroria.types;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.prophet.types.CycTerm;
import cc.zalroria.prophet.types.Points;
import cc.zalroria.prophet.types.ProphetInternalException;
import cc.zalroria.prophet.types.Renderer;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Sentence extends Discourse implements Serializable, Parcelable {

	private static final long serialVersionUID = 5L;

	public static final String LINKS_PHONE_TEXTBOX = 	"focusEditText";
	public static final String LINK_PROPHET = 			"getFollowUps";
	
	/**
	 * Stays "unknownID" until setTypeId or update changes it; it is also part of the hash input in
	 * generateId.
	 */
	protected String typeId = 								"unknownID";
	/**
	 * Starts empty so the adders work on a default-constructed sentence; the text and list
	 * constructors replace it.
	 */
	protected ArrayList<Renderer> renderers = 				new ArrayList<Renderer>();
	protected ArrayList<AnswerChoice> choices = 			new ArrayList<AnswerChoice>();
	protected ArrayList<Trigger> triggers = 				new ArrayList<Trigger>();
	
	protected boolean isPrivateForOtherUsers = 		false;
	protected boolean isPrivateForCurrentUser = 	false;
		
	protected SentenceTypeByIntent sentenceTypeByIntent =	SentenceTypeByIntent.NORMAL;
	protected SentenceType sentenceType =					SentenceType.STATEMENT;
	/**
	 * With this default, isProphetSentence and isCCSentence are both true until setTypeBySource
	 * changes the source.
	 */
	protected SentenceTypeBySource sentenceTypeBySource =	SentenceTypeBySource.CC_FROM_PROPHET;
	protected SentenceTypeSentential sentenceTypeSentential=SentenceTypeSentential.DECLARATIVE;
	
	protected String sentenceId;
	protected String cycL;
	protected String task;
	protected String constraintString;
	protected String answerInTextEdit;
	/**
	 * Null only if a parcel supplied null; getTotalPoints and getGain then return -1.
	 */
	protected Points points;	
	
	public Sentence(){
	
		// Only this constructor creates Points, so every other constructor except the Parcel one
		// chains to it.
		this.points = new Points();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to either method must
	 * be mirrored in the other.
	 */
	public Sentence(Parcel in) {
		this.sentenceTypeByIntent = SentenceTypeByIntent.getTypeFromIntentCode(in.readInt());
		this.sentenceId = in.readString();
		this.typeId = in.readString();
		this.cycL = in.readString();
		// readTypedList fills the list it is given, so a fresh list is created first; choices
		// reuses the empty list from its field initializer.
		this.renderers = new ArrayList<Renderer>();
		in.readTypedList(this.renderers, Renderer.CREATOR);
		this.task = in.readString();
		in.readTypedList(this.choices, AnswerChoice.CREATOR);
		this.constraintString = in.readString();
		// Points is a nested Parcelable, so it needs its own class loader to be rebuilt.
		this.points = in.readParcelable(Points.class.getClassLoader());
		this.triggers = new ArrayList<Trigger>();
		in.readTypedList(this.triggers, Trigger.CREATOR);
		this.answerInTextEdit = in.readString();
		// The flag travels as an int, and only 1 reads back as true.
		this.isPrivateForCurrentUser = in.readInt() == 1;
		// Unknown codes fall back to STATEMENT, CC_FROM_PROPHET and DECLARATIVE through the enums'
		// lookup methods.
		this.sentenceType = SentenceType.getTypeFromId(in.readInt());
		this.sentenceTypeBySource = SentenceTypeBySource.getTypeFromIntentId(in.readInt());
		this.sentenceTypeSentential = SentenceTypeSentential.getTypeFromId(in.readInt());
	}
	
	public Sentence(String _NL){
		
		this();
		// Replaces the empty default list with the list that Renderer.createPlainTextRenderer
		// returns for the text.
		this.renderers = Renderer.createPlainTextRenderer(_NL);
	}
	
	public Sentence(String _NL, SentenceTypeByIntent _typeByIntent){
		
		this(_NL);
		this.sentenceTypeByIntent = _typeByIntent;
		
	}
	
	public Sentence(ArrayList<Renderer> _renderers){
		
		this();
		// Keeps the caller's list itself, so later adders also change the caller's list.
		this.renderers = _renderers;
	}
	
	///
	//// SETTERS 
	//
	
	public void setId(String id){ this.sentenceId = id;	}
	public String getId(){ return this.sentenceId; }
	public void setTypeId(String typeId){ this.typeId = typeId; }
	public String getTypeId(){ return this.typeId; }
	public void setSentenceTypeByIntent(SentenceTypeByIntent sentenceTypeByIntent){ this.sentenceTypeByIntent = sentenceTypeByIntent;	}
	/**
	 * Maps the code through getTypeFromIntentCode, so an unknown code such as 5 becomes NORMAL.
	 */
	public void setSentenceTypeByIntent(int _iCycStatus){ this.sentenceTypeByIntent = SentenceTypeByIntent.getTypeFromIntentCode(_iCycStatus);	}
	public SentenceType getSentenceType(){ return this.sentenceType;	}
	public void setCycL(String _cyclTerm){ this.cycL = _cyclTerm;	}
	public String getCycL(){ return this.cycL;	}
	public void setTaskName(String task){ this.task = task;	}
	public String getTask(){ return this.task; }	
	public void setRenderers(ArrayList<Renderer> renderers){ this.renderers = renderers; }
		
	
	///
	//// ADDERS
	//
	
	public void addRenderers(ArrayList<Renderer> renderers){
	
		// Appends to whatever list is installed; if it came from setRenderers, the caller's list
		// grows too.
		this.renderers.addAll(renderers);
	}
	
	public void addRenderer(Renderer renderer){

		this.renderers.add(renderer);
	}
	
	/**
	 * Inserts a series of renderers before the existing renderers.
	 */
	public void addPretextRenderers(ArrayList<Renderer> _renderers) {
		// Inserting at index 0 keeps the order of the incoming list: [a,b] added before [x] gives
		// [a,b,x].
		this.renderers.addAll(0, _renderers);
	}
	
	public ArrayList<AnswerChoice> getChoices() {
		
		return this.choices;
	}
	
	public void setChoices(ArrayList<AnswerChoice> choices) {
		
		this.choices = choices;
	}
	
	/**
	 * Adds a choice to the sentence object if an equal choice doesn't exist yet
	 * 
	 * @return true if added, false otherwise
	 */
	public boolean addChoice(AnswerChoice _choice){
		
		// The duplicate test uses AnswerChoice.equals in a linear scan, so the cost grows with the
		// number of choices.
		boolean result = true;
		
		for(AnswerChoice c : this.choices){
			
			if(c.equals(_choice)){
				result = false;
				break;
			}			
		}
		if(result){
			this.choices.add(_choice);
		}
		return result;
	}
	
	public void addFreeTextChoice(String constraintString) throws ProphetInternalException {
		
		// A null constraint makes the call do nothing, and a second free-text choice is refused
		// with an exception, so there is at most one.
		if(constraintString != null){
			for(AnswerChoice c: choices)
				if(c.isFreeTextChoice()){
					throw new ProphetInternalException("This sentence already have a free text choice: "+c.getName());
				}
			
			AnswerChoice c = new AnswerChoice(constraintString, null,null,AnswerChoice.ChoiceType.FREE_TEXT_CHOICE );
			// Index 0 places the free-text choice ahead of every other choice.
			choices.add(0,c);
		}
	}
	
	public void addTrigger(Trigger trigger){
		this.triggers.add(trigger);
	}
	
	public void setTriggers(ArrayList<Trigger> _triggers) {
		this.triggers = _triggers;		
	}
	
	///
	//// GETTERS 
	////

	public ArrayList<Renderer> getRenderers(){ return this.renderers; }
		
	public ArrayList<Trigger> getTriggers(){ return triggers; }
	
	
	@Override
	public String toString(){
	
		// Joins each renderer's toString with no separator; an empty list gives "".
		String stringRepresentation = "";
		for (Renderer r : this.renderers) {
			stringRepresentation = stringRepresentation + r.toString();
		}
		
		return stringRepresentation;
	}
	
	public String toHtml(String _linkColor){
		
		if(renderers != null){
			
			String stringRepresentation = "";
			// The link color is also used as the font color of the bracketed placeholder.
			String emptyTextColor = _linkColor;
			for (Renderer r : this.renderers) {	
				
				// One null renderer discards everything built so far and returns "?".
				if(r==null){
					Log.e("Sentence","At least one renderer is null. Sentence: " + this.cycL);
					return "?";
				}
				
				if(r.getType() == Renderer.RendererType.OPEN_SELECT_RENDERER){
				
					ArrayList<CycTerm> selectionRends = r.getSelectionRenderers();
					
					
					// A selected index of -1 means nothing is chosen; then the placeholder appears
					// only if the renderer string is non-empty.
					if(selectionRends != null
							&& selectionRends.size() > 0
							&& r.getSelectedRenderer() != -1){
						
						CycTerm selectedRend = selectionRends.get(r.getSelectedRenderer());
						// A term that is only an option for selection still shows the bracketed
						// constraint placeholder; any other chosen term shows its own link.
						if(selectedRend.isOptionForSelection()){
							stringRepresentation = stringRepresentation + 
									"<font color=\""+emptyTextColor+"\"><i><u> <a href=eu.cc://"+LINKS_PHONE_TEXTBOX+"/>" +
									" ["+ r.getConstraintString() + "] " + 
									"</a> </u></i></font>";
								
						}
						else{
							stringRepresentation = stringRepresentation + selectedRend.toLink();
						}
					}else if(!r.getRendererString().equals("")){						
						stringRepresentation = stringRepresentation + 									
								"<font color=\""+emptyTextColor+"\"><i><u> <a href=eu.cc://"+LINKS_PHONE_TEXTBOX+"/>" +
								" ["+ r.getConstraintString() + "] " +
								"</a> </u></i></font>";						
					}
				}
				else if(r.getType() == Renderer.RendererType.STRING_RENDERER && 
						r.getCycTerm()!=null && 	
						!r.getCycTerm().equals("") && r.isLink())
				{
					String conceptId=r.getCycTerm().getTermHLID();
					String encName="",encCyclId="";

					if(r.toString()!=null){
						encName=URLEncoder.encode(r.toString());
							// With no concept id, only the text built from earlier renderers is
							// returned, and this renderer and every later one are dropped.
							if (conceptId==null)
								return stringRepresentation;
						encCyclId=URLEncoder.encode(conceptId);					
					}
					
					stringRepresentation = stringRepresentation + "<a href=eu.cc://"+LINK_PROPHET+"/"+
							encCyclId+"/"+
							encName+">"+ r.getRendererString()+"</a>";
				}
				else if(r.getType() == Renderer.RendererType.MODIFIABLE_STRING_RENDERER){
					
					// A non-empty string is shown as it is; a null or empty one shows seven
					// underscores as a blank to fill in.
					if(r.getRendererString() != null 
							&&  r.getRendererString().length()>0 ){
						
						
						if(r.getRendererString()==null){
							Log.e("Sentence","At least one renderer string is null. Sentence: " + this.cycL);
							return "?";
						}
						stringRepresentation = stringRepresentation + r.getRendererString();
					}
					else{
						stringRepresentation = stringRepresentation + "_______";
					}
				}
				else if(r.getType() == Renderer.RendererType.DATE_RENDERER){
					// The renderer string must hold epoch milliseconds; text that is not a number
					// throws NumberFormatException from parseLong.
					Date date = new Date(Long.parseLong(r.getRendererString()));
					DateFormat df; 
					// SHORT date and SHORT time in the default locale.
					df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT );				
					stringRepresentation = stringRepresentation + df.format(date);
				}
				else {					
					// Any other renderer type adds its raw string without escaping.
					stringRepresentation = stringRepresentation + r.getRendererString();			
				}
				
				
			}
			return stringRepresentation;
		}
		else{
			Log.e("Sentence","Renderers null. Sentence: " + this.cycL);
			return "?";
		}
	}
	
	
	public boolean isQuestion() {
		// Yes/no questions count as questions too.
		return SentenceType.QUESTION.equals(this.sentenceType) || SentenceType.YESNOQUESTION.equals(this.sentenceType);
	}


	public boolean isYesNoQuestion() {
		return SentenceType.YESNOQUESTION.equals(this.sentenceType);
	}

	
	public boolean isUserSentence(){
		return this.sentenceTypeBySource.equals(SentenceTypeBySource.USER);
	}
	
	public boolean isProphetSentence(){
		return SentenceTypeBySource.CC_FROM_PROPHET.equals(this.sentenceTypeBySource);
	}

	
	/**
	 * True for both CC sources, so only USER sentences return false.
	 */
	public boolean isCCSentence(){		
		return SentenceTypeBySource.CC_FROM_PHONE.equals(this.sentenceTypeBySource) 
				|| SentenceTypeBySource.CC_FROM_PROPHET.equals(this.sentenceTypeBySource);
	}


	public boolean isMobileCCSentence(){		
		return SentenceTypeBySource.CC_FROM_PHONE.equals(this.sentenceTypeBySource);
	}


	public void generateId(){
		
		// Mixing in the current time gives the same content different ids at different moments;
		// String.hashCode can be negative, so the id may start with "-".
		String concat = this.renderers.toString() + this.task + this.typeId + System.currentTimeMillis();
		this.sentenceId = ""+concat.hashCode();
		
	}

	public int getTotalPoints() {
		if(points == null){
			// -1 stands for missing Points, not a real score.
			return -1;
		}
		return this.points.getTotalPoints();
	}


	public void setTotalPoints(int totalPoints) {
		this.points.setTotalPoints(totalPoints);
	}


	public int getGain() {
		if(points == null){
			return -1;
		}
		return this.points.getGain();
	}


	public void setGain(int gain) {
		this.points.setGain(gain);
	}

	public Points getPoints(){
		return this.points;
	}


	/**
	 * A cycL that mentions ZalroRiaUser counts as private whatever the flag says, so the setter
	 * cannot make such a sentence public.
	 */
	public boolean isPrivateForOtherUsers() {
		
		return (cycL != null && cycL.contains("ZalroRiaUser"))
				|| isPrivateForOtherUsers; 
	}


	public void setPrivateForOtherUsers(boolean privateForOtherUsers) {

		this.isPrivateForOtherUsers = privateForOtherUsers;
	}


	public boolean isPrivateForCurrentUser() {
		
		if(cycL==null){
			return isPrivateForCurrentUser;
		}
		return cycL.contains("ZalroRiaUser") 
				|| isPrivateForCurrentUser; 
	}


	public void setPrivateForCurrentUser(boolean _privateForCurrentUser) {
		this.isPrivateForCurrentUser = _privateForCurrentUser;

	}

	////
	//// PARCELABLE METHODS
	////

	@Override
	public int describeContents() {
		
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		if(this.sentenceTypeByIntent == null){
			Log.e("parcel","sentenceType null on "+this.toString());
		}
		// The intent goes out as its numeric code, which getTypeFromIntentCode reads back.
		dest.writeInt(this.sentenceTypeByIntent.getCycStatus());
		dest.writeString(this.sentenceId);
		dest.writeString(this.typeId);
		dest.writeString(this.cycL);
		dest.writeTypedList(this.renderers);
		if(this.sentenceTypeByIntent == null){
			Log.e("parcel","fresh null on "+this.toString());
		}
		dest.writeString(this.task);
		dest.writeTypedList(this.choices);
		dest.writeString(this.constraintString);
		dest.writeParcelable(this.points, flags);
		dest.writeTypedList(this.triggers);
		dest.writeString(this.answerInTextEdit);
		dest.writeInt(this.isPrivateForCurrentUser ? 1 : 0);
		// Writing a null type also sets this object's type to STATEMENT, so parceling changes the
		// sentence itself.
		if(this.sentenceType == null){
			Log.e("parcel","sentenceType null on "+this.toString());
			this.sentenceType = SentenceType.STATEMENT;
		}
		// Enum tags go out as their numeric ids, in the order the Parcel constructor reads them.
		dest.writeInt(this.sentenceType.getIntentId());
		if(this.sentenceTypeBySource == null){
			Log.e("parcel","sentenceTypeBySource null on "+this.toString());
		}
		dest.writeInt(this.sentenceTypeBySource.getIntentId());
		dest.writeInt(this.sentenceTypeSentential.getIntentId());
	}
	
	/**
	 * Android uses this to rebuild sentences from a parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Sentence> CREATOR = new Parcelable.Creator<Sentence>() {
		public Sentence createFromParcel(Parcel in) {
			return new Sentence(in);
		}

		public Sentence[] newArray(int size) {
			return new Sentence[size];
		}
	};

	public boolean hasFreeTextChoice() {
		for(AnswerChoice c:choices){
			if(c.isFreeTextChoice()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares keys only and ignores values; a null or empty trigger list gives false.
	 */
	public boolean hasTriggerKey(String _key) {
		if(triggers==null || triggers.size()==0 )
			return false;
		for(Trigger t:triggers){
			if(t.getKey().equals(_key))
				return true;
		}
		return false;
	}
	
	public boolean hasTrigger(Trigger _trig) {
		if(triggers==null || triggers.size()==0 )
			return false;
		for(Trigger t:triggers){
			// Trigger.equals compares keys only, so this matches any trigger with the same key,
			// whatever its value.
			if(t.equals(_trig))
				return true;
		}
		return false;
	}

	/**
	 * Returns the last open-select or modifiable string renderer, or null if there is none.
	 */
	public Renderer getLoneSelectionRenderer() {
		
		if(renderers == null){
			return null;
		}
		
		Renderer selection = null;
		// Later matches overwrite earlier ones, so the last match in list order is returned.
		for(Renderer r: renderers){

			if(r.getType().equals(Renderer.RendererType.OPEN_SELECT_RENDERER)|| r.getType().equals(Renderer.RendererType.MODIFIABLE_STRING_RENDERER)){
				selection = r;
			}
		}
		
		return selection;
	}

	public void setCurrentTextInAnswerText(String _text) {
		// Holds the text in the answer box; getPreviousTextInAnswer and getAnswerInEditText both
		// return it.
		this.answerInTextEdit = _text;		
	}

	public CharSequence getPreviousTextInAnswer() {
		return answerInTextEdit;
	}

	public void setSentenceType(SentenceType _typeByIntent) {
		this.sentenceType = _typeByIntent;
	}
	

	
	public enum SentenceTypeBySource{
		CC_FROM_PROPHET(0), 
		CC_FROM_PHONE(1),
		USER(2);
		
		private int sourceId;
		
		SentenceTypeBySource(int _intentId){
			this.sourceId = _intentId;
		}
		
		/**
		 * Codes 0 to 2 match the constructor arguments; any other code becomes CC_FROM_PROPHET.
		 */
		public static SentenceTypeBySource getTypeFromIntentId(int _intentId) {
			switch(_intentId){
			case 0: return CC_FROM_PROPHET;
			case 1: return CC_FROM_PHONE;
			case 2: return USER;
			default: return CC_FROM_PROPHET;
			}
		}
		
		public int getIntentId(){
			return this.sourceId;
		}
	}
	
	public static Sentence makePhoneSentence(String string) {
		// Plain-text sentence marked as coming from the phone; the intent stays NORMAL.
		Sentence s = new Sentence(string);
		s.setTypeBySource(SentenceTypeBySource.CC_FROM_PHONE);
		return s;
	}
	
	public static Sentence makeUserSentence(String string) {
		Sentence s = new Sentence(string);
		s.setTypeBySource(SentenceTypeBySource.USER);
		return s;
	}
	
	public void setTypeBySource(SentenceTypeBySource typeBySource) {
		this.sentenceTypeBySource = typeBySource;
	}
	
	public static Sentence makeSuggestionSentence(String string) {
		Sentence s = new Sentence(string);
		// Marks the intent only; the source keeps its CC_FROM_PROPHET default.
		s.setSentenceTypeByIntent(SentenceTypeByIntent.SUGGESTION);
		return s;
	}

	public SentenceTypeBySource getTypeBySource(){
		return this.sentenceTypeBySource;
	}
	
	public static enum SentenceTypeByIntent {
		NORMAL(0),
		SUGGESTION(1),
		
		ERROR(100),
		SORRY(99);
		
		private int sentenceTypeByFunction;
		
		
		SentenceTypeByIntent(int _cycStatus){
			this.sentenceTypeByFunction = _cycStatus;
		}
		
		/**
		 * The codes have gaps (0, 1, 99, 100); any other value becomes NORMAL.
		 */
		public static SentenceTypeByIntent getTypeFromIntentCode(int _iStatus) {
			
			switch (_iStatus) {
			case 0: return NORMAL;
			case 100: return ERROR;
			case 99: return SORRY;
			case 1: return SUGGESTION;
			default: return NORMAL;
			}
		}

		public int getCycStatus() {
			return sentenceTypeByFunction;
		}
	}
	
	/*Linguistic sentential classification*/
	public static enum SentenceTypeSentential{
		DECLARATIVE(0),
		INTERROGATIVE(1),
		IMPERATIVE(2),
		EXCLAMATORY(3);

		private int typeId;
		
		SentenceTypeSentential(int _type){
			this.typeId=_type;
		}
		
		/**
		 * Unknown ids become DECLARATIVE.
		 */
		public static SentenceTypeSentential getTypeFromId(int _type) {
			
			switch(_type){
			case 0: return DECLARATIVE;
			case 1: return INTERROGATIVE;
			case 2: return IMPERATIVE;
			case 3: return EXCLAMATORY;
			default: return DECLARATIVE;
			}
		}

		public int getIntentId() {
			return typeId;
		}
	}
	
	public static enum SentenceType {
		STATEMENT(0), 
		QUESTION(1),
		YESNOQUESTION(2);
		
		private int sentenceType;
		
		SentenceType(int _intentId){
			this.sentenceType = _intentId;
		}
		
		/**
		 * Unknown ids become STATEMENT.
		 */
		public static SentenceType getTypeFromId(int _intentId) {
			switch(_intentId){
			case 0: return STATEMENT;
			case 1: return QUESTION;
			case 2: return YESNOQUESTION;
			default: return STATEMENT;
			}
		}
		
		public int getIntentId(){
			return this.sentenceType;
		}
	}

	public void setTypeSentential(SentenceTypeSentential _type){
			this.sentenceTypeSentential=_type;
	}
	
	public String getConstraintString() {
		return this.constraintString;
	}

	public String getAnswerInEditText() {
		return this.answerInTextEdit;
	}

	public SentenceTypeByIntent getTypeByIntent() {		
		return this.sentenceTypeByIntent;
	}

	public SentenceTypeSentential getTypeSentential() {
		return sentenceTypeSentential;
	}

	/**
	 * Takes choices and triggers by reference, so both sentences share those lists afterwards.
	 * Renderers are appended, not replaced. The privacy flags come from s's getters, so a
	 * ZalroRiaUser mention in s's cycL stores them as true here.
	 */
	public void update(Sentence s) {
		setChoices(s.getChoices());
		setTypeId(s.getTypeId());
		setTriggers(s.getTriggers());
		// Renderers pile up across calls: two updates from a sentence with two renderers add four
		// renderers here.
		addRenderers(s.getRenderers());
		setId(s.getId());
		
		setPrivateForCurrentUser(s.isPrivateForCurrentUser());
		setPrivateForOtherUsers(s.isPrivateForOtherUsers());
		setCycL(s.getCycL());
		

	}

}
