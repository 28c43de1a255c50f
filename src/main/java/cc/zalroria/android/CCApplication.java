package cc.zalroria.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import cc.cclib.R;
import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.android.api.tasks.GetCCReplyTask;
import cc.zalroria.android.api.tasks.GetContextualFactsTask;
import cc.zalroria.android.api.tasks.SendLocationsTask;
import cc.zalroria.android.receivers.LocationSearchReceiver;
import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.Trigger;
import cc.zalroria.types.User;
import cc.zalroria.utils.CCUtils;
import cc.zalroria.utils.FakeLocations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class extends Application class. For starters this enables singletons.
 * Second this enables central access to API methods.
 * 
 */
public class CCApplication extends Application {
    private String LOG_TAG = this.getClass().getCanonicalName();

    public static final String INTENT_SENTENCE = "intent_sentence";
    public static final String INTENT_DISCOURSE = "intent_discourse";
    public static final String SHAREDREF_PROPHET_TOKEN = "ProphetToken40-t368";

    /**
     * Developer mode variable in shared preferences.
     */
    public static final String SHAREDREF_DEVELOPERS_MODE = "developer";

    /**
     * Silent mode constant.
     */
    public static final String SHAREDREF_SILENT_MODE = "silent";

    /**
     * Holds the last version seen, so a version change is detected once per upgrade.
     */
    private static final String SHAREDREF_VERSION = "CC_version";
    /**
     * Server preference key.
     */
    public static final String SHAREDREF_SERVER = "server";

    /**
     * Saved data of the current user's privilege to see CycL parts of the
     * application.
     */
    public static final String SHAREDREF_CYCL_MODE = "cycL";

    /**
     * Shared preference key of the reported GCM id.
     */
    public static final String SHAREDREF_REPORTED_GCM_ID = "GCM_ID";

    /**
     * Port preference constant.
     */
    public static final String SHAREDREF_PORT = "port";

    /**
     * Installation id shared reference.
     */
    private static final String SHAREDREF_INSTALLATION_ID = "InstallationID";

    /**
     * The Constant USER_FILE.
     */
    public static final String USER_FILE = "USER_FILE";

    /**
     * The current version of the CC
     */
    public static String currentCCVersion = null;

    /**
     * The sender id for Google Cloud Messaging.
     */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * The main application communication service to the server.
     */
    public ProphetAPI prophetApi;

    /**
     * The prophet server url.
     */
    public static String prophetServerUrl = "not set";

    /**
     * The prophet server port. -1 means unknown.
     */
    public static int prophetServerPort = -1;

    /**
     * This map is a storage place for all the single instances of the
     * downloaded images.
     */
    public Map<String, Drawable> imageCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

    /**
     * GCM assigned token
     */
    public String GCMToken = null;

    /**
     * Array where all the location are stored, so that the location would be
     * reported on the next cumulative timeout
     */
    public ArrayList<Location> locationHistory = new ArrayList<Location>();

    /**
     * User object given by the server.
     */
    private User user = null;

    /**
     * Main activity is alive.
     */
    private boolean isMainActivityAlive = false;

    /**
     * The version changed.
     */
    private boolean versionChanged = false;

    /**
     * Development mode.
     */
    private boolean isDevelopmentMode = false;

    /**
     * CycL mode.
     */
    private boolean isCyCLMode = false;

    /**
     * All the notifications are set to silent.
     */
    private boolean isSilentMode = true;

