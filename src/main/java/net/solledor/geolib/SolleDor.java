/*
 * Serves as the single entry point of the location-tracking library. One process-wide instance,
 * built from the application context, starts and stops the periodic alarm, keeps tokens and the
 * sampling interval in default shared preferences, and launches background tasks that fetch
 * activities, predictions and location names for a time range using the stored tokens. Broadcasts
 * sent under the seven action strings reach the instance's receiver, which relays each one to
 * every registered SolleDorListener. registerReceivers has an effect only after start(), and the
 * static notification settings written by setNotificationGpsOff are what the static getters
 * return.
 */
package net.solledor.geolib;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.gps.GpsTrackerAlarmReceiver;
import net.solledor.geolib.tasks.GetGeoActivitiesTask;
import net.solledor.geolib.tasks.GetGeoPredictionTask;
import net.solledor.geolib.tasks.GetLocNameTask;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GetLocName;
import net.solledor.geolib.utils.Scheduler;

/**
 * This class represent library handler
 */
public class SolleDor {

    /**
     * Log tag used by the broadcast receiver below.
     */
    private static final String TAG = ".SolleDor";
    /**
     * These seven actions are the filters added in registerReceivers, and each maps to one
     * SolleDorListener callback in mMessageReceiver.
     */
    public static final String ACTION_NEW_LOCATION = "net.solledor.geolib.gps.NEW_LOCATION";
    public static final String ACTION_DB_RECORDS_CHANGE = "net.solledor.geolib.gps.DB_RECORDS_CHANGE";
    public static final String ACTION_LAST_SENT_LOCATION = "net.solledor.geolib.gps.ACTION_SENT_LOCATION";
    public static final String ACTION_LAST_WAKEUP = "net.solledor.geolib.gps.ACTION_LAST_WAKEUP";
    public static final String ACTION_LAST_REJECTED_LOCATION = "net.solledor.geolib.gps.ACTION_LAST_REJECTED_LOCATION";
    public static final String ACTION_STAY_POINT = "net.solledor.geolib.gps.STAY_POINT";
    public static final String ACTION_EDIT_STAY_POINT = "net.solledor.geolib.gps.EDIT_STAY_POINT";
    /**
     * Key in the default shared preferences; the stored value is read at every task launch and
     * handed to the task with the user token.
     */
    public static final String PREFS_PROJECT_TOKEN = "net.solledor.geolib.PROJECT_TOKEN";
    public static final String PREFS_TOKEN = "net.solledor.geolib.TOKEN";

    /**
     * Key for the tracking interval in milliseconds, written by setInterval and read by
     * getInterval.
     */
    public static final String PREFS_INTERVAL = "net.solledor.geolib.INTERVAL";
    /**
     * 30 * 1000 ms, so 30 seconds, returned by getInterval when no interval has been stored.
     */
    private static long DEFAULT_INTERVAL = 30 * 1000;

    /**
     * Created on the first getSolleDorInstance call and kept for the life of the process.
     */
    private static SolleDor solleDorInstance = null;

    /**
     * Always an application context, because getSolleDorInstance passes getApplicationContext() to
     * the constructor.
     */
    private Context context;

    /**
     * Set by start(), cleared by stop(), and checked by registerReceivers; it lives only in
     * memory, so a fresh process begins with false.
     */
    boolean isStarted;

    /**
     * Guards against registering the receiver twice and lets unregisterReceivers skip the call
     * when nothing is registered.
     */
    boolean receiversRegistered;

    private DataHandler dh;

    /**
     * Callbacks notified in insertion order by mMessageReceiver.
     */
    private ArrayList<SolleDorListener> listeners = new ArrayList<>();

    /**
     * Static, so the values set through setNotificationGpsOff are shared by all code in the
     * process and read back through the static getters.
     */
    static Class<?> cls;
    static int icon;
    static boolean notificationGpsOff;
    /**
     * Return instance of this class
     *
     * @return instance of this class
     */
    public static SolleDor getSolleDorInstance(Context _context) {
        // Only the first caller's context is used; later calls ignore their argument and return
        // the same instance.
        if (solleDorInstance == null) {
            solleDorInstance = new SolleDor(_context.getApplicationContext());
        }
        return solleDorInstance;
    }

    private SolleDor(Context _context) {
        this.context = _context;
        // The DataHandler backs the offline record queries getOfflinceRecordsNumber and
        // getPartLocation.
        dh = DataHandler.getInstance(context);
    }

