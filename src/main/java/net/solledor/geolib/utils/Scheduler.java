/*
 * Arms a wake-up alarm that broadcasts to GpsTrackerAlarmReceiver one tracking interval from now,
 * measured on the elapsed-realtime clock. On Samsung devices running API 21 or 22, the alarm
 * instead advances in short hops while the real next tick is kept in default shared preferences.
 * The return value then tells whether that real tick was reached. A separate helper queues a
 * periodic job and a deadline job for GPSJobService through JobScheduler.
 */
package net.solledor.geolib.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.gps.GPSJobService;
import net.solledor.geolib.gps.GpsTrackerAlarmReceiver;

public class Scheduler {

    public static final String SOLLEDOR_ALARM_INTENT          = "net.solledor.geolib.gps.GpsTrackerAlarmReceiver";
    private static final String TAG                          = "Scheduler";
    /**
     * Stores an elapsedRealtime value, which only has meaning until a reboot resets that clock.
     */
    public static final String PREFS_NEXT_ALARM_ERW   = "time_of_the_next_alarm_in_elapsed_realtime";

    /*
     * setNextAlarm()
     *   in elapsed realtime ms
     *   as an interval from schedule time
     *
     * returns whether an active gps tracking alarm was set in the near past
     */

    public static boolean setNextAlarm(Context _context) {
        Log.d(TAG, "setNextAlarm called.");

        boolean resultOfPrevious = false;

        /*
         * prepare componenets to set the alarm
         */
        Intent scheduleIntent = new Intent(_context.getApplicationContext(), GpsTrackerAlarmReceiver.class);

        scheduleIntent.setAction(SOLLEDOR_ALARM_INTENT);

        /*
         * Use interval data to calculate the next alarm time
         */
        long interval = SolleDor.getInterval(_context);
        // Elapsed realtime matches the ELAPSED_REALTIME_WAKEUP alarms below and is not affected by
        // wall-clock changes.
        long currElapsedTime = SystemClock.elapsedRealtime();
        long nextElapsedAlarmTime = currElapsedTime + interval;
        // Returns 0 when no tick has been stored, which makes diff negative and forces a fresh
        // tick.
        long previousElapsedAlarmTime = getPreviousTick(_context);

        /*
         * Special handling for Samsung devices on Lollipop (API 21-22):
         * the alarm is set at most 15 seconds ahead, while the real next tick
         * is kept in the preferences.
         */

        if (Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // diff is the time left until the stored tick. Under 3 s counts as reached, so a new
            // tick one interval ahead is stored and the call reports true.
            long diff = previousElapsedAlarmTime - currElapsedTime;
            if (diff < 3000) {
                resultOfPrevious = true;
                setNextTick(_context, nextElapsedAlarmTime);
                diff = nextElapsedAlarmTime - currElapsedTime;
            }
            // Example with a 60 s interval: after a reset diff is 60000, so the alarm fires in 15
            // s. Later calls see about 45000 and then 30000 and hop again. At about 15000 the else
            // branch places the alarm on the stored tick.
            if (diff > 15000) {
                nextElapsedAlarmTime = currElapsedTime + 15000;
                // Beyond 30 minutes there are no hops: the alarm is set a full interval ahead and
                // that time becomes the new tick. This also covers a stored value far ahead of the
                // current clock.
                if (diff > 1800000) {
                    nextElapsedAlarmTime = currElapsedTime + interval;
                    setNextTick(_context, nextElapsedAlarmTime);
                    resultOfPrevious = true;
                }
            } else {
                // Here now + diff equals the stored tick. At 3 s or less, the alarm stays a full
                // interval ahead.
                if (diff > 3000) {
                    nextElapsedAlarmTime = currElapsedTime + diff;
                }
            }
            Log.d(TAG, "Setting up the next alarm (< Lolipop Samsung >M): " + Long.toString(nextElapsedAlarmTime));

        } else {
            // Other devices set the real tick directly, so every call on them reports true.
            resultOfPrevious = true;
        }

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so each call replaces the pending alarm instead of adding another.
        int alarmID = 1;
        PendingIntent alarmIntent =
                PendingIntent.getBroadcast(_context.getApplicationContext(), alarmID, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        /*
         * Set the alarm (newer to older)
         */
        AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        // setExactAndAllowWhileIdle can fire during Doze. setExact is used on API 19 to 22, where
        // plain set may be batched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Setting up the next alarm (setExactAndAllowWhileIdle - API 23): " + Long.toString(nextElapsedAlarmTime));
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextElapsedAlarmTime, alarmIntent);

            //below api 23 devices
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "Setting up the next alarm (setExact - API 19): " + Long.toString(nextElapsedAlarmTime));
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextElapsedAlarmTime, alarmIntent);
        } else {
            Log.d(TAG, "Setting up the next alarm (old way): " + Long.toString(nextElapsedAlarmTime));
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextElapsedAlarmTime, alarmIntent);


        }

        /*
         * returns whether an active gps tracking alarm was set in the near past
         */
        return resultOfPrevious;
    }

    private static void setNextTick(Context _context, long nextElapsedAlarmTime) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREFS_NEXT_ALARM_ERW, nextElapsedAlarmTime);
        // commit writes synchronously, so the tick is saved before the alarm is set.
        editor.commit();
    }

    private static long getPreviousTick(Context _context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
        return settings.getLong(PREFS_NEXT_ALARM_ERW, 0);
    }



    /**
     * Scheduling under an ID that is already in use replaces that job, so repeated calls keep one
     * job of each kind.
     */
    @TargetApi(21)
    private static void startScheduledJobs(Context _context, long _interval) {
        JobScheduler mJobScheduler = (JobScheduler)_context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(
                2,
                new ComponentName(_context.getApplicationContext().getPackageName(), GPSJobService.class.getName()));

        /*
         * Set periodic update
         */
        builder.setPeriodic( _interval);

        // schedule returns RESULT_FAILURE, which is 0, when the job is refused.
        if (mJobScheduler.schedule(builder.build()) <= 0) {
            Log.d(TAG, "Setting up the next job failed (JobScheduler - API 21)");
        } else {
            Log.d(TAG, "Setting up the next job OK (JobScheduler - API 21)");
        }




        // The second job runs once, between 10 seconds and _interval from now, and carries source
        // DEADLINE in its extras, which sets it apart from the periodic job.
        builder = new JobInfo.Builder(
                4,
                new ComponentName(_context.getApplicationContext().getPackageName(), GPSJobService.class.getName()));

        /*
         * Run the job no earlier than 10 seconds and no later than <_interval>
         */
        builder.setOverrideDeadline(_interval);
        builder.setMinimumLatency(10000);

        /*
         * Set job extra: determine its source is DEADLINE
         */
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("source", "DEADLINE");
        builder.setExtras(bundle);

        if (mJobScheduler.schedule(builder.build()) <= 0) {
            Log.d(TAG, "Setting up the next deadlined job failed (JobScheduler - API 21)");
        } else {
            Log.d(TAG, "Setting up the next deadlined job OK (JobScheduler - API 21)");
        }

    }


}
