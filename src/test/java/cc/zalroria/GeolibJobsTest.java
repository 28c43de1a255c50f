/*
 * Drives the location library's tracking, offline buffering, queries and helper calls through a
 * Phone, and checks what reaches its server and what comes back to callers. Each test opens a
 * fresh Phone, which nulls the library's static singletons and points it at a local server, then
 * fetches the library instance bound to that app; close stops both servers. Most tests first call
 * tickAt so that a recorded fix exists before the query under test. Results of asynchronous
 * queries reach the received list only after phone.settle() runs their callbacks on the main
 * looper.
 */
package cc.zalroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import cc.zalroria.activities.Main;
import cc.zalroria.start.Phone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.data.db.DatabaseHandler;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoPrediction;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.types.GetLocName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The location library's jobs, started by Main against the location server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeolibJobsTest {

    Phone phone;
    SolleDor solledor;
    /**
     * Collects the results of the asynchronous get* queries; JUnit 4 builds a new test instance
     * for each test method, so the list starts empty in every test.
     */
    final List<Object> received = new ArrayList<Object>();

    @Before
    public void open() throws Exception {
        phone = new Phone().open();
        // Fetched after Phone's constructor cleared the library's static instance field, so this
        // instance is bound to this test's application.
        solledor = SolleDor.getSolleDorInstance(phone.app);
    }

    @After
    public void close() {
        phone.stop();
    }

    /** The device is at the place when the next tracking alarm fires. */
    void tickAt(double _latitude, double _longitude) throws Exception {
        phone.at(_latitude, _longitude);
        // Advances the main looper by exactly one tracking interval, so a tracking alarm armed one
        // interval ahead falls due and fires; settle then hands the new position to the GPS and
        // waits for the upload work to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SolleDor.getInterval(phone.app)));
        phone.settle();
    }

    /**
     * Takes the first ELAPSED_REALTIME_WAKEUP alarm as the tracking alarm, and returns null when
     * none is scheduled, which is how the effect of stop() is observed.
     */
    ShadowAlarmManager.ScheduledAlarm trackingAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) {
                return a;
            }
        }
        return null;
    }

    int buffered() {
        return solledor.getOfflinceRecordsNumber();
    }

    @Test
    public void tickRecordsAndUploadsAFixAndStopCancels() throws Exception {
        // Even with the project token cleared, the fix must still arrive at the server under
        // SOLLEDOR_TOKEN and must leave the offline buffer empty.
        SolleDor.setProjectToken(null, phone.app);
        // This is the trigger time armed at startup. After one tick the alarm must be armed again
        // for a later time, so it repeats instead of firing only once.
        long armed = trackingAlarm().triggerAtTime;
        tickAt(46.0473, 14.5092);
        assertTrue(trackingAlarm().triggerAtTime > armed);
        assertTrue(solledor.getLastWakeUp() > 0);
        List<com.google.gson.JsonObject> sent = phone.solledor.records.get("SOLLEDOR_TOKEN");
        assertEquals(46.0473, sent.get(0).get("latitude").getAsDouble(), 1e-9);
        assertEquals(0, buffered());
        // stop must cancel the tracking alarm, which leaves trackingAlarm with nothing to find.
        solledor.stop();
        assertNull(trackingAlarm());
    }

    @Test
    public void mainHearsTheLibrary() throws Exception {
        tickAt(46.0473, 14.5092);
        // Main's library callbacks are observed through the CCNEXT log tag; each callback name
        // found there shows that Main receives it.
        String heard = ShadowLog.getLogsForTag("CCNEXT").toString();
        assertTrue(heard.contains("onWakeUp"));
        assertTrue(heard.contains("onLocalLocationDetected"));
        assertTrue(heard.contains("onLastSentLocation"));
        // After a restart only the new Main may hear the library: with the logs cleared, one tick
        // must log onWakeUp exactly once, not once per Main created.
        phone.restart();
        ShadowLog.clear();
        tickAt(46.0500, 14.4700);
        assertEquals(1, ShadowLog.getLogsForTag("CCNEXT").stream().filter(l -> l.msg.equals("onWakeUp")).count());
    }

    @Test
    public void recordsWaitOfflineAndGoInChunks() throws Exception {
        // Without a user token the first tick cannot upload, so its record stays in the buffer,
        // giving 1.
        SolleDor.setToken(null, phone.app);
        tickAt(46.0, 14.0);
        assertEquals(1, buffered());
        solledor.setToken("SOLLEDOR_TOKEN");
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the second fix stays buffered even though a token is now set,
        // giving 2. The saved NetworkInfo is put back before the last tick.
        shadowOf(cm).setActiveNetworkInfo(null);
        tickAt(46.1, 14.1);
        assertEquals(2, buffered());
        DatabaseHandler db = new DatabaseHandler(phone.app);
        // Writes 23 more records straight into the library's database, so 25 are buffered before
        // the next tick adds a 26th.
        for (int i = 0; i < 23; i++) {
            Location l = new Location("gps");
            l.setTime(1000 + i);
            db.addGeoRecord(new GeoRecord(l));
        }
        shadowOf(cm).setActiveNetworkInfo(network);
        tickAt(46.2, 14.2);
        // Once the network is back, the tick uploads all 26 records in two pushes, 20 and then 6,
        // as the server's pushes list shows, and the buffer ends empty.
        assertEquals("[20, 6]", phone.solledor.pushes.toString());
        assertEquals(0, buffered());
    }

    @Test
    public void activitiesOfADay() throws Exception {
        tickAt(46.0473, 14.5092);
        tickAt(46.0500, 14.4700);
        // Two ticks at two places give two activities for today: the first is a staypoint at
        // location id 1, and the second is named ID:2.
        solledor.getGeoActivities(acts -> received.addAll(acts), Calendar.getInstance());
        phone.settle();
        assertEquals(2, received.size());
        GeoActivity first = (GeoActivity) received.get(0);
        assertEquals(GeoActivity.Type.STAYPOINT, first.getType());
        assertEquals(1, first.getLocationId());
        assertEquals("ID:2", ((GeoActivity) received.get(1)).getName());
    }

    @Test
    public void predictionFromAPlace() throws Exception {
        tickAt(46.0473, 14.5092);
        tickAt(46.0500, 14.4700);
        // Asks for predictions from location 1. The only recorded move went from place 1 to place
        // 2, so the single prediction is a jump to 2 with probability 1.0.
        solledor.getGeoPrediction(predictions -> received.addAll(predictions), 1);
        phone.settle();
        GeoPrediction p = (GeoPrediction) received.get(0);
        assertEquals(2, p.getJumpTo());
        assertEquals(1.0, p.getProbability(), 1e-9);
    }

    @Test
    public void nameOfAPlace() throws Exception {
        tickAt(46.0473, 14.5092);
        // Place 1's name comes back as its coordinates rounded to three decimals (46.0473 becomes
        // 46.047), with an empty personalised name.
        solledor.getGeoLocName(name -> received.add(name), 1);
        phone.settle();
        GetLocName name = (GetLocName) received.get(0);
        assertEquals("Place 46.047, 14.509", name.getFs_name());
        assertEquals("", name.getPersonalied_location());
        assertEquals(1, name.getId());
    }

    @Test
    public void gpsOffNotification() throws Exception {
        // The finally block turns this setting off again even when an assertion fails.
        solledor.setNotificationGpsOff(true, R.drawable.notification_icon, Main.class);
        try {
            LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
            // Switching the GPS provider off and then settling lets the library notice it and post
            // its notification.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            phone.settle();
            Notification n = phone.notification();
            assertEquals("Please, turn on GPS", n.extras.getString(Notification.EXTRA_TITLE));
        } finally {
            solledor.setNotificationGpsOff(false, 0, null);
        }
    }

    @Test
    public void developerServersOnlyForDevelopers() throws Exception {
        try {
            // A regular token must be refused with the message checked below. fail() throws an
            // AssertionError, which the Exception handler does not catch, so a call that succeeds
            // fails the test.
            SolleDorAPI.getAPI(phone.app, "SOLLEDOR_TOKEN", "p").getAvailabelServers(phone.app);
            fail();
        } catch (Exception e) {
            assertEquals("Only for developers", e.getMessage());
        }
        // A developer token lists four servers, and a developer server once set is reported by the
        // API fetched afterwards for dev_b as well.
        SolleDorAPI api = SolleDorAPI.getAPI(phone.app, "dev_a", "p");
        assertEquals(4, api.getAvailabelServers(phone.app).size());
        api.setDeveloperServer(phone.app, "127.0.0.1:1");
        assertEquals("127.0.0.1:1", api.getBaseServer());
        assertEquals("127.0.0.1:1", SolleDorAPI.getAPI(phone.app, "dev_b", "p").getBaseServer());
    }

    @Test
    public void permissionHelpers() throws Exception {
        // Phone grants only the location permissions, yet this message is expected. After
        // write-storage is also granted, the check returns an empty string.
        assertEquals("CC requires access to the location services in order to work properly",
                SolleDor.checkForMissingPermissions(phone.app));
        // Returns 2 and asks for four permissions in a single request.
        assertEquals(2, SolleDor.requestPermissions(phone.main));
        assertEquals(4, shadowOf(phone.main).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("", SolleDor.checkForMissingPermissions(phone.app));
    }
}