    /**
     * Check for missing permission to access to request
     *
     * @return "" -> no missing permissions
     */
    public static String checkForMissingPermissions(Context context){
        int result_fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int result_coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int result_external_storage = ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String permissionDescription ="";
        // A single denial among the three checks is enough to produce the message; when all three
        // are granted the empty string is returned.
        if (result_fine == PackageManager.PERMISSION_DENIED
                || result_coarse == PackageManager.PERMISSION_DENIED
                || result_external_storage == PackageManager.PERMISSION_DENIED ) {
            int label_id = context.getApplicationInfo().labelRes;
            String appName = context.getString(label_id);
            // The message names the app by its label resource, for example an app labelled
            // "Tracker" gets "Tracker requires access to the location services in order to work
            // properly".
            permissionDescription = appName + " requires access to the location services in order to work properly";
        }
        return permissionDescription;
    }

    /**
     * Call in activity for request missing permission
     */
    public static int requestPermissions(Activity activity){

        // Four permissions are requested, one more than checkForMissingPermissions checks, so the
        // storage read permission is asked for but never tested there.
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        // Returned so the calling activity can match this code in its permission result callback.
        int permissionsRequestCode = 2;
        ActivityCompat.requestPermissions(activity, permissions, permissionsRequestCode);
        return permissionsRequestCode;
    }

    public static int getIcon() {
        return icon;
    }

    public static Class<?> getCls() {
        return cls;
    }

    public static boolean getNotificationGpsOff() {
        return notificationGpsOff;
    }

    public void setToken(String _token) {
        setToken(_token,context);
    }

    public void setProjectToken(String _token) {
        setProjectToken(_token,context);
    }

    /**
     * Start service with the given interval
     *
     * @param _msGPS Interval in miliseconds
     */
    public void start(long _msGPS) throws Exception {
        // The interval is stored first, which also clears the stored next-alarm time, so the alarm
        // set by start() is computed from the new interval.
        SolleDor.setInterval(_msGPS, context);
        start();
    }

    /**
     * Start service
     *
     */
    public void start() {
        this.isStarted = true;
        // Scheduling is delegated to Scheduler, which reads its settings from the context's
        // preferences.
        Scheduler.setNextAlarm(context);
    }

    /**
     * Stop service
     */
    public void stop() {
        AlarmManager alarms = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent must match the scheduled one for cancel to work: AlarmManager compares
        // the action, target component and request code, so only an alarm created with request
        // code 1 and this action is cancelled.
        Intent scheduleIntent = new Intent(context.getApplicationContext(),
                GpsTrackerAlarmReceiver.class);
        scheduleIntent.setAction(Scheduler.SOLLEDOR_ALARM_INTENT);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                1, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarms.cancel(alarmIntent);

        // Receivers and listeners stay in place; only the started flag and the alarm are dropped.
        this.isStarted = false;
    }

    /**
     * Writes static fields, so the latest call wins for every caller in the process.
     */
    public void setNotificationGpsOff(boolean notificationGpsOff, @DrawableRes int icon, Class<?> cls){
        SolleDor.notificationGpsOff = notificationGpsOff;
        SolleDor.icon = icon;
        SolleDor.cls = cls;
    }

    public boolean isStart() {
        return this.isStarted;
    }

