package cc.zalroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.zalroria.android.api.ProphetAPI;
import cc.zalroria.start.Phone;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.Trigger;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
