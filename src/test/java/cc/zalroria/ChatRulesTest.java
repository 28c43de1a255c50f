package cc.zalroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import cc.zalroria.android.CCApplication;
import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.foursquare.types.FSQVenue;
import cc.zalroria.gui.Counter;
import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.prophet.types.AssertionLog;
import cc.zalroria.prophet.types.ProphetResponse;
import cc.zalroria.prophet.types.json.DiscourseJsonAdapter;
import cc.zalroria.start.Phone;
import cc.zalroria.types.Discourse;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.Trigger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the chat jobs rest on: error sentences, Try Again, trigger handling. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    Phone phone;
    HttpServer broken;
    String body;
    int status;

    @Before
    public void open() throws Exception {
        phone = new Phone().open();
        broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        broken.start();
    }

    @After
    public void close() {
        phone.stop();
        broken.stop(0);
    }

    String replyTo(int _status, String _body) throws Exception {
        status = _status;
        body = _body;
        if (phone.last().getTypeByIntent() == Sentence.SentenceTypeByIntent.ERROR) {
            phone.tapChoice(1);
        }
        phone.type("hello");
        assertEquals(Sentence.SentenceTypeByIntent.ERROR, phone.last().getTypeByIntent());
        assertEquals("Try Again!", phone.choices().get(0));
        return phone.last().toString();
    }

    @Test
    public void serverFailuresBecomeTryAgainSentences() throws Exception {
        phone.pointAt(broken.getAddress().getPort());
        assertEquals("Status: 500 Database down",
                replyTo(500, "<html><body><h1>HTTP Status 500 - Database down</h1></body></html>"));
        assertTrue(replyTo(200, "not json {").startsWith("I can't communicate properly with the server."));
        assertTrue(replyTo(200, "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"><html></html>")
                .startsWith("It seems that you are on some public internet"));
        assertTrue(replyTo(200, "{\"meta\":{\"statusCode\":503,\"errorType\":\"Busy\",\"error\":\"later\"}}")
                .startsWith("Status: 503 \nThere was an error on the server. Type: Busy"));
        phone.app.prophetApi = new ProphetAPI("http://127.0.0.1", phone.prophet.getPort(), null);
        assertEquals("No version info!", replyTo(0, ""));
    }

    @Test
    public void loginSocketErrorWithoutMessageOffersARetry() throws Exception {
        phone.tapCat();
        phone.tapChoice(phone.choices().indexOf("Log in") + 1);
        phone.loginScreen();
        phone.app.prophetApi = new ProphetAPI("http://127.0.0.1", phone.prophet.getPort(), "1") {
            @Override
            public ProphetResponse logInRegister(String _app, String _method, String _email, String _password,
                    String _name) throws SocketException {
                throw new SocketException();
            }
        };
        phone.logIn("tom@cats.example", "secret", null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("My server suddenly closed the connection."));
    }

    @Test
    public void savedSilentModeIsReadAtStart() {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean(CCApplication.SHAREDREF_SILENT_MODE, false).commit();
        phone.app.onCreate();
        assertFalse(phone.app.isSilentMode());
    }

    String counterShows() {
        StringBuilder digits = new StringBuilder();
        for (int id : new int[] { R.id.textViewPoints1, R.id.textViewPoints2, R.id.textViewPoints3,
                R.id.textViewPoints4, R.id.textViewPoints5 }) {
            AnimationDrawable flip = (AnimationDrawable) phone.main.findViewById(id).getBackground();
            String name = phone.main.getResources().getResourceEntryName(shadowOf(flip.getCurrent()).getCreatedFromResId());
            digits.append(name.charAt(name.length() - 1));
        }
        return digits.toString();
    }

    @Test
    public void counterShowsTheScoreAndRollsOnFromIt() throws Exception {
        Counter counter = new Counter(phone.main.getResources(), phone.main);
        counter.setPoints(123);
        counter.setPoints(5);
        assertEquals("00005", counterShows());
        counter.setPoints(99998);
        counter.new RotateNumbersTask(3).execute();
        phone.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00001", counterShows());
    }

    @Test
    public void dataTypesKeepTheirValuesOrderAndEquality() throws Exception {
        Gson gson = new GsonBuilder().registerTypeAdapter(Discourse.class, new DiscourseJsonAdapter()).create();
        Discourse d = new Discourse();
        d.getDiscourseObjects().add(new Sentence("hello"));
        Discourse back = gson.fromJson(gson.toJson(d, Discourse.class), Discourse.class);
        assertEquals("hello", back.getFirstSentence().toString());

        Sentence plain = new Sentence("my phone number");
        plain.setPrivateForCurrentUser(true);
        assertTrue(plain.isPrivateForCurrentUser());

        assertEquals(1, new HashSet<Trigger>(Arrays.asList(new Trigger("a", "x"), new Trigger("a", "y"))).size());
        assertEquals(1, new HashSet<AnswerChoice>(Arrays.asList(new AnswerChoice("tea"), new AnswerChoice("tea"))).size());

        AssertionLog log = new AssertionLog(AssertionLog.Operation.ASSERT, "x", new Date(1234567890123L));
        Parcel p = Parcel.obtain();
        log.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(1234567890123L, AssertionLog.CREATOR.createFromParcel(p).getDate().getTime());

        FSQVenue near = new FSQVenue();
        near.setCurrentDistance(10.2f);
        FSQVenue far = new FSQVenue();
        far.setCurrentDistance(10.7f);
        assertTrue(near.compareTo(far) < 0);
    }

    @Test
    public void tryAgainAsksAnewWhenNoReplyCameYet() throws Exception {
        phone.pointAt(broken.getAddress().getPort());
        status = 404;
        body = "";
        phone.restart();
        phone.controller.pause().stop().destroy();
        phone.app.deleteFile("SENTENCE_HISTORY");
        phone.open();
        assertEquals(Sentence.SentenceTypeByIntent.ERROR, phone.last().getTypeByIntent());
        phone.pointAt(phone.prophet.getPort());
        phone.tapChoice(1);
        assertTrue(phone.last().toString().startsWith("Meow! Nice to meet you."));
    }

    @Test
    public void locallyHandledTriggersAreRemovedAndMayStopSending() throws Exception {
        Sentence s = Sentence.makeUserSentence("x");
        s.addTrigger(Trigger.LOGIN_FORM);
        s.addTrigger(new Trigger("talkAboutConcept", "cats"));
        s.addTrigger(Trigger.REFRESH_CONTEXTUAL_FACTS);
        assertFalse(phone.app.handleTriggers(phone.main, new ArrayList<Sentence>(Arrays.asList(s))));
        assertEquals("[talkAboutConcept,cats, REFRESH_CONTEXTUAL_FACTS,true]", s.getTriggers().toString());
        assertTrue(phone.loginScreen());

        Sentence plain = Sentence.makeUserSentence("y");
        plain.addTrigger(new Trigger("talkAboutConcept", "cats"));
        assertTrue(phone.app.handleTriggers(phone.main, new ArrayList<Sentence>(Arrays.asList(plain))));
    }
}