    /**
     * True when at least one activity resolves the action with the default category, false when
     * none does.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    public void unregisterReceivers(){
        // Works also after stop(), once registerReceivers has registered. One unregisterReceiver
        // call drops every filter added below.
        if (receiversRegistered) {
            context.unregisterReceiver(mMessageReceiver);
            receiversRegistered = false;
        }
    }

    public void registerReceivers(){
        // Does nothing unless start() ran first, nor while registered: the receiver would hear
        // each broadcast once per registration.
        if (isStart() && !receiversRegistered) {
            receiversRegistered = true;
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_NEW_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_DB_RECORDS_CHANGE));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_LAST_SENT_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_LAST_WAKEUP));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_LAST_REJECTED_LOCATION));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_STAY_POINT));
            context.registerReceiver(mMessageReceiver, new IntentFilter(ACTION_EDIT_STAY_POINT));
        }
    }

    public int getOfflinceRecordsNumber() {
        // Counts the records currently held by the local database handler.
        return dh.getDatabaseHandler().getSize();
    }

    public ArrayList<GeoRecord> getPartLocation(int chunk){

        // The chunk value is passed straight through, with false as the second argument.
        ArrayList<GeoRecord> records = dh.getDatabaseHandler().getGeoLocRecords(chunk,false);
        return records;
    }

    public long getLastWakeUp(){
        // Reads the private "SolleDor" preferences, not the default preferences that hold the
        // tokens and interval. Returns 0 if no wake-up was ever stored.
        long lastWakeUp = this.context.getSharedPreferences("SolleDor", Context.MODE_PRIVATE).getLong(ACTION_LAST_WAKEUP,0);
        return lastWakeUp;
    }

    /**
     * commit() writes synchronously, so the token is stored before the next task launch reads it.
     */
    public static void setToken(String _token, Context _context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_TOKEN, _token);
        editor.commit();
    }

    public static void setProjectToken(String _token, Context _context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_PROJECT_TOKEN, _token);
        editor.commit();
    }

    public static String getToken(Context _context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        // Null when no token was ever set, and that null is then passed into each task.
        return pref.getString(PREFS_TOKEN, null);
    }

    public static String getProjectToken(Context _context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        return pref.getString(PREFS_PROJECT_TOKEN, null);
    }

    public static void setInterval(long _interval, Context _context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREFS_INTERVAL, _interval);
        // Reset the stored time of the next scheduled alarm
        editor.putLong(Scheduler.PREFS_NEXT_ALARM_ERW, 0L);
        editor.commit();
    }

    public static long getInterval(Context _context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context.getApplicationContext());
        return pref.getLong(PREFS_INTERVAL, DEFAULT_INTERVAL);
    }

    public void addListener(SolleDorListener listener) {
        // Duplicates are kept and notified twice. A listener stays until removeListener.
        listeners.add(listener);
    }

    public void removeListener(SolleDorListener listener) {
        // ArrayList.remove drops only the first equal entry, so a listener added twice stays
        // registered once.
        listeners.remove(listener);
    }

    /**
     * Builds the bounds on copies, leaving _day untouched: a _day at 15:42 yields 00:00:00.000 to
     * 23:59:59.999 of that same day in the default time zone.
     */
    public void getGeoActivities(GeoActivityReceiver _receiver, Calendar _day) {
        Calendar cal_start = Calendar.getInstance();
        cal_start.setTimeInMillis(_day.getTimeInMillis());
        cal_start.set(Calendar.HOUR_OF_DAY, 0);
        cal_start.set(Calendar.MINUTE, 0);
        cal_start.set(Calendar.SECOND, 0);
        cal_start.set(Calendar.MILLISECOND, 0);
        Calendar cal_end = Calendar.getInstance();
        cal_end.setTimeInMillis(_day.getTimeInMillis());
        cal_end.set(Calendar.HOUR_OF_DAY, 23);
        cal_end.set(Calendar.MINUTE, 59);
        cal_end.set(Calendar.SECOND, 59);
        cal_end.set(Calendar.MILLISECOND, 999);
        getGeoActivities(_receiver, cal_start, cal_end);
    }

    public void getGeoActivities(GeoActivityReceiver _receiver, Calendar _start, Calendar _end) {
        // Tokens are read at call time, so a token changed later does not affect a task already
        // started.
        new GetGeoActivitiesTask(context, _receiver, getToken(this.context), getProjectToken(this.context))
                .execute(_start, _end);
    }

    /**
     * The window runs from midnight 30 days ago through the last millisecond of today, so it
     * covers 31 calendar days including today.
     */
    public void getGeoPrediction(GeoPredictionReceiver _receiver, Integer _LocationId) {
        Date curr_date = new Date();
        Calendar cal_start = Calendar.getInstance();
        cal_start.setTimeInMillis(curr_date.getTime());
        cal_start.add(Calendar.DAY_OF_MONTH, -30);
        cal_start.set(Calendar.HOUR_OF_DAY, 0);
        cal_start.set(Calendar.MINUTE, 0);
        cal_start.set(Calendar.SECOND, 0);
        cal_start.set(Calendar.MILLISECOND, 0);
        Calendar cal_end = Calendar.getInstance();
        cal_end.setTimeInMillis(curr_date.getTime());
        cal_end.set(Calendar.HOUR_OF_DAY, 23);
        cal_end.set(Calendar.MINUTE, 59);
        cal_end.set(Calendar.SECOND, 59);
        cal_end.set(Calendar.MILLISECOND, 999);
        // Passing _LocationId into the int parameter unboxes it, so a null id throws
        // NullPointerException here.
        getGeoPrediction(_receiver, cal_start, cal_end, _LocationId);
    }

    public void getGeoPrediction(GeoPredictionReceiver _receiver, Calendar _start, Calendar _end, int _locationId) {
        new GetGeoPredictionTask(context, _receiver, getToken(this.context), getProjectToken(this.context))
                .execute(_start, _end, _locationId);
    }

    public void getGeoLocName(GeoLocNameReceiver _receiver, int _locationId) {
        new GetLocNameTask(context, _receiver, getToken(this.context), getProjectToken(this.context))
                .execute(new Integer(_locationId));
    }

    /**
     * Runs on the main thread for each matching broadcast; the received context parameter shadows
     * the instance field.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A fresh iterator per broadcast; a listener that adds or removes listeners from
            // inside its callback can make the next iter.next() throw
            // ConcurrentModificationException.
            ListIterator<SolleDorListener> iter = listeners.listIterator();
            // Actions are compared one by one; an action matching none of the seven notifies no
            // listener and only reaches the final log.
            if (intent.getAction().equals(ACTION_NEW_LOCATION)) {
                Log.d(TAG, "Detected ACTION_NEW_LOCATION broadcast");
                while (iter.hasNext()) {
                    SolleDorListener listener = iter.next();
                    // getParcelableExtra returns null when the "location" extra is absent, and
                    // that null is passed on to the listener.
                    listener.onLocalLocationDetected((Location) intent.getParcelableExtra("location"));
                }
            } else if (intent.getAction().equals(ACTION_LAST_SENT_LOCATION)) {
                Log.d(TAG, "Detected ACTION_LAST_SENT_LOCATION broadcast");
                while (iter.hasNext()) {
                    SolleDorListener listener = iter.next();
                    listener.onLastSentLocation((Location) intent.getParcelableExtra("location"));
                }
            } else if (intent.getAction().equals(ACTION_LAST_REJECTED_LOCATION)) {
                Log.d(TAG, "Detected ACTION_LAST_REJECTED_LOCATION broadcast");
                while (iter.hasNext()) {
                    SolleDorListener listener = iter.next();
                    listener.onLastRejectedLocation((Location) intent.getParcelableExtra("location"));
                }
            } else if (intent.getAction().equals(ACTION_DB_RECORDS_CHANGE)) {
                Log.d(TAG, "Detected ACTION_DB_RECORDS_CHANGE broadcast");
                while (iter.hasNext()) {
                    SolleDorListener listener = iter.next();
                    // Listeners receive -1 when the broadcast carries no "records" extra.
                    listener.onDBChangeDetected(intent.getIntExtra("records", -1));
                }
            } else if (intent.getAction().equals(ACTION_LAST_WAKEUP)) {
                Log.d(TAG, "Detected ACTION_LAST_WAKEUP broadcast");
                while (iter.hasNext()) {
                    SolleDorListener listener = iter.next();
                    // Wake-up, stay-point and edit broadcasts carry no data to listeners;
                    // getLastWakeUp reads the stored wake-up time separately.
                    listener.onWakeUp();
                }
            } else  if (intent.getAction().equals(ACTION_STAY_POINT)) {
                Log.d(TAG, "Detected ACTION_STAY_POINT");
                while (iter.hasNext()) {
                    SolleDorListener listener = iter.next();
                    listener.onNewStayPoint();
                }
            } else  if (intent.getAction().equals(ACTION_EDIT_STAY_POINT)) {
                Log.d(TAG, "Detected ACTION_EDIT_STAY_POINT");
                while (iter.hasNext()) {
                    SolleDorListener listener = iter.next();
                    listener.onEditStaypPoint();
                }
            }

            // Logged after every broadcast, whether or not its action matched.
            Log.d("----------receiver", "Got message: ");
        }
    };

    /**
     * Callback handed to GetGeoPredictionTask, which delivers the results through
     * receiveGeoPrediction.
     */
    public interface GeoPredictionReceiver {
        public void receiveGeoPrediction(List<GeoPrediction> _geoActivities);
    }

    /**
     * Callback handed to GetGeoActivitiesTask by both getGeoActivities overloads.
     */
    public interface GeoActivityReceiver {
        public void receiveGeoActivities(List<GeoActivity> _geoActivities);
    }

    /**
     * Callback handed to GetLocNameTask by getGeoLocName.
     */
    public interface GeoLocNameReceiver {
        public void receiveGeoLocName(GetLocName _locname);
    }
}
