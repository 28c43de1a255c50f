package cc.zalroria.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zalroria.R;
import cc.zalroria.android.CCApplication;
import cc.zalroria.gui.imagefetch.URLImageParser;
import cc.zalroria.types.Sentence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BubbleListAdapter extends BaseAdapter{

    // Fields
	/** Context **/
	private Context context;
	/** List of sentences **/
	private ArrayList<Sentence> sentences;
	/** Layout Id to be inflated **/
	int layoutId; 
    /** Animation : flash **/
    Animation animationFlash;
    /** Application, used to check whether CycL mode is on **/
    private CCApplication ccapp;
    /** Classname. For logs */
    private static String LOG_TAG = BubbleListAdapter.class.getCanonicalName();
	
    
    // Inner class
    /**
     * 
     * Inflated view for the Bubble list adapter 
     *
     */
    class BubbleListAdapterView extends LinearLayout {
    	/** Bubble list adapter view has an image cache */
    	Map<String, Drawable> imageCache;
        public BubbleListAdapterView(Context context, int _layoutId, int _position) {
            super(context);
            
            final Sentence _sentence = sentences.get(_position);
            
            View item = ((Activity)context).getLayoutInflater().inflate(R.layout.bubble_list_item, null);
            this.addView(item);
            
            final LinearLayout llholder = ((LinearLayout)item.findViewById(R.id.llHolder));
            final LinearLayout llIconHolder = ((LinearLayout)item.findViewById(R.id.llIconHolder));
            
            final TextView textViewQuestion = ((TextView)item.findViewById(R.id.textViewQuestion));
            final ImageView lockImage = ((ImageView)item.findViewById(R.id.imageViewLock));
            if(_sentence.isQuestion()) {
            	lockImage.setImageResource(R.drawable.questionamark);
            	llIconHolder.setVisibility(View.VISIBLE);
            } else if (_sentence.isPrivateForCurrentUser()) {
            	llIconHolder.setVisibility(View.VISIBLE);
            } else if (Sentence.SentenceTypeByIntent.SUGGESTION.equals(_sentence.getTypeByIntent())) {
            	lockImage.setImageResource(R.drawable.cat_happy);
            	llIconHolder.setVisibility(View.VISIBLE);
            } else if (Sentence.SentenceTypeByIntent.SORRY.equals(_sentence.getTypeByIntent())) {
            	lockImage.setImageResource(R.drawable.cat_ashamed);
            	llIconHolder.setVisibility(View.VISIBLE);
            } 
            // This is separate from the chain above, so an ERROR intent overrides whichever icon
            // was chosen there.
            if(Sentence.SentenceTypeByIntent.ERROR.equals(_sentence.getTypeByIntent())) {
            	lockImage.setImageResource(R.drawable.cat_angry);
            	llIconHolder.setVisibility(View.VISIBLE);
            }
            
            textViewQuestion.setMovementMethod(LinkMovementMethod.getInstance());
           
            // User sentences get the "me" bubble and a 30 px right margin, and the params assume
            // llHolder sits in a RelativeLayout. Only a CC sentence in the last position gets
            // chat_bubble; earlier CC sentences keep the layout's background.
            if (!_sentence.isCCSentence()) {
            	llholder.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_me));
            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            	params.setMargins(0, 0, 30, 0);
            	llholder.setLayoutParams(params);
            } else if (_position == (sentences.size()-1)) {
            	llholder.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble));
            }
            
            // Any failure while building the text is logged, and the view is still returned with
            // its text unset.
            try {
            	// getColor returns ARGB. For example, 0xFF808080 gives "ff808080", and
            	// substring(2,8) drops the alpha to give "#808080". The alpha must be at least
            	// 0x10 so the hex string has eight digits; otherwise substring throws and the
            	// catch below logs it.
            	String emptyTextColor = "#"+Integer.toHexString(context.getResources().getColor(R.color.emptyTerm)).substring(2,8);
            	// The parser keeps this HTML and re-renders the TextView with it once an image
            	// finishes downloading.
            	URLImageParser p = new URLImageParser(textViewQuestion, _sentence.toHtml(emptyTextColor), context);
            	
	            String textToShow = _sentence.toHtml(emptyTextColor);
	            if(ccapp.isCycLMode()) {
		            String ccdata = "<font color=\"#347235\"> <br>TypeId: "+_sentence.getTypeId()+
		            					"<br>Task: " + _sentence.getTask() +
		            					"<br>CycL: " + _sentence.getCycL() + "</font>";
		            textToShow += ccdata;
	            }
            	textViewQuestion.setText(Html.fromHtml(textToShow, p, null));
            } catch (Exception e) {
            	Log.e(LOG_TAG,"Error while showing sentence. Downloading image or sentence to HTML.", e);
            }
        }
    }
    
    
    // Constructor
    /**
     * 
     * @param context
     * @param _resource
     * @param _sentences
     */
    public BubbleListAdapter(Context context, int _resource, ArrayList<Sentence> _sentences) {
        // The context must be an Activity whose application is a CCApplication, since both are
        // cast. The list is stored, not copied, so the caller and this adapter see each other's
        // changes.
        super();
        
        this.context = context;
        this.ccapp  = (CCApplication) context.getApplicationContext();
        this.sentences = _sentences;
        this.layoutId = _resource;

        // One animation instance is shared by every flashed view: alpha rises from 0 to 1
        // linearly.
        animationFlash = new AlphaAnimation(0.0f, 1.0f);
        animationFlash.setDuration(700); // mSecs
        animationFlash.setInterpolator(new LinearInterpolator());
    }
    
    // Methods
    /**
     * Hash of the different views
     */
    private HashMap<Integer, View> viewHash = new HashMap<Integer, View>();
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Views are cached by position and convertView is not used. The last position is never
    	// stored, so its view is rebuilt on every call while it is last. Once another sentence
    	// follows it, the next build for that position is cached.
    	View v = viewHash.get(position);
	    if (v == null) {
	    	v = new BubbleListAdapterView(context, layoutId, position);
	    	//append it only if it is not the last one (we do not know if it will change in the future)
			if (position != (sentences.size()-1)) {
	    		viewHash.put(position, v);
	    	}
	    }
	    // The tag records whether this view object has already flashed. A fresh view has no tag,
	    // which is read as false.
	    Boolean wasAnimated = (Boolean) v.getTag();
	    if (wasAnimated == null) {
	    wasAnimated = false;
	    }
	    // Flash the latest sentence once
	    if (((position == (sentences.size()-1)))
	    		&& (!wasAnimated)) {
	    	v.startAnimation(animationFlash);
	    	v.setTag(true);
	    }
        return v;
    }
    
    public int getCount() {
        return sentences.size();
    }

    /**
     * 
     * @param i
     */
    public Sentence getItem(int i) {
        return sentences.get(i);
    }
    
    /**
     * 
     * @return the last sentence added to the adapter. Null if no sentence
     */
    public Sentence getLastSentence() {
    	if (sentences.size() == 0) {
    		return null;
    	}
    	return sentences.get(sentences.size()-1);
    }
    
    /**
     * 
     * @return The last sentence type prophet
     */
    public Sentence getLastProphetSentence() {
    	Sentence s;
    	// The scan runs from the end, so the newest match wins, and null is returned when none
    	// matches.
    	for (int i = sentences.size()-1; i >= 0; i--) {
    		s = sentences.get(i);
    		if (s.isProphetSentence()) {
    			return s;
    		}
    	}
    	return null;
    }
    
    /**
     * 
     * @param _idToAvoid
     * @return A prophet sentence with a different ID
     */
    public Sentence getLastProphetSentence(String _idToAvoid) {
    	Sentence s;
    	for (int i = sentences.size()-1; i >= 0; i--) {
    		s = sentences.get(i);
    		// equals is called on the sentence's type id, so a null id to avoid never matches.
    		if (s.isProphetSentence() && (!s.getTypeId().equals(_idToAvoid))) {
    			return s;
    		}
    	}
    	return null;
    }
       
        
    /**
     * 
     * @return The last sentence from cycCC
     */
    public Sentence getLastCCSentence() {
    	Sentence s;
    	for (int i = sentences.size()-1; i >= 0; i--) {
    		s = sentences.get(i);
    		if (s.isCCSentence()) {
    			return s;
    		}
    	}
    	return null;
    }
    
    /**
     * 
     * @return The last CC sentence as a mean of interection 
     * (i.e. not an error)
     */
    public Sentence getLastUsefulCCSentence() {
    	Sentence s;
    	for (int i = sentences.size()-1; i >= 0; i--) {
    		s = sentences.get(i);
    		// equals is called on the intent type, so a CC sentence whose intent type is null
    		// throws here.
    		if (s.isCCSentence() &&
    			(!s.getTypeByIntent().equals(Sentence.SentenceTypeByIntent.ERROR))) {
    			return s;
    		}
    	}
    	return null;
    }
    
    /**
     * 
     * @param _idToAvoid
     * @return The last CC sentence as a mean of interection 
     * (i.e. not an error) and not of a certain id
     */
    public Sentence getLastUsefulCCSentence(String _idToAvoid) {
    	Sentence s;
    	for (int i = sentences.size()-1; i >= 0; i--) {
    		s = sentences.get(i);
    		if (s.isCCSentence() &&
    			(!s.getTypeByIntent().equals(Sentence.SentenceTypeByIntent.ERROR))) {
    			// A null id only logs here. The first useful CC sentence is then returned, as in
    			// the overload without an id.
    			if (_idToAvoid == null) {
    				Log.e(LOG_TAG, "ID To avoid is null. That should't happen");
    			}
    			if ((_idToAvoid == null) ||
    			    (!_idToAvoid.equals(s.getTypeId()))) {
    			return s;
    			}
    		}
    	}
    	return null;
    }
    
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inserts a sentence in the displayed list
     * @param _newS The sentences that should be added
     * @param i its position
     */
    public void insert(Sentence _newS, int i) {
        // Changes show on screen only after notifyDataSetChanged is called. Positions shift, so
        // the views cached by position go.
        viewHash.clear();
        sentences.add(i, _newS);
    }

    /**
     * Adds a sentence in the displayed list to the last position
     * @param _newS The sentences that should be added
     */
    public void add(Sentence _newS) {
        sentences.add(_newS);
    }
    
    /**
     * adds alist of sentences to the bubble
     * @param _sentences The sentences that should be added
     */
    public void addAll(ArrayList<Sentence> _sentences) {
    	sentences.addAll(_sentences);
    }
    
    /**
     * 
     * @return All the sentences
     */
    public ArrayList<Sentence> getAll() {
    	// This is the live list, so changes made through it reach the adapter.
    	return sentences;
    }
    
    /**
     * get all X last sentences
     * @param _numberOfLast The number of latest sentences, which shall be returned
     * @return All the sentences
     */
    public ArrayList<Sentence> getLatstXSentences(int _numberOfLast) {
    	// With 5 sentences and 3 requested, the start is 2 and indices 2 to 4 are returned. With 8
    	// requested, the start clamps to 0 and all 5 are returned. A request of 0 or less gives an
    	// empty list.
    	int numberOfSentences = sentences.size();
    	numberOfSentences -= _numberOfLast;
    	// start from the first sentence if fewer than requested exist
    	if (numberOfSentences < 0) {
    		numberOfSentences = 0;
    	}

    	//create the last X entries
    	ArrayList<Sentence> lastXSentences = new ArrayList<Sentence>();
    	for (int i = numberOfSentences; i < sentences.size(); i++) {
    		lastXSentences.add(sentences.get(i));
    	}
    	
    	return lastXSentences;
    }
    
    /**
     * If the last message was from the user, delete it
     */
    public void removeLastSentenceIfStateCorrupted() {
    	// At most one sentence is removed, and only if the last one is the user's. An empty list
    	// does nothing.
    	Sentence s = this.getLastSentence();
    	if (s != null) {
	    	boolean isOurs = this.getLastSentence().isUserSentence();
	    	if (isOurs) {
	    		// we can try to remove the last sentence from the list
	    		sentences.remove(sentences.size()-1);
	    	}
    	}
    }
    
    /**
     * Remove all sentences from the semantic adapter
     * This removes the first sentence as well
     */
    public void removeAll() {
    	// Cached views are keyed by position, so they are cleared together with the list.
    	viewHash.clear();
    	sentences.clear();
    }

    
}