    /**
     * Stores the last discourse that included the big CC reply.
     */
    Discourse lastRealCCReply = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "Application on create()");
        currentCCVersion = getCurrentCCVersion();
        // Resource values are only defaults; the saved server and port preferences override them
        // below.
        prophetServerUrl = getResources().getString(R.string.deployment_url);
        prophetServerPort = getResources().getInteger(R.integer.deployment_port);
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        isDevelopmentMode = myPrefs.getBoolean(SHAREDREF_DEVELOPERS_MODE, false);
        isCyCLMode = myPrefs.getBoolean(SHAREDREF_CYCL_MODE, false);
        isSilentMode = myPrefs.getBoolean(SHAREDREF_SILENT_MODE, isSilentMode);
        prophetServerUrl = myPrefs.getString(SHAREDREF_SERVER, prophetServerUrl);
        prophetServerPort = myPrefs.getInt(SHAREDREF_PORT, prophetServerPort);
        Log.i(LOG_TAG, "reading and setting user and prophetAPI");
        // Must be built before getInstallationId and doLogin, which both call methods on
        // prophetApi.
        prophetApi = new ProphetAPI(prophetServerUrl, prophetServerPort, currentCCVersion);
        getInstallationId();
        // Emptied before doLogin, which may add the last known location to it.
        this.locationHistory = new ArrayList<Location>();
        // On first run this also creates and saves a user with a fresh token, through
        // getProphetToken and getCurrentUser.
        doLogin();
    }

    /**
     * Gets the current CC version.
     *
     * @return the current CC version
     */
    private String getCurrentCCVersion() {
        // Reads the version name once and caches it in the static field. On a change from the
        // stored version it records the new one. For names ending in "d" it also deletes every
        // private file, the user file included. Returns null if the package cannot be found.
        String s = null;
        if (currentCCVersion != null) {
            s = currentCCVersion;
        } else {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                currentCCVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Cannot find the version of the App");
                return s;
            }
            // update version record and delete all the files on a new version.
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = myPrefs.edit();
            String oldVersion = myPrefs.getString(SHAREDREF_VERSION, null);
            // Here getCurrentCCVersion returns the value cached just above, so it does not recurse
            // further. A missing stored version also counts as a change.
            if (!getCurrentCCVersion().equals(oldVersion)) {
                versionChanged = true;
                Log.i(LOG_TAG, "New cc version");
                // Example: moving from "1.1" to "1.2d" wipes all files; moving to "1.2" only
                // updates the stored version.
                if (getCurrentCCVersion().endsWith("d")) {
                    for (String file : this.fileList()) {

                        this.deleteFile(file);
                    }
                    Log.i(LOG_TAG, "All files deleted");
                }
                editor.putString(SHAREDREF_VERSION, getCurrentCCVersion());
                editor.commit();
            }

            s = currentCCVersion;
        }
        return s;
    }

    /**
     * Checks if the main activity is currently active
     *
     * @return true, if is alive
     */
    public boolean isMainAlive() {
        return this.isMainActivityAlive;
    }

    /**
     * Sets the flag showing that the main activity is currently resumed.
     */
    public void setMainResumed() {
        this.isMainActivityAlive = true;
    }

    /**
     * Sets the flag showing that the main activity is currently paused.
     */
    public void setMainPaused() {
        this.isMainActivityAlive = false;
    }

    /**
     * Adds the a new location to the locationHistory array and sends it to the
     * server.
     *
     * @param _lastLocation
     *            the new location to add and send
     * @param _manualTrigger
     *            if this is a manual search, than display progress bar
     */
    public void addAndSendLocations(Location _lastLocation, boolean _manualTrigger) {
        // Or we are waiting for a location lock and it arrives
        // Or we are just in the middle of cyclic location searching
        if (_lastLocation == null) {
            Log.e(LOG_TAG, "Timeout before the location arrived. This means no lock and network was possible.");
        } else {
            // A null location is only logged. The first location is always appended; later ones
            // only when their timestamp differs from the last entry, so repeated fixes are not
            // duplicated.
            Location lastExistingLocation = getLastLocation();
            if (lastExistingLocation == null && _lastLocation != null) {
                this.locationHistory.add(_lastLocation);
                lastExistingLocation = _lastLocation;
            } else if (_lastLocation.getTime() != lastExistingLocation.getTime()) {
                this.locationHistory.add(_lastLocation);
                lastExistingLocation = _lastLocation;
            }

            if (lastExistingLocation != null) {
                // The whole accumulated history is sent, even when the new location was not
                // appended.
                new SendLocationsTask(this, this.locationHistory).execute(_manualTrigger);
            }
        }
    }

    /**
     * Gets the last location.
     *
     * @return the last location
     */
    public Location getLastLocation() {
        // Returns null on an empty history.
        return this.locationHistory.size() == 0 ? null : this.locationHistory.get(this.locationHistory.size() - 1);
    }

    /**
     * Gets the unique Installation ID
     *
     * @return the installation id
     */
    public String getInstallationId() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = myPrefs.edit();
        // Generated once and persisted, so the id stays stable; logOutUser leaves this key in
        // place.
        String installId = myPrefs.getString(SHAREDREF_INSTALLATION_ID, null);
        if (installId == null) {
            installId = "Android" + CCUtils.generateToken();
            editor.putString(SHAREDREF_INSTALLATION_ID, installId);
            editor.commit();
        }
        // onCreate calls this for its effect on prophetApi as well as for the return value.
        this.prophetApi.setInstallationId(installId);
        return installId;
    }

    /**
     * Gets the user token.
     *
     * @return the user token
     */
    public String getProphetToken() {
        return this.getCurrentUser().getToken();
    }

    /**
     * Gets the user.
     *
     * @return the user
     */
    public User getCurrentUser() {

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = myPrefs.edit();

        // Lookup order is memory, then the user file, then a new user. An empty saved token counts
        // as missing. A new user is written to both preferences and the user file.
        if (this.user == null) {
            this.user = CCUtils.readUser(CCApplication.USER_FILE, this);
        }
        if (this.user == null) {
            String prophetToken = myPrefs.getString(SHAREDREF_PROPHET_TOKEN, null);
            // we don't have a token, we need to generate it and persist it
            if (prophetToken == null || "".equals(prophetToken)) {
                prophetToken = CCUtils.generateToken();
            }
            this.user = new User();
            this.user.setToken(prophetToken);

            editor.putString(SHAREDREF_PROPHET_TOKEN, prophetToken);
            editor.commit();
            CCUtils.saveToFileGeneric(this.user, this, CCApplication.USER_FILE);
        }
        return this.user;
    }

    /**
     * Sets the user.
     *
     * @param _newUser
     *            the new user
     */
    public void setUser(User _newUser) {
        // Keeps memory, the user file, the API token and the saved token in step.
        this.user = _newUser;
        CCUtils.saveToFileGeneric(_newUser, this, CCApplication.USER_FILE);
        this.prophetApi.setToken(_newUser.getToken());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(SHAREDREF_PROPHET_TOKEN, _newUser.getToken());
        editor.commit();
    }

    /**
     * Log out the current user
     */
    public void logOutUser() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = myPrefs.edit();

        // Only the token, the reported GCM id, and the developer and CycL keys are removed.
        // Installation id, server, port, silent and version keys remain.
        prophetApi.setToken(null);
        editor.remove(SHAREDREF_PROPHET_TOKEN);
        editor.remove(SHAREDREF_REPORTED_GCM_ID);
        editor.remove(SHAREDREF_DEVELOPERS_MODE);
        editor.remove(SHAREDREF_CYCL_MODE);
        editor.commit();
        isDevelopmentMode = false;
        isCyCLMode = false;
        this.user = null;
        // This also deletes USER_FILE, so the next getCurrentUser creates a fresh user with a new token.
        for (String file : this.fileList()) {
            this.deleteFile(file);
        }
        Log.i(LOG_TAG, "All files deleted");
    }

    /**
     * Starts a new method to look for location
     */
    public void doLogin() {
        // sets the proper user and starts a timer to get location
        prophetApi.setToken(getProphetToken());
        // getCurrentUser already ran for the token above, so this returns the same cached user.
        User user = this.getCurrentUser();
        // Location reporting runs only for authenticated users who granted fine location
        // permission.
        if (user.isAuthenticated() && (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Location lastPhoneKnownLocation = CCUtils.findMostAccurateLastKnownLocation(this);
            addAndSendLocations(lastPhoneKnownLocation, false);

            Intent locIntent = new Intent(this, LocationSearchReceiver.class);
            // Request code 0 with this intent identifies the repeating alarm, and doLogout builds
            // the same pair to cancel it. FLAG_CANCEL_CURRENT cancels and replaces any earlier
            // PendingIntent for it.
            PendingIntent locationSearcher = PendingIntent.getBroadcast(this, 0, locIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // The first search fires 1000 ms from now, then every 300000 ms (5 × 60 × 1000).
            // RTC_WAKEUP wakes the device for it.
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // search for a location every five minutes
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
                    LocationSearchReceiver.LOCATION_CHECK_INTERVAL, locationSearcher);
        }
    }

    /**
     * Checks if the app version changed.
     *
     * @return true, if the app version changed
     */
    public boolean isVersionChanged() {
        return this.versionChanged;
    }

    /**
     * Sets the developer mode variable.
     *
     * @param _devMode
     *            the new developer mode
     */
    public void setDeveloperMode(boolean _devMode) {
        // Only the in-memory flag changes; nothing is written to preferences.
        this.isDevelopmentMode = _devMode;
    }

    /**
     * Sets the mode variable.
     *
     * @param _mode
     *            the new CycL mode
     */
    public void setCycLMode(boolean _mode) {
        // Only the in-memory flag changes; toggleCycLMode is the path that persists it.
        this.isCyCLMode = _mode;
    }

    /**
     * Gets the boolean indicator telling the CycL mode is on or not
     *
     * @return true, if CycL mode is on
     */
    public boolean isCycLMode() {
        return this.isCyCLMode;
    }

    /**
     * Toggles CycL mode.
     */
    public void toggleCycLMode() {
        this.isCyCLMode = !this.isCyCLMode;
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putBoolean(SHAREDREF_CYCL_MODE, this.isCyCLMode);
        editor.commit();
    }

    /**
     * Sets the silent mode variable.
     *
     * @param _mode
     *            the new silent mode
     */
    public void setSilentMode(boolean _mode) {
        // Preferences are written only when the value actually changes.
        if (isSilentMode != _mode) {
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putBoolean(SHAREDREF_SILENT_MODE, _mode);
            editor.commit();
        }
        this.isSilentMode = _mode;
    }

    /**
     * Checks if the app is in silent mode.
     *
     * @return true, if is silent mode
     */
    public boolean isSilentMode() {
        return this.isSilentMode;
    }

    /**
     * Checks if is development mode.
     *
     * @return true, if is development mode
     */
    public boolean isDevelopmentMode() {
        return this.isDevelopmentMode;
    }

    /**
     * Gets the prophet api interface defined in this class.
     *
     * @return the prophet api
     */
    public ProphetAPI getProphetAPI() {
        return prophetApi;
    }

    /**
     * Handle triggers. This method is to be called each time there is a new
     * discourse and before showing it to the user to handle various simple,
     * basic etc. triggers. Can be overriden or partially overriden.
     *
     * @param _ccGui
     *            the cc mgui
     * @param _sentences
     *            the list or sentences
     * @return true, if the sentence can be sent to the server for completion
     */
    public boolean handleTriggers(CCGui _ccGui, ArrayList<Sentence> _sentences) {
        // Returns false if any trigger forbids sending, or if the GUI's custom handler returns
        // false for any sentence.
        boolean canSentenceGoToServer = true;
        for (Sentence sentence : _sentences) {
            // An explicit Iterator lets handled triggers be removed during the loop without a
            // ConcurrentModificationException. Removed triggers are the ones handled locally.
            // Callers read the list afterwards, so those triggers are not sent to the server. Null
            // entries are skipped.
            for (Iterator<Trigger> triggerIt = sentence.getTriggers().iterator(); triggerIt.hasNext(); ) {
                Trigger t = triggerIt.next();
                if (t != null) {
                    if (!t.canSentenceGoToServer()) {
                        canSentenceGoToServer = false;
                    }
                    // Checked on its own, outside the chain below, so the key check still runs for
                    // this trigger.
                    if (t.equals(Trigger.SHOW_SETTINGS)) {
                        showSettings(_ccGui);
                        triggerIt.remove();
                    }
                    if (t.getKey().equals(Trigger.UPDATE_USER)) {
                        User newUser = prophetApi.parseUser(t.getValue());
                        // The new user and token are stored before doLogin, so login uses them.
                        this.setUser(newUser);
                        doLogin();
                        triggerIt.remove();
                        _ccGui.onLogin(newUser);
                    } else {
                        if (t.equals(Trigger.EXIT_MENU)) {
                            _ccGui.showCCReply(this.lastRealCCReply);
                            triggerIt.remove();
                        } else if (t.equals(Trigger.TRIGGER_LOGOUT)) {
                            doLogout(_ccGui);
                            triggerIt.remove();
                        } else if (t.equals(Trigger.LOGIN_FORM)) {
                            _ccGui.showLoginForm();
                            triggerIt.remove();
                        } else if (t.equals(Trigger.PRESENTING_CC_MENU)) {
                            _ccGui.beforeShowingCCMenu(sentence);
                            triggerIt.remove();
                        } else if (t.equals(Trigger.TRY_AGAIN)) {
                            // Replays the last prophet reply, or asks the server when there is
                            // none. This trigger stays in the list, as does
                            // REFRESH_CONTEXTUAL_FACTS, so both still travel with the sentence.
                            if (lastRealCCReply == null) {
                                getCCReply(_ccGui);
                            } else {
                                _ccGui.showCCReply(this.lastRealCCReply);
                            }
                        }
                        else if (t.equals(Trigger.REFRESH_CONTEXTUAL_FACTS)) {
                            getContextualInfo(_ccGui);
                        }
                    }
                }
            }
            // Runs after the built-in triggers, once per sentence, on the triggers still left.
            boolean customTriggerResult = _ccGui.handleCustomTriggers(sentence);
            if (!customTriggerResult) {
                canSentenceGoToServer = false;
            }
        }
        return canSentenceGoToServer;
    }

    /**
     * Handles the logged user logging out functionality.
     *
     * @param _ccGui
     *            the cc mgui
     */
    private void doLogout(CCGui _ccGui) {
        // Clears the saved user first, so getProphetToken below creates a new user with a fresh
        // token.
        this.logOutUser();
        // Same intent and request code 0 as in doLogin, so cancel matches the repeating alarm.
        Intent locIntent = new Intent(this, LocationSearchReceiver.class);
        PendingIntent locationSearcher = PendingIntent.getBroadcast(this, 0, locIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(locationSearcher);
        prophetApi.setToken(getProphetToken());
        _ccGui.onLogout();
        // doLogin re-arms location searches only if the new user is authenticated.
        doLogin();
    }

    /**
     * Shows the menu provided by the server.
     */
    public void showCCMenu(CCGui _ccgui) {
        showCCMenu(_ccgui, null);
    }

    /**
     * This method can be called at any time to display the CC menu
     *
     * @param _ccgui
     *            the cc mgui
     * @param _additionalChoices
     *            the additional choices arrayList
     */
    private void showCCMenu(CCGui _ccgui, ArrayList<AnswerChoice> _additionalChoices) {
        // This sentence is both the previous sentence and the answer. Its CC_ACTION_TASK trigger
        // goes through handleTriggers and then to the server.
        Sentence sent = Sentence.makeUserSentence("<Strong>OK Cat!</Strong> Can you do something for me?");
        sent.addTrigger(Trigger.CC_ACTION_TASK);
        getCCReply(_ccgui, sent, sent, _additionalChoices);
    }

    /**
     * Shows the settings menu.
     *
     * @param _ccgui
     *            the cc mgui
     */
    public void showSettings(CCGui _ccgui) {
        // The menu is built locally on each call from the current user flags and shown directly,
        // without a server request.
        Sentence menuSentence = Sentence.makePhoneSentence("Ok. Menu. Pick one of the options below..");
        menuSentence.setTypeId(Trigger.SHOW_SETTINGS.getKey());

        menuSentence.addChoice(new AnswerChoice("Talk about something else", new Trigger(Trigger.TALK_SOMETHING_ELSE)));

        AnswerChoice ac = new AnswerChoice("Log-out", Trigger.TRIGGER_LOGOUT);
        ac.setType(AnswerChoice.ChoiceType.SYSTEM_CHOICE);
        menuSentence.addChoice(ac);
        if (getCurrentUser().isAllowCatNoises()) {
            menuSentence.addChoice(AnswerChoice.makeSystemChoice("Don't Meow", new Trigger(Trigger.TRIGGER_STOP_MEOWS)));
        } else {
            menuSentence.addChoice(AnswerChoice.makeSystemChoice("Sometimes Meow", new Trigger(Trigger.TRIGGER_START_MEOWS)));
        }

        if (getCurrentUser().isDeveloper()) {
            menuSentence.addChoice(AnswerChoice.makeSystemChoice("Toggle developer mode", new Trigger(Trigger.TRIGGER_DEVELOPER_MODE)));
        }
        // The local development flag, not the user's developer right, decides whether these
        // choices appear.
        if (isDevelopmentMode()) {
            FakeLocations.addFakeLocationsTo(menuSentence);
            menuSentence.addChoice(new AnswerChoice("Forget this concept- !Dangerous!", new Trigger(Trigger.TRIGGER_KILL_CONCEPT,
                    "true")));

            AnswerChoice cycLChoice = new AnswerChoice("Toggle CycL", new Trigger(Trigger.TOGGLE_CYCL));
            cycLChoice.setType(AnswerChoice.ChoiceType.SYSTEM_CHOICE);
            menuSentence.addChoice(cycLChoice);

            menuSentence.addChoice(new AnswerChoice("Use deployment server 80", new Trigger(Trigger.RECONNECT,
                    "deployment80")));

            menuSentence.addChoice(new AnswerChoice("Use deployment server 8080", new Trigger(Trigger.RECONNECT,
                    "deployment8080")));

            menuSentence
                    .addChoice(new AnswerChoice("Use KPT server", new Trigger(Trigger.RECONNECT, "development_m")));

            menuSentence.addChoice(new AnswerChoice("Use Dana's server", new Trigger(Trigger.RECONNECT, "development_l")));
        }

        // Added last, so it ends the list of choices.
        AnswerChoice ac1 = new AnswerChoice("Exit menu", Trigger.EXIT_MENU);
        ac1.setType(AnswerChoice.ChoiceType.SYSTEM_CHOICE);
        menuSentence.addChoice(ac1);

        Discourse reply = new Discourse();
        reply.add(menuSentence);
        _ccgui.showCCReply(reply);
    }

    /**
     * Gets the next cc's reply.
     *
     * @param _ccgui
     *            the cc gui
     */
    public void getCCReply(CCGui _ccgui) {
        new GetCCReplyTask(this, _ccgui).execute();
    }

    /**
     * Gets the next cc's reply.
     *
     * @param _ccgui
     *            the cc gui
     * @param _answer
     *            the answer
     */
    public void getCCReply(CCGui _ccgui, Sentence _answer) {
        // get the last CC main sentence
        if (this.lastRealCCReply != null) {
            // The previous sentence is the last one of the last prophet reply; without such a
            // reply the id sent is empty.
            Sentence s = this.lastRealCCReply.getLastSentence();
            getCCReply(_ccgui, s, _answer);
        } else {
            getCCReply(_ccgui, null, _answer);
        }
    }

    /**
     * Gets the next cc's reply.
     *
     * @param _ccgui
     *            the cc gui
     * @param _sentence
     *            the sentence
     * @param _answer
     *            the answer
     */
    public void getCCReply(CCGui _ccgui, Sentence _sentence, Sentence _answer) {
        getCCReply(_ccgui, _sentence, _answer, null);
    }

    /**
     * Gets the next cc's reply.
     *
     * @param _ccgui
     *            the cc gui
     * @param _sentence
     *            the sentence
     * @param _answer
     *            the answer
     * @param _additionalChoices
     *            additional choices to be added on the top of the list
     */
    private void getCCReply(CCGui _ccgui, Sentence _sentence, Sentence _answer, ArrayList<AnswerChoice> _additionalChoices) {
        ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        sentences.add(_answer);
        // Runs first: locally handled triggers are removed from _answer before its triggers are
        // read below. Nothing is sent when it returns false.
        if (handleTriggers(_ccgui, sentences)) {
            ArrayList<Trigger> triggers = _answer.getTriggers();
            // Layout is the previous sentence id, the answer text, then a key and a value per
            // trigger. Example: id "s1" with trigger ("k","v") gives {"s1", answer text, "k",
            // "v"}.
            ArrayList<String> parameters = new ArrayList<String>();
            if (_sentence != null) {
                parameters.add(_sentence.getId());
            } else {
                parameters.add("");
            }
            parameters.add(_answer.toString());
            for (Trigger trig : triggers) {
                // Null triggers are skipped, which keeps keys and values paired.
                if (trig != null) {
                    parameters.add(trig.getKey());
                    parameters.add(trig.getValue());
                }
            }
            GetCCReplyTask task = new GetCCReplyTask(this, _ccgui);
            task.setAdditionalChoices(_additionalChoices);
            task.execute(parameters.toArray(new String[parameters.size()]));
        }
    }

    /**
     * Pulls Contextual info from server.
     */
    public void getContextualInfo(CCGui _ccgui) {
        new GetContextualFactsTask(this, _ccgui).execute();
    }

    /**
     * Actually kick off a task to find a location.
     *
     * @param _manualTrigger
     *            trigger progress bar if this is a manual location search
     */
    public void findLocation(boolean _manualTrigger) {
        Intent intent = new Intent(this, LocationSearchReceiver.class);
        if (_manualTrigger) {
            intent.putExtra(LocationSearchReceiver.MANUAL_TRIGGER, true);
        }
        // Request code 321 differs from the alarm's 0, so this does not replace the repeating
        // search. FLAG_CANCEL_CURRENT makes the manual flag match this call rather than an earlier
        // one.
        PendingIntent sender = PendingIntent.getBroadcast(this, LocationSearchReceiver.INTENT_FIND_LOCATION_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            sender.send();
        } catch (PendingIntent.CanceledException e) {
            CCUtils.errorHandling(this, e, "Receiving location is canceled.");
        }
    }

    /**
     * Makes sure to keep track of the last response
     *
     * @param _response
     *            the received discourse
     */
    public void saveReply(Discourse _response) {
        Sentence s = _response.getLastSentence();
        // Only prophet replies are kept, so locally built menus do not replace the reply that
        // EXIT_MENU and TRY_AGAIN show again.
        if (s.isProphetSentence()) {
            this.lastRealCCReply = _response;
        }
    }
}
