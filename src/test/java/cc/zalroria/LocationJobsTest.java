/*
 * Checks the app's own location features, the notifications they post and push-token reporting, by
 * driving the chat screen through a Phone. Tests place the device with phone.at, act on the
 * screen, and then read the bubbles, the venue line, the latest notification and the calls
 * recorded by phone.prophet. Logging in goes through the cat menu and the login screen and turns
 * on a repeating five-minute search alarm; log-out removes it.
 */
package cc.zalroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import cc.zalroria.start.Phone;
import cc.zalroria.types.Sentence;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Location, notification and push jobs. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    Phone phone;

    @Before
    public void open() throws Exception {
        phone = new Phone().open();
    }

    @After
    public void close() {
        phone.stop();
    }

    /**
     * Assumes EXTRA_TEXT is set; a notification without it makes toString throw a
     * NullPointerException.
     */
    String text(Notification _n) {
        return _n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    void logIn() throws Exception {
        phone.tapCat();
        // choices() counts from 0 while tapChoice counts from 1, hence the +1. A missing entry
        // gives index -1, so choice 0 is tapped, and choiceViews().get(-1) throws.
        phone.tapChoice(phone.choices().indexOf("Log in") + 1);
        phone.loginScreen();
        // Passing a name makes logIn register rather than log in.
        phone.logIn("tom@cats.example", "secret", "Tom");
    }

    ShadowAlarmManager.ScheduledAlarm searchAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            // The search alarm is recognised by its 300000 ms repeat interval, that is five
            // minutes; every other alarm is skipped.
            if (a.getIntervalMs() == 300000L) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void whereAreWeFindsThePlaceAndNotifies() throws Exception {
        phone.at(46.0473, 14.5092);
        // Tapping the flag asks the cat where we are. The third bubble is that request, and the
        // venue line and a notification show the coordinates that were found.
        phone.tap(R.id.imageViewFlagman);
        assertEquals("Kitty, can you please find out where we are?", phone.bubbles().get(2).toString());
        assertEquals("Near 46.0473, 14.5092", phone.text(R.id.textViewVenueName));
        assertEquals("I found where we are: 46.0473, 14.5092", text(phone.notification()));

        phone.tapCat();
        phone.tapChoice(phone.choices().indexOf("Where are we?") + 1);
        assertTrue(phone.bubbles().toString().contains("Kitty, can you please find out where we are?, Ok. I'm trying"));

        // In the background, a new search posts a summary of the places seen instead of the
        // found-place message.
        phone.home();
        phone.at(46.06, 14.51);
        phone.app.findLocation(false);
        phone.settle();
        assertTrue(text(phone.notification()).startsWith("You showed me 1 place(s)"));
    }

    @Test
    public void venueLineReplaysOrAsksForTheHistory() throws Exception {
        phone.at(46.0473, 14.5092);
        phone.settle();
        // The first tap on the venue line answers from history at once. The second tap asks "Where
        // have we been recently?" and the reply lists the recorded place.
        phone.tap(R.id.linearLayoutVenueName);
        assertTrue(phone.last().toString().startsWith("You showed me 1 place(s)"));
        phone.tap(R.id.linearLayoutVenueName);
        assertEquals("Where have we been recently?", phone.bubbles().get(phone.bubbles().size() - 2).toString());
        assertEquals("Recently we have been at: 46.0473, 14.5092.", phone.last().toString());
    }

    @Test
    public void authenticatedUsersReportEveryFiveMinutesUntilLogOut() throws Exception {
        logIn();
        assertNotNull(searchAlarm());
        phone.at(46.0473, 14.5092);
        // Counts the updateLocations calls before five minutes pass, so the report from the alarm
        // shows as an increase.
        int reports = Collections.frequency(phone.prophet.calls, "updateLocations");
        phone.waitMinutes(5);
        assertTrue(Collections.frequency(phone.prophet.calls, "updateLocations") > reports);
        // With fine location denied, pausing and resuming Main makes it ask for the permission
        // again with request code 12.
        shadowOf(phone.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        phone.controller.pause().resume();
        assertEquals(12, shadowOf(phone.main).getLastRequestedPermission().requestCode);
        shadowOf(phone.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        phone.tapCat();
        phone.tapChoice(phone.choices().indexOf("Settings") + 1);
        phone.tapChoice(phone.choices().indexOf("Log-out") + 1);
        // Logging out through Settings must remove the five-minute alarm.
        assertEquals(null, searchAlarm());
    }

    @Test
    public void notificationOpensTheChatOnItsSentence() throws Exception {
        Intent broadcast = new Intent("updateGCM");
        // The sentence and title travel in the broadcast. Tapping the notification, even from the
        // home screen, must open the chat with that sentence as the last bubble.
        broadcast.putExtra("intent_sentence", (android.os.Parcelable) Sentence.makePhoneSentence("Dinner is ready"));
        broadcast.putExtra("NotificationTitle", "Kitchen");
        phone.app.sendBroadcast(broadcast);
        phone.settle();
        Notification n = phone.notification();
        assertEquals("Kitchen", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner is ready", text(n));
        phone.home();
        phone.tapNotification();
        assertEquals("Dinner is ready", phone.last().toString());
    }

    @Test
    public void pushTokenIsReportedAndForcedAgainOnLogin() throws Exception {
        String token = phone.app.GCMToken;
        assertNotNull(token);
        // At startup the token is sent for the current user and saved under GCM_ID. Logging in
        // sends it exactly once more, as a single updateGCM call, keyed by the new user's token.
        assertEquals(token, phone.prophet.pushTokens.get(phone.app.getCurrentUser().getToken()));
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(phone.app).getString("GCM_ID", null));
        logIn();
        assertEquals(1, Collections.frequency(phone.prophet.calls, "updateGCM"));
        assertEquals(token, phone.prophet.pushTokens.get(phone.app.getCurrentUser().getToken()));
    }
}
