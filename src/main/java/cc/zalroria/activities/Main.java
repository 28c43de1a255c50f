/*
 * Runs the chat screen: user sentences and server replies appear as bubbles in a list, and the
 * last bubble is the "current sentence". That sentence's choices, free-text flag, points and
 * autocomplete renderer drive the choices panel below the list. Typed text, voice results, choice
 * and icon taps, and deep links all become a user Sentence passed to doOkAction. doOkAction adds
 * the bubble, runs the sentence's triggers through handleTrigger and asks the application for a
 * reply, which comes back through showCCReply and showNextSentence. The cat face switches an "OK
 * Cat" menu mode that is read from the current sentence, and the bubble history and a return
 * sentence are saved in onPause and reloaded by startChat.
 */
package cc.zalroria.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.zalroria.R;
import cc.zalroria.android.CCApplication;
import cc.zalroria.android.CCGui;
import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.android.api.tasks.RegisterGCMTask;
import cc.zalroria.gui.ChoicesPanel.ChoicesPanel;
import cc.zalroria.gui.Counter;
import cc.zalroria.gui.adapters.BubbleListAdapter;
import cc.zalroria.gui.adapters.GalleryTextAdapter;
import cc.zalroria.prophet.ProphetMethods;
import cc.zalroria.prophet.ProphetParams;
import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.prophet.types.AnswerChoice.ChoiceType;
import cc.zalroria.prophet.types.Renderer;
import cc.zalroria.tasks.ReportGCMTokenTask;
import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.Trigger;
import cc.zalroria.types.User;
import cc.zalroria.utils.CCUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.SolleDorListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity implements CCGui, SolleDorListener {
	private String LOG_TAG = getClass().getCanonicalName();

	/**
	 * Set from getApplication() in onCreate; nearly every step of the chat goes through it.
	 */
	CCApplication ccApplication;
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause, so it only updates
	 * the venue field while the screen is in the foreground.
	 */
	BroadcastReceiver activityReceiver;

	// Request code used to start the voice recognition activity.
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	/**
	 * Passed by showLoginForm; onActivityResult applies the returned discourse only when the
	 * result comes back with this code.
	 */
	public static final int LOGIN_REQUEST_CODE = 2234;

	TextView textViewVenueName;
	TextView textViewDeveloper;
	ImageView imageViewCatFaceMenu;
	ImageView catFaceImage;
	/**
	 * Only one of these four animations sits on catFaceImage's background at a time; showOKCat,
	 * stopOKCat and fixAnimation swap them according to the OK Cat state.
	 */
	AnimationDrawable listeningCatAnim;
	AnimationDrawable listeningStopCatAnim;
	AnimationDrawable normalCatAnim;
	AnimationDrawable meaowCatAnim;
	Gallery gallery;
	/**
	 * Created in initializeCatFace, played by showOKCat only when the ringer is in normal mode,
	 * and released in onDestroy.
	 */
	MediaPlayer mp;

	LinearLayout linearLayoutVenueName;
	ImageView imageViewFlagman;
	ChoicesPanel choicesPanel;
	ListView listViewBubbles;
	RelativeLayout relativeLayoutBottomLine;
	Counter counter;
	LinearLayout llPoints;
	ProgressBar progressCircle;

	/**
	 * Only the task stored here may show its results; onPostExecute compares itself to this field,
	 * so an older, slower lookup is dropped once a newer one starts or the text becomes too short.
	 */
	private AutocompleteTask lastAutocompleteTask;

	/**
	 * Names passed to CCUtils: the first holds the saved bubble history, the second the saved
	 * tempSentence.
	 */
	private final static String SENTENCES_FILE = "SENTENCE_HISTORY";
	private final static String SENTENCE_TEMP_FILE = "LAST_TEMP_SENTENCE";

	SolleDor solledor;

	/**
	 * Baseline gap between the window's root height and this layout's height, captured on the
	 * first layout pass, when the keyboard is assumed closed; zero means not captured yet.
	 */
	int sizeActivityScreenDiff = 0;
	/**
	 * Last keyboard height computed, so keyboardOn and keyboardOff run only when the height
	 * actually changes.
	 */
	int previousKeyboardHeight = 0;

	/**
	 * While true, finished autocomplete lookups are discarded instead of being inserted as
	 * choices.
	 */
	boolean isRetrievingNewSentence = false;
	/**
	 * Cleared for the 200 ms meow animation in showOKCat so taps on the cat during it are ignored
	 * by MyGestureDetector.
	 */
	boolean canClickOnCat = true;

	/**
	 * Fade from fully transparent to opaque; initializeCatFace gives it a 500 ms linear timing.
	 */
	Animation animationFlashOn = new AlphaAnimation(0.0f, 1.0f);

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "Main onCreate() started");

		ccApplication = (CCApplication) getApplication();
		// Started before the layout because the token fetch runs on a pool thread and only touches
		// ccApplication when it finishes.
		startGCMRegistration(false);

		// Android only accepts window features before content is set, so this must stay ahead of
		// setContentView or the activity throws.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);

		// The custom title layout can only be installed after setContentView, so views looked up
		// after this point may come from either layout.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		progressCircle = (ProgressBar) findViewById(R.id.progressBar);

		textViewVenueName = (TextView) findViewById(R.id.textViewVenueName);
		textViewDeveloper = (TextView) findViewById(R.id.textViewDeveloper);

		// Needs textViewDeveloper found just above and reads the current user and server URL from
		// the application.
		updateUserAndServerStringForDevelopers();
		// Re-applies the stored developer flag, which also writes it back to preferences.
		setDevelopmentMode(ccApplication.isDevelopmentMode());

		listViewBubbles = (ListView) findViewById(R.id.listViewBubbles);
		// The list starts empty; startChat fills it from the saved history file.
		BubbleListAdapter adapter = new BubbleListAdapter(this, R.layout.bubble_list_item, new ArrayList<Sentence>());
		listViewBubbles.setAdapter(adapter);

		relativeLayoutBottomLine = (RelativeLayout) findViewById(R.id.relativeLayoutBottomLine);

		gallery = (Gallery) findViewById(R.id.galleryActivity);
		gallery.setAdapter(new GalleryTextAdapter(this));

		// The location library is a shared instance; this screen adds itself as a listener here
		// and removes itself in onDestroy.
		solledor = SolleDor.getSolleDorInstance(this);
		solledor.setToken("SOLLEDOR_TOKEN");
		solledor.setProjectToken("SOLLEDOR_PROJECT_TOKEN");

		solledor.addListener(this);

		solledor.start();
		solledor.registerReceivers();

		setKeyboardListener();

		// Order matters: startChat at the end calls setPoints, showNextSentence and doOkAction,
		// which need the counter, flag icon, cat animations and choices panel created by these
		// calls.
		initializeGamePoints();
		initializeLocationUI();
		initializeCatFace();
		initializeChoicesPanel();

		// When a location update carries a discourse, its first sentence becomes the venue title,
		// the flag icon stops its search animation, and the whole discourse is kept as the title's
		// tag for the venue click handler.
		activityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra(CCApplication.INTENT_DISCOURSE)) {
					Discourse discourse = (Discourse) intent.getParcelableExtra(CCApplication.INTENT_DISCOURSE);

					textViewVenueName.setText(discourse.getFirstSentence().toString());
					imageViewFlagman.setBackgroundResource(R.drawable.location_icon_animation_0);
					textViewVenueName.setTag(discourse);
				}
			}
		};

		// Runs last because it may render a sentence right away, which needs every view set up
		// above.
		startChat();
	}

	private void initializeLocationUI() {
		linearLayoutVenueName = (LinearLayout) findViewById(R.id.linearLayoutVenueName);
		linearLayoutVenueName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// don't send "Locations History" again because the main CC
				// message is already there
				Discourse d = (Discourse) textViewVenueName.getTag();
				// A stored discourse with two or more objects has its first object removed, since
				// that object is already shown as the venue title, and the rest is shown as a
				// reply. The removal changes the stored discourse: with 3 objects the first tap
				// shows 2, the next tap shows 1, and the third tap finds only 1 and falls through
				// to asking for location history.
				if (d != null && d.getDiscourseObjects().size() >= 2) {

					d.getDiscourseObjects().remove(0);
					showCCReply(d);
				} else {
					Sentence sent = Sentence.makeUserSentence("Where have we been recently?");
					Trigger t = new Trigger(Trigger.LOCATION_HISTORY);
					sent.addTrigger(t);
					doOkAction(sent);
				}

			}
		});

		// Tapping the flag runs the manual location flow with its explanatory bubbles.
		imageViewFlagman = (ImageView) findViewById(R.id.imageViewFlagman);
		imageViewFlagman.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				manuallyClickFlagman();
			}
		});
	}

	private void initializeGamePoints() {
		// Tapping the points area sends a leaderboard request carrying the points trigger with
		// value "true".
		counter = new Counter(getResources(), this);
		llPoints = (LinearLayout) findViewById(R.id.linearLayoutPoints);
		llPoints.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sentence sent = Sentence.makeUserSentence("Show me the leader board!");
				Trigger t = new Trigger(Trigger.TRIGGER_POINTS_TASK, "true");
				sent.addTrigger(t);
				doOkAction(sent);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void initializeCatFace() {
		// We need an Animation Drawable to play cool looking animation frames
		// for the cat
		Resources res = getResources();
		// The casts require each resource to be an animation-list drawable.
		listeningCatAnim = (AnimationDrawable) res.getDrawable(R.drawable.cat_animation_listening);
		listeningStopCatAnim = (AnimationDrawable) res.getDrawable(R.drawable.cat_animation_stop_listening);
		normalCatAnim = (AnimationDrawable) res.getDrawable(R.drawable.cat_animation_blink);
		meaowCatAnim = (AnimationDrawable) res.getDrawable(R.drawable.cat_meaow_animation);

		mp = MediaPlayer.create(this, R.raw.cat_sound_1);

		imageViewCatFaceMenu = (ImageView) findViewById(R.id.action_bar_menu_imageview);
		// The menu icon toggles OK Cat mode the same way a tap on the cat does.
		imageViewCatFaceMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isOKCatMode()) {
					stopOKCat();
				} else {
					showOKCat();
				}
			}
		});
		catFaceImage = ((ImageView) findViewById(R.id.cat));
		// Cat touches go only to the detector, which decides in onDown whether a tap toggles OK
		// Cat mode.
		final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		catFaceImage.setOnTouchListener(gestureListener);

		animationFlashOn.setDuration(500);
		animationFlashOn.setInterpolator(new LinearInterpolator());
	}

	private void initializeChoicesPanel() {
		choicesPanel = new ChoicesPanel(this);
		choicesPanel.imageViewOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The editor is disabled when the current sentence takes no free text, so the OK
				// button then does nothing.
				if (choicesPanel.editTextAnswer.isEnabled()) {
					doOkAction();
				}
			}
		});
		choicesPanel.imageViewMic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(LOG_TAG, "will start speech recognition");
				// The recognizer's matches come back in onActivityResult under this request code.
				startActivityForResult(prepareRecognizerIntent(), VOICE_RECOGNITION_REQUEST_CODE);
			}
		});

		choicesPanel.editTextAnswer.setOnEditorActionListener(new DoneOnEditorActionListener());

		choicesPanel.editTextAnswer.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text hides OK and clears the auto and mic choices; one or two characters
				// show OK and clear the auto choices; three or more with a renderer start a
				// lookup. For example, typing "caf" starts a lookup, and "cafe" starts another
				// that replaces it in lastAutocompleteTask, so the "caf" result is dropped.
				AutocompleteTask task = new AutocompleteTask();
				// The renderer is set by showNextSentence and only replaced when a later sentence
				// brings a non-null one, so a lookup may use an earlier sentence's renderer.
				Renderer renderer = (Renderer) choicesPanel.editTextAnswer.getTag();
				if (s.toString().equals("")) {
					lastAutocompleteTask = null;
					choicesPanel.imageViewOk.setVisibility(View.INVISIBLE);
					choicesPanel.removeChoices(ChoiceType.AUTO_CHOICE);
					choicesPanel.removeChoices(ChoiceType.MIC_CHOICE);
				} else {
					choicesPanel.imageViewOk.setVisibility(View.VISIBLE);
					if (s.length() > 2 && renderer != null) {
						task.execute(renderer, choicesPanel.editTextAnswer.getText().toString());

						lastAutocompleteTask = task;
					} else {
						choicesPanel.removeChoices(ChoiceType.AUTO_CHOICE);
						lastAutocompleteTask = null;
					}
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void manuallyClickFlagman() {
		Log.i(LOG_TAG, "My location was clicked");

		// Keeps the sentence the user was on, so the RECONNECT and developer-mode triggers can
		// show it again later.
		tempSentence = getCurrentSentence();

		Sentence sentence = Sentence.makeUserSentence("Kitty, can you please find out where we are?");
		addSentenceToBubbles(sentence);

		Sentence okSearching = Sentence
				.makePhoneSentence("Ok. I'm trying to figure out where we are.\n When I succeed, I'll let you know in the notification bar.");
		// The single reply choice carries TRY_AGAIN, so choosing it sends that trigger.
		okSearching.addChoice(new AnswerChoice("Ok.", Trigger.TRY_AGAIN));

		// Unlike the user bubble above, this goes through showNextSentence, which also renders its
		// choice and sets the input state.
		showNextSentence(okSearching);

		// Manual lookup; it also starts the flag animation.
		findLocation(true);
	}

	private void setKeyboardListener() {
		final View rootView = findViewById(R.id.loginLayout);

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Example: root 1920 and layout 1776 give a gap of 144, which becomes the
				// baseline. With the keyboard up the layout shrinks to 1000, the gap is 920 and
				// the keyboard height is 776 > 0, so keyboardOn runs. When the layout returns to
				// 1776 the height is 0 and keyboardOff runs. A first pass with the keyboard
				// already open would put the keyboard into the baseline.
				int rootheight = rootView.getRootView().getHeight();
				int activityHeight = rootView.getHeight();
				int heightDiff = rootheight - activityHeight;

				if (sizeActivityScreenDiff == 0) {
					sizeActivityScreenDiff = heightDiff;
				} else {
					int keyboardHeight = heightDiff - sizeActivityScreenDiff;
					if (keyboardHeight != previousKeyboardHeight) {
						previousKeyboardHeight = keyboardHeight;
						if (keyboardHeight > 0) {
							keyboardOn();
						} else {
							keyboardOff();
						}
					}
				}
			}
		});
	}

	/**
	 * Gets the device's push token off the main thread, keeps it in the application and reports it:
	 * once per token, or again when forced.
	 */
	private void startGCMRegistration(final boolean _forced) {
		// The token fetch does blocking network I/O, so it runs on the AsyncTask pool. Storing the
		// token and starting the report tasks is posted back to the UI thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					final String token = InstanceID.getInstance(Main.this).getToken(CCApplication.GCM_SENDER_ID, "GCM");
					runOnUiThread(new Runnable() {
						public void run() {
							ccApplication.GCMToken = token;
							// A forced call reports the token with the REGISTER update type;
							// otherwise RegisterGCMTask gets the default preferences with the
							// token.
							if (_forced) {
								new ReportGCMTokenTask(Main.this, token).execute(ProphetMethods.UpdateType.REGISTER);
							} else {
								new RegisterGCMTask(Main.this, token, PreferenceManager
										.getDefaultSharedPreferences(Main.this)).execute();
							}
						}
					});
				} catch (IOException e) {
					// A failed fetch stores nothing, so any earlier GCMToken stays in the
					// application.
					Log.w(LOG_TAG, "No push token: " + e.getMessage());
				}
			}
		});
	}

	private void startChat() {
		ccApplication.getContextualInfo(this);
		// setPoints skips -1, so a user without a point total leaves the counter as it is.
		setPoints(ccApplication.getCurrentUser().getPoints());

		BubbleListAdapter adapter = (BubbleListAdapter) listViewBubbles.getAdapter();
		// Restores the saved bubbles, then lets the adapter drop a trailing sentence it judges
		// corrupted before the list is drawn.
		adapter.addAll(CCUtils.readListFromFile_Sentences(SENTENCES_FILE, this));
		adapter.removeLastSentenceIfStateCorrupted();
		adapter.notifyDataSetChanged();

		tempSentence = CCUtils.readSentence(SENTENCE_TEMP_FILE, this);

		Intent intent = getIntent();
		// A sentence passed with the launch intent is shown directly. With no saved history the
		// greeting goes through doOkAction, which adds it and asks for a reply. Otherwise the last
		// saved bubble is shown again without adding anything.
		if (intent.hasExtra(CCApplication.INTENT_SENTENCE)) {
			Sentence s = (Sentence) intent.getParcelableExtra(CCApplication.INTENT_SENTENCE);
			showNextSentence(s);
		} else {
			if (adapter.getAll().size() == 0) {
				Sentence alive = Sentence.makePhoneSentence("Meaooww..!? I am alive!:)");
				alive.addTrigger(new Trigger(Trigger.FIRST_CONTACT));
				doOkAction(alive);
			} else {
				showLastSentence();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showLastSentence() {
		// Null tells showNextSentence to re-render the last bubble rather than add a new one.
		showNextSentence(null);
	}

	protected void keyboardOff() {
		relativeLayoutBottomLine.setVisibility(View.VISIBLE);
	}

	protected void keyboardOn() {
		// The bottom bar is hidden while the keyboard is up so the list and answer box keep more
		// room.
		relativeLayoutBottomLine.setVisibility(View.GONE);
	}

	/**
	 * Each of these four lookups also copies the answer box text onto the sentence it finds; each
	 * returns null when the adapter has no matching sentence.
	 */
	private Sentence getLatestUsefulCCSentence() {
		BubbleListAdapter adapter = (BubbleListAdapter) listViewBubbles.getAdapter();
		Sentence s = adapter.getLastUsefulCCSentence();
		if (s != null)
			s.setCurrentTextInAnswerText(choicesPanel.editTextAnswer.getText().toString());
		return s;
	}

	/**
	 * Same lookup, skipping sentences whose type id equals the given one.
	 */
	private Sentence getLatestUsefulCCSentence(String _typeIdToAvoid) {
		BubbleListAdapter adapter = (BubbleListAdapter) listViewBubbles.getAdapter();
		Sentence s = adapter.getLastUsefulCCSentence(_typeIdToAvoid);
		if (s != null)
			s.setCurrentTextInAnswerText(choicesPanel.editTextAnswer.getText().toString());
		return s;
	}

	private Sentence getLatestProphetCCSentence() {
		BubbleListAdapter adapter = (BubbleListAdapter) listViewBubbles.getAdapter();
		Sentence s = adapter.getLastProphetSentence();
		if (s != null)
			s.setCurrentTextInAnswerText(choicesPanel.editTextAnswer.getText().toString());
		return s;
	}

	private Sentence getLatestProphetCCSentence(String _idToAvoid) {
		BubbleListAdapter adapter = (BubbleListAdapter) listViewBubbles.getAdapter();
		Sentence s = adapter.getLastProphetSentence(_idToAvoid);
		if (s != null)
			s.setCurrentTextInAnswerText(choicesPanel.editTextAnswer.getText().toString());
		return s;
	}

	@Override
	public void onBackPressed() {
		// With the menu open, back returns to the latest useful sentence whose type differs from
		// the current useful one, which leaves the menu. In OK Cat mode it ends the mode;
		// otherwise the activity's default back handling runs.
		if (isMenuOpened()) {
			showNextSentence(getLatestUsefulCCSentence(getLatestUsefulCCSentence().getTypeId()));
		} else if (isOKCatMode()) {
			stopOKCat();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Set by showOKCat and cleared by stopOKCat, so a second stopOKCat in a row does nothing.
	 */
	boolean manualOKCat = false;

	@SuppressWarnings("deprecation")
	private void stopOKCat() {
		if (manualOKCat) {
			// Plays the stop-listening animation for 200 ms before going back to blinking.
			listeningCatAnim.stop();
			catFaceImage.setBackgroundDrawable(listeningStopCatAnim);
			listeningStopCatAnim.start();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					listeningStopCatAnim.stop();
					catFaceImage.setBackgroundDrawable(normalCatAnim);
					normalCatAnim.start();
				}
			}, 200);
			// The id is read only to log an error when it is null.
			String currentSentId = getLatestUsefulCCSentence().getId();
			if (currentSentId == null) {
				Log.e(LOG_TAG, "ID SHOULD NOT BE NULL");
			}
			manualOKCat = false;
			// Returns to the latest server sentence that is not of the OK Cat type, which leaves
			// OK Cat mode.
			showNextSentence(getLatestProphetCCSentence(ProphetParams.TYPE_ID_OKCAT));
		}
	}

	@SuppressWarnings("deprecation")
	private void showOKCat() {
		if (!isOKCatMode()) {
			// Taps are blocked until the 200 ms meow animation hands over to the listening
			// animation.
			canClickOnCat = false;
			normalCatAnim.stop();
			catFaceImage.setBackgroundDrawable(meaowCatAnim);
			meaowCatAnim.start();

			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// The sound plays only in normal ringer mode, so silent and vibrate settings keep the
			// cat quiet.
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				mp.start();

			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					meaowCatAnim.stop();
					catFaceImage.setBackgroundDrawable(listeningCatAnim);
					listeningCatAnim.start();
					canClickOnCat = true;
				}
			}, 200);

			// The user bubble is added before the application shows the menu, so the menu follows
			// it in the list.
			Sentence sent = Sentence.makeUserSentence("<Strong>OK Cat!</Strong> Can you do something for me?");
			addSentenceToBubbles(sent);

			manualOKCat = true;

			ccApplication.showCCMenu(this);
		}
	}

	private boolean isMenuOpened() {
		Sentence current = getCurrentSentence();
		// The menu counts as open when the current sentence's type id equals the SHOW_SETTINGS
		// key.
		return Trigger.SHOW_SETTINGS.getKey().equals(current.getTypeId());
	}

	@SuppressWarnings("deprecation")
	private void fixAnimation() {
		// There are three cases. Outside OK Cat mode and not blinking, blinking is restored. In OK
		// Cat mode, the listening animation is put back. Blinking outside the mode is left alone.
		boolean normalAnim = catFaceImage.getBackground().equals(normalCatAnim);
		if (!normalAnim && !isOKCatMode()) {
			listeningStopCatAnim.stop();
			catFaceImage.setBackgroundDrawable(normalCatAnim);
			normalCatAnim.start();
		} else if (isOKCatMode()) {
			normalCatAnim.stop();
			catFaceImage.setBackgroundDrawable(listeningCatAnim);
			listeningCatAnim.start();
		}
	}

	private boolean isOKCatMode() {
		Sentence current = getCurrentSentence();
		// Callers need at least one bubble in the list; on an empty list this throws.
		if (current == null) {
			String errorM = "Current sentence is NULL, which shouldn't happen.";
			Log.e(LOG_TAG, errorM);
			throw new RuntimeException(errorM);
		}
		boolean bIsOKCAT = ProphetParams.TYPE_ID_OKCAT.equals(current.getTypeId());
		// Either marker counts: a SHOW_CC_MENU trigger on the current sentence, or the OK Cat type
		// id.
		return current.hasTrigger(Trigger.SHOW_CC_MENU) || bIsOKCAT;
	}

	public static Intent prepareRecognizerIntent() {
		// Create an intent that can start the Speech Recognizer activity
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		// Use a language model based on free-form speech recognition
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// adjust the language tag here
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

		// Specify how many results you want to receive. The results will be
		// sorted where the first result is the one with higher confidence.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		return intent;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A sentence delivered to the running screen is shown, and the flag icon is reset to its
		// idle frame.
		if (intent.hasExtra(CCApplication.INTENT_SENTENCE)) {
			imageViewFlagman.setBackgroundResource(R.drawable.location_icon_animation_0);
			Sentence s = (Sentence) intent.getParcelableExtra(CCApplication.INTENT_SENTENCE);
			showNextSentence(s);
		}
		// Deep links pick their action by host. For the prophet host, the first path segment is
		// the concept id and an optional second segment names the topic. A path of "/c42/coffee"
		// becomes "Can we talk about coffee a bit?" with a talk-about trigger of value "c42";
		// without the second segment the text uses "this".
		Uri data = intent.getData();
		if (data != null) {
			String host = data.getHost();
			if (host.equals(Sentence.LINK_PROPHET)) {
				List<String> link = data.getPathSegments();
				String conceptId = URLDecoder.decode(link.get(0));
				String sentenceStr = "Can we talk about ";
				if (link.size() > 1) {
					sentenceStr += URLDecoder.decode(link.get(1));
				} else {
					sentenceStr += "this";
				}
				Sentence s = Sentence.makeUserSentence(sentenceStr + " a bit?");
				Trigger t = new Trigger(Trigger.TRIGGER_TALK_ABOUT_CONCEPT, conceptId);
				s.addTrigger(t);

				doOkAction(s);
			} else if (host.equals(Sentence.LINKS_PHONE_TEXTBOX)) {
				choicesPanel.editTextAnswer.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInputFromWindow(choicesPanel.editTextAnswer.getApplicationWindowToken(),
						InputMethodManager.SHOW_FORCED, 0);
			}
		}
		super.onNewIntent(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The options menu key enters OK Cat mode; showOKCat does nothing if the mode is already
		// on.
		showOKCat();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// Marks the screen resumed in the application and refreshes contextual info each time the
		// screen returns.
		ccApplication.setMainResumed();
		ccApplication.getContextualInfo(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ProphetMethods.METHOD_UPDATE_LOCATIONS.toString());
		registerReceiver(activityReceiver, filter);

		// Authenticated users without fine location permission are asked for it with request code
		// 12, and nothing else happens on this path. Unauthenticated users get an automatic,
		// non-manual location lookup.
		if (ccApplication.getCurrentUser().isAuthenticated()) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 12);
			}
		} else {
			findLocation(false);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		ccApplication.setMainPaused();

		BubbleListAdapter adapter = ((BubbleListAdapter) listViewBubbles.getAdapter());
		// Only the latest 30 bubbles are kept for the next start.
		CCUtils.saveListToFile(adapter.getLatstXSentences(30), this, SENTENCES_FILE);
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is only logged.
			unregisterReceiver(activityReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(LOG_TAG,
					"Activity Register not registered exception. Not sure why this happens since it is registered on onResume. Needs some research, but doesn't do harm");
		}
		// A null tempSentence writes nothing, so the previously saved file stays.
		if (tempSentence != null)
			CCUtils.saveToFileGeneric(tempSentence, this, SENTENCE_TEMP_FILE);
	}

	@Override
	protected void onDestroy() {
		// The singleton and the player would otherwise keep this screen after it is gone.
		solledor.removeListener(this);
		mp.release();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// A frame animation started in onCreate does not run because the window is not
			// attached yet, so whichever animation is on the cat is started once the window gains
			// focus.
			ImageView cat = (ImageView) this.findViewById(R.id.cat);
			@SuppressWarnings("deprecation")
			AnimationDrawable catAnim = (AnimationDrawable) cat.getBackground();
			catAnim.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("dada", "drekecpekec");
		super.onSaveInstanceState(outState);
	}

	public void doOkAction() {
		@SuppressWarnings("unchecked")
		BubbleListAdapter adapter = ((BubbleListAdapter) listViewBubbles.getAdapter());

		// Nothing happens for blank text or an empty list; otherwise the untrimmed text is sent. A
		// trigger left as the OK button's tag is attached once and then cleared so the next
		// message doesn't carry it.
		if (!choicesPanel.editTextAnswer.getText().toString().trim().equals("") && adapter.getLastSentence() != null) {
			Sentence s = Sentence.makeUserSentence(choicesPanel.editTextAnswer.getText().toString());
			if (choicesPanel.imageViewOk.getTag() != null) {
				Trigger t = (Trigger) choicesPanel.imageViewOk.getTag();
				s.addTrigger(t);
				choicesPanel.imageViewOk.setTag(null);
			}
			doOkAction(s);
		}
	}

	public void doOkAction(Sentence s) {

		@SuppressWarnings("unchecked")
		BubbleListAdapter adapter = ((BubbleListAdapter) listViewBubbles.getAdapter());

		// Captured before s is added, so the reply request receives the bubble that s answers.
		Sentence previousSentence = adapter.getLastSentence();

		// Choices are cleared and typing is disabled until a reply arrives.
		choicesPanel.removeAllChoices();
		choicesPanel.setEnterTextEnabled(false);
		addSentenceToBubbles(s);

		// Triggers that handleTrigger handles fully on the device (it returns false) are removed
		// before the request; null triggers are dropped. For [UPDATE_USER, TRIGGER_VENUE], only
		// the venue trigger is sent on.
		if (s.getTriggers().size() > 0) {
			ArrayList<Trigger> trigs = s.getTriggers();
			ArrayList<Trigger> newTrigs = new ArrayList<Trigger>();
			for (Trigger trigger : trigs) {
				if (trigger != null) {
					if (handleTrigger(trigger))
						newTrigs.add(trigger);
				}
			}
			s.setTriggers(newTrigs);
			ccApplication.getCCReply(this, previousSentence, s);
		} else {
			ccApplication.getCCReply(this, previousSentence, s);
		}

		// Hides the soft keyboard for whichever view has focus, if it has a window token.
		View view = getWindow().getCurrentFocus();
		if (view != null) {
			IBinder binder = view.getWindowToken();
			if (binder != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(binder, 0);
			}
		}
	}

	protected Dialog niceDialog(int dialogTitleSadNews, int dialogTextLoginFail) {
		// Resolves both string resources, then builds the dialog with the OK button.
		AlertDialog d = niceDialog(getText(dialogTitleSadNews).toString(), getText(dialogTextLoginFail).toString());
		return d;
	}

	protected AlertDialog niceDialog(String dialogTitleSadNews, String dialogTextLoginFail) {
		AlertDialog d = showDialog(dialogTitleSadNews, dialogTextLoginFail, R.drawable.cat_normal);
		// The dialog is returned without being shown; the caller must call show().
		d.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		return d;
	}

	protected AlertDialog showDialog(String _title, String _text, int _icon) {
		// Built with the cat icon by niceDialog; this only builds the dialog and does not show it.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(_title);
		alertDialog.setMessage(_text);
		alertDialog.setIcon(_icon);
		return alertDialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any cancelled result, from voice or login, prunes a corrupted trailing bubble and
		// re-renders the last one, restoring the choices panel.
		if (resultCode == RESULT_CANCELED) {
			BubbleListAdapter adapter = ((BubbleListAdapter) listViewBubbles.getAdapter());
			adapter.removeLastSentenceIfStateCorrupted();
			adapter.notifyDataSetChanged();

			showLastSentence();
		}
		// The best match fills the answer box and the rest, at most four since five results are
		// requested, become mic choices. For 3 matches, the box gets the first and 2 choices
		// appear.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			choicesPanel.editTextAnswer.setText(matches.get(0));

			ArrayList<AnswerChoice> micChoices = new ArrayList<AnswerChoice>();
			for (int i = 1; i < matches.size(); i++) {
				String match = matches.get(i);
				AnswerChoice c = new AnswerChoice(match, ChoiceType.MIC_CHOICE);
				micChoices.add(c);
			}
			choicesPanel.insertChoices(micChoices, ChoiceType.MIC_CHOICE);
		} else if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
			// Login replies have their triggers applied by the application before the discourse is
			// shown.
			if (data.hasExtra(CCApplication.INTENT_DISCOURSE)) {
				Discourse discourse = (Discourse) data.getParcelableExtra(CCApplication.INTENT_DISCOURSE);
				ccApplication.handleTriggers(this, discourse.getDiscourseObjects());
				showCCReply(discourse);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * All sentences but the last are added as plain bubbles without running their triggers; only
	 * the last goes through showNextSentence. An empty list leaves s null, which re-renders the
	 * last bubble.
	 */
	private void showNextSentenceArray(ArrayList<Sentence> _s) {
		Sentence s = null;
		for (int i = 0; i < _s.size(); i++) {
			s = _s.get(i);
			if (i < _s.size() - 1)
				addSentenceToBubbles(s);
		}
		showNextSentence(s);

		// When the application reports the screen as not alive, onPause is run directly, which
		// saves the history and temp sentence and unregisters the receiver.
		if (!ccApplication.isMainAlive())
			this.onPause();
	}

	@SuppressWarnings("deprecation")
	public void showNextSentence(Sentence _s) {
		// Runs before the new sentence is added, so the cat's state comes from the sentence
		// currently last in the list.
		fixAnimation();

		// Null re-renders the last bubble without adding it again or re-running its triggers.
		if (_s == null) {
			BubbleListAdapter adapter = ((BubbleListAdapter) listViewBubbles.getAdapter());
			_s = adapter.getLastSentence();
		} else {
			addSentenceToBubbles(_s);

			// Trigger results are ignored here. Some triggers call showNextSentence again, so one
			// call can add more than one bubble.
			if (_s.getTriggers() != null) {
				ArrayList<Trigger> newTriggers = _s.getTriggers();
				for (Trigger trigger : newTriggers) {

					handleTrigger(trigger);
				}
			}
		}

		// The box is cleared and then refilled with the sentence's earlier text; each setText runs
		// afterTextChanged, which can start an autocomplete lookup.
		choicesPanel.editTextAnswer.setText("");
		String hint = "Write here...";
		choicesPanel.editTextAnswer.setHint(hint);

		if (_s.getPreviousTextInAnswer() != null)
			choicesPanel.editTextAnswer.setText(_s.getPreviousTextInAnswer());

		Renderer renderer = _s.getLoneSelectionRenderer();
		// Without a renderer the previous tag stays, so autocomplete keeps using an earlier
		// sentence's renderer.
		if (renderer != null) {
			choicesPanel.editTextAnswer.setTag(renderer);
		}

		ArrayList<AnswerChoice> choices = _s.getChoices();

		showPoints(_s);

		// Free text is allowed only when the sentence has a free-text choice; otherwise the editor
		// stays disabled and OK does nothing.
		if (!_s.hasFreeTextChoice()) {
			choicesPanel.setEnterTextEnabled(false);
		} else
			choicesPanel.setEnterTextEnabled(true);
		choicesPanel.addChoices(choices);
	}

	private void showPoints(Sentence _s) {
		// A total of -1 leaves the counter as it is; a positive gain also shows a toast such as
		// "+5".
		setPoints(_s.getTotalPoints());
		if (_s.getGain() > 0)
			Toast.makeText(this, "+" + _s.getGain(), Toast.LENGTH_LONG).show();
	}

	private void setPoints(int _points) {
		if (_points != -1)
			counter.setPoints(_points);
	}

	public void addSentenceToBubbles(Sentence _s) {
		BubbleListAdapter adapter = ((BubbleListAdapter) listViewBubbles.getAdapter());
		adapter.add(_s);
		adapter.notifyDataSetChanged();
		// The count is one past the last index; the list clamps it, which scrolls to the newest
		// bubble.
		listViewBubbles.setSelection(adapter.getCount());
	}

	private Sentence getCurrentSentence() {
		BubbleListAdapter adapter = (BubbleListAdapter) listViewBubbles.getAdapter();
		// Returns null when the list is empty.
		Sentence s = adapter.getLastSentence();
		if (s != null)
			s.setCurrentTextInAnswerText(choicesPanel.editTextAnswer.getText().toString());
		return s;
	}

	// Sentence to return to after a developer or location action
	Sentence tempSentence;

	/**
	 * Returns true when the trigger should still go to the server, and false when it was handled
	 * fully here.
	 */
	private boolean handleTrigger(Trigger _t) {
		boolean result;
		if (_t.getKey().equals(Trigger.UPDATE_USER)) {
			User newUser = ccApplication.prophetApi.parseUser(_t.getValue());

			boolean userBecameAuthenticated = false;
			User oldUser = ccApplication.getCurrentUser();
			// A login counts as new only when the old user is missing or unauthenticated and the
			// new one is authenticated. In that case the token is reported again and the
			// contextual info is refreshed.
			if (newUser.isAuthenticated() && (oldUser == null || oldUser.isAuthenticated() == false)) {
				userBecameAuthenticated = true;
			}
			ccApplication.setUser(newUser);
			if (userBecameAuthenticated) {
				startGCMRegistration(true);
				ccApplication.getContextualInfo(this);
			}
			result = false;
		} else if (_t.getKey().equals(Trigger.TRIGGER_VENUE)) {
			try {
				// The venue trigger's value is JSON whose "mName" field becomes the title; a parse
				// failure leaves the old title.
				String name = new JSONObject(_t.getValue()).getString("mName");
				textViewVenueName.setText(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			result = true;
		} else if (_t.getKey().equals(Trigger.FIND_LOCATION)) {
			// The value "flagman" runs the full flow with explanatory bubbles; any other value
			// only starts a manual lookup.
			if ("flagman".equals(_t.getValue())) {
				manuallyClickFlagman();
			} else {
				this.findLocation(true);
			}
			result = false;
		} else if (_t.getKey().equals(Trigger.REGISTER_GCM)) {
			startGCMRegistration(true);
			result = false;
		} else if (_t.getKey().equals(Trigger.TOGGLE_CYCL)) {
			// Returns to the latest server sentence of a different type than the newest one, then
			// switches the application's mode.
			showNextSentence(getLatestProphetCCSentence(getLatestProphetCCSentence().getTypeId()));
			ccApplication.toggleCycLMode();
			result = false;
		} else if (_t.getKey().equals(Trigger.TRIGGER_EXIT_SCG)) {
			stopOKCat();
			result = false;
		} else if (_t.getKey().equals(Trigger.REFRESH_CONTEXTUAL_FACTS)) {
			// Refreshes contextual info and still passes the trigger on to the server.
			ccApplication.getContextualInfo(this);
			Log.e(LOG_TAG, "Unrecognized Prophet TOKEN: " + _t.getKey());
			result = true;

		}// This is here because we want to set up the requests to the server
		// Could use more generic technique, but this is just for developers
		else if (_t.getKey().equals(Trigger.RECONNECT)) {
			String serverUrl;
			int port;

			// The two development values select the development URL with their own ports,
			// "deployment8080" selects the deployment URL on that port, and any other value falls
			// back to the default deployment port.
			if (_t.getValue().equals("development_m")) {
				serverUrl = this.getResources().getString(R.string.development_url);
				port = this.getResources().getInteger(R.integer.development_port_michael);
			} else if (_t.getValue().equals("development_l")) {
				serverUrl = this.getResources().getString(R.string.development_url);
				port = this.getResources().getInteger(R.integer.development_port_luka);
			} else if (_t.getValue().equals("deployment8080")) {
				serverUrl = this.getResources().getString(R.string.deployment_url);
				port = this.getResources().getInteger(R.integer.deployment_port_8080);
			} else {
				serverUrl = this.getResources().getString(R.string.deployment_url);
				port = this.getResources().getInteger(R.integer.deployment_port);
			}

			// The base URL is built as server, colon, port, then "/ProphetServer/"; port 8080
			// gives "<server>:8080/ProphetServer/".
			ccApplication.prophetApi.setServerUrl(serverUrl + ":" + port + "/ProphetServer/");

			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = myPrefs.edit();

			// Saving server and port in preferences lets the application read the choice back
			// later.
			editor.putString(CCApplication.SHAREDREF_SERVER, serverUrl);
			editor.putInt(CCApplication.SHAREDREF_PORT, port);
			editor.commit();

			updateUserAndServerStringForDevelopers();
			// Returns to the sentence saved before the developer action; if none was saved, null
			// makes showNextSentence re-render the last bubble.
			this.showNextSentence(tempSentence);
			result = false;

		} else if (_t.getKey().equals(Trigger.TRIGGER_DEVELOPER_MODE)) {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			// The stored flag defaults to true, so with nothing saved yet this toggle turns
			// developer mode off.
			boolean developmentMode = myPrefs.getBoolean(CCApplication.SHAREDREF_DEVELOPERS_MODE, true);
			this.setDevelopmentMode(!developmentMode);
			this.showNextSentence(tempSentence);
			result = false;
		} else {
			// Unknown keys stay on the sentence so doOkAction forwards them to the server.
			Log.e(LOG_TAG, "Unrecognized Prophet TOKEN: " + _t.getKey());
			result = true;
		}
		return result;
	}

	private void findLocation(boolean manual) {
		// The background must be read after setBackgroundResource to get the flag's animation
		// drawable to start.
		ccApplication.findLocation(manual);
		imageViewFlagman.setBackgroundResource(R.drawable.flag_animation);

		AnimationDrawable frameAnimation = (AnimationDrawable) imageViewFlagman.getBackground();
		frameAnimation.start();
	}

	private void setDevelopmentMode(boolean developmentMode) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = myPrefs.edit();
		// Both branches update the label, the application's flag and the stored preference
		// together, so they stay in agreement.
		if (developmentMode) {
			textViewDeveloper.setVisibility(View.VISIBLE);
			ccApplication.setDeveloperMode(true);
			editor.putBoolean(CCApplication.SHAREDREF_DEVELOPERS_MODE, true);

			editor.commit();
		} else {
			textViewDeveloper.setVisibility(View.INVISIBLE);
			ccApplication.setDeveloperMode(false);
			editor.putBoolean(CCApplication.SHAREDREF_DEVELOPERS_MODE, false);

			editor.commit();
		}
	}

	private void updateUserAndServerStringForDevelopers() {
		// Shows the current user name and server URL in the developer label; RECONNECT calls it
		// again after the URL changes.
		textViewDeveloper.setText("User: " + ccApplication.getCurrentUser().generateCycUserName() + "\n" + "Server: "
				+ ccApplication.prophetApi.getServerUrl());
	}

	@Override
	public void onLogout() {
		// Resets points and the venue title and clears the list; startChat then finds no history
		// and sends the greeting again.
		counter = new Counter(getResources(), this);
		counter.setPoints(0);
		textViewVenueName.setText("Unknown location");

		BubbleListAdapter adapter = (BubbleListAdapter) listViewBubbles.getAdapter();
		adapter.removeAll();
		adapter.notifyDataSetChanged();

		startChat();
	}

	@Override
	public void onLocalLocationDetected(Location location) {
		// The location callbacks only log under the "CCNEXT" tag.
		Log.e("CCNEXT", "onLocalLocationDetected");
	}

	@Override
	public void onDBChangeDetected(int changeType) {
		Log.e("CCNEXT", "onDBChangeDetected");
	}

	@Override
	public void onLastSentLocation(Location location) {
		Log.e("CCNEXT", "onLastSentLocation");
	}

	@Override
	public void onWakeUp() {
		Log.e("CCNEXT", "onWakeUp");
	}

	@Override
	public void onLastRejectedLocation(Location location) {
		Log.e("CCNEXT", "onLastRejectedLocation");
	}

	@Override
	public void onNewStayPoint() {
		Log.e("CCNEXT", "onNewStayPoint");
	}

	@Override
	public void onEditStaypPoint() {
		Log.e("CCNEXT", "onEditStaypPoint");
	}

	@Override
	public void showProgressBar() {
		// Both choice rows are hidden while a reply is loading so they can't be tapped.
		choicesPanel.linearLayoutAnswerChoices1.setVisibility(View.INVISIBLE);
		choicesPanel.linearLayoutAnswerChoices2.setVisibility(View.INVISIBLE);
		progressCircle.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressBar() {
		choicesPanel.linearLayoutAnswerChoices1.setVisibility(View.VISIBLE);
		choicesPanel.linearLayoutAnswerChoices2.setVisibility(View.VISIBLE);
		progressCircle.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showCCReply(Discourse discourse) {
		// A null discourse is only logged; the last bubble is re-rendered so the panel is not left
		// empty.
		if (discourse == null) {
			String warnMessage = "This shouldn't happen. showCCReply called with null Discourse";
			Log.w(LOG_TAG, warnMessage);

			showNextSentence(null);
		} else {
			showNextSentenceArray(discourse.getDiscourseObjects());
		}
	}

	/**
	 * Expects the renderer and the prefix text, in that order. It looks up completions off the UI
	 * thread and reports any failure to the UI thread as progress.
	 */
	public class AutocompleteTask extends AsyncTask<Object, Exception, ArrayList<AnswerChoice>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<AnswerChoice> doInBackground(Object... params) {
			Renderer renderer = (Renderer) params[0];
			ArrayList<AnswerChoice> list = null;
			// Returns null when an argument is missing. If the lookup throws, it returns the empty
			// list created just above and publishes the exception for the UI thread.
			if (params.length >= 2 && params[0] != null && params[1] != null) {
				String prefix = (String) params[1];

				list = new ArrayList<AnswerChoice>();

				ProphetAPI prophetAPI = ccApplication.prophetApi;

				try {
					list = prophetAPI.searchAutoComplete(renderer, prefix);
				} catch (Exception e) {
					publishProgress(e);
				}

				return list;
			} else
				Log.i(LOG_TAG, "AutoComplete task called with fewer than 2 parameters");
			return list;
		}

		@Override
		protected void onProgressUpdate(Exception... e) {
			// Runs on the UI thread, where CCUtils can report the error to the user.
			CCUtils.errorHandling(Main.this, e[0], null);
		}

		@Override
		protected void onPostExecute(ArrayList<AnswerChoice> result) {
			// Only non-null results from the newest task are inserted, and only while no new
			// sentence is being fetched.
			if (result != null && this == lastAutocompleteTask && isRetrievingNewSentence == false) {
				choicesPanel.insertChoices(result, ChoiceType.AUTO_CHOICE);
			}
		}
	}

	class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the Done action hides the keyboard and sends the text; other editor actions are
			// reported as not handled.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				doOkAction();
				handled = true;
			}
			return handled;
		}
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		public MyGestureDetector() {
			super();
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean onDown(MotionEvent e) {
			// The touch position is made relative to the cat's screen position. A touch at (50,
			// 80) falls in the 120×120 pixel corner and is ignored; one at (200, 30) toggles OK
			// Cat mode.
			if (canClickOnCat) {
				int[] this_coords = new int[] { 0, 0 };
				catFaceImage.getLocationOnScreen(this_coords);

				float xInCat = e.getRawX() - this_coords[0];
				float yInCat = e.getRawY() - this_coords[1];
				// Only touches outside the top-left corner of the cat toggle OK Cat mode
				if (!(xInCat < 120 && yInCat < 120)) {
					if (isOKCatMode()) {
						stopOKCat();
					} else {
						showOKCat();
					}
				}
			}
			// Returns false, so the down event is not reported as consumed.
			return false;
		}
	}

	@Override
	public void showContextualFacts(ArrayList<Sentence> sentences) {
		// A null list leaves the gallery unchanged. Otherwise the facts are replaced, and with
		// more than one fact the second is selected.
		if (sentences != null) {
			@SuppressWarnings("unchecked")
			GalleryTextAdapter adapter = ((GalleryTextAdapter) gallery.getAdapter());
			adapter.clearSentences();
			adapter.addAll(sentences);
			adapter.notifyDataSetChanged();
			if (adapter.getCount() > 1) {
				gallery.setSelection(1, true);
			}
		}
	}

	@Override
	public void beforeShowingCCMenu(Sentence sentence) {
	}

	@Override
	public boolean handleCustomTriggers(Sentence sentence) {
		// Returns false after asking the application for a reply when a first-contact trigger is
		// found; returns true when there is none.
		boolean result = true;
		ArrayList<Trigger> triggers = sentence.getTriggers();
		for (Trigger trigger : triggers) {
			if (trigger.getKey().equals(Trigger.FIRST_CONTACT)) {
				ccApplication.getCCReply(this);
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public void onLogin(User _updatedUser) {

	}

	@Override
	public void showLoginForm() {
		// The login result returns through onActivityResult under LOGIN_REQUEST_CODE.
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		startActivityForResult(i, LOGIN_REQUEST_CODE);
	}
}
