package cc.zalroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import cc.zalroria.android.CCApplication;
import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.prophet.types.AnswerChoice.ChoiceType;
import cc.zalroria.start.Phone;
import cc.zalroria.types.Sentence;

import cc.zalroria.utils.CCUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat jobs, each through Main, CCApplication and the tasks against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    Phone phone;

    @Before
    public void open() throws Exception {
        phone = new Phone().open();
    }

    @After
    public void close() {
        phone.stop();
    }

    String lastText() {
        return phone.last().toString();
    }

    void tapChoice(String _name) throws Exception {
        phone.tapChoice(phone.choices().indexOf(_name) + 1);
    }

    @Test
    public void startGreetsANewUserWithChoices() {
        List<Sentence> bubbles = phone.bubbles();
        assertEquals("Meaooww..!? I am alive!:)", bubbles.get(0).toString());
        assertTrue(lastText().startsWith("Meow! Nice to meet you."));
        assertTrue(phone.choices().contains("Tell me about cats"));
        assertNotNull(phone.app.getCurrentUser().getToken());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(phone.app).getString("InstallationID", null));
    }

    @Test
    public void typedAnswerIsSentAndPointsShown() throws Exception {
        phone.type("   ");
        assertEquals(2, phone.bubbles().size());
        phone.type("I like warm milk");
        List<Sentence> bubbles = phone.bubbles();
        assertEquals("I like warm milk", bubbles.get(2).toString());
        assertEquals("You said \"I like warm milk\".", bubbles.get(3).toString());
        assertEquals(4, phone.last().getTotalPoints());
        assertEquals("+4", ShadowToast.getTextOfLatestToast());
        phone.answerBox.setText("and cream");
        phone.answerBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.settle();
        assertEquals(6, phone.last().getTotalPoints());
    }

    @Test
    public void tappedChoiceSendsItsTrigger() throws Exception {
        tapChoice("Tell me about coffee");
        List<Sentence> bubbles = phone.bubbles();
        assertEquals("Tell me about coffee", bubbles.get(2).toString());
        assertEquals("Let's talk about coffee.", bubbles.get(3).toString());
    }

    @Test
    public void autocompleteOffersAndClearsSuggestions() throws Exception {
        phone.type("music");
        phone.typeOnly("co");
        assertFalse(phone.choices().contains("cooking"));
        phone.typeOnly("coo");
        View cooking = phone.choiceViews().get(phone.choices().indexOf("cooking"));
        assertEquals(ChoiceType.AUTO_CHOICE, ((AnswerChoice) cooking.getTag()).getType());
        phone.typeOnly("");
        assertFalse(phone.choices().contains("cooking"));
    }

    @Test
    public void voiceAnswerFillsTheBoxAndOffersTheRest() throws Exception {
        phone.say("I like fish", "I like fries");
        assertEquals("I like fish", phone.answerBox.getText().toString());
        View fries = phone.choiceViews().get(phone.choices().indexOf("I like fries"));
        assertEquals(ChoiceType.MIC_CHOICE, ((AnswerChoice) fries.getTag()).getType());
    }

    @Test
    public void okCatOpensTheServerMenuAndReturns() throws Exception {
        String before = lastText();
        phone.tapCat();
        assertEquals("OKCat", phone.last().getTypeId());
        assertTrue(phone.bubbles().get(2).toString().contains("OK Cat!"));
        assertTrue(phone.choices().contains("Leader board"));
        assertFalse(phone.answerBox.isEnabled());
        phone.tapCat();
        assertEquals(before, lastText());
        assertTrue(phone.answerBox.isEnabled());
        phone.tapCat();
        phone.back();
        assertEquals(before, lastText());
    }

    @Test
    public void settingsMenuIsBuiltLocallyAndExits() throws Exception {
        phone.tapCat();
        String reply = lastText();
        int calls = phone.prophet.calls.size();
        tapChoice("Settings");
        assertEquals("Ok. Menu. Pick one of the options below..", lastText());
        assertTrue(phone.choices().containsAll(java.util.Arrays.asList("Log-out", "Sometimes Meow", "Exit menu")));
        assertFalse(phone.choices().contains("Toggle CycL"));
        tapChoice("Exit menu");
        assertEquals(reply, lastText());
        assertEquals(calls, phone.prophet.calls.size());
    }

    @Test
    public void logOutMakesANewAnonymousUserAndRestarts() throws Exception {
        String token = phone.app.getCurrentUser().getToken();
        phone.type("hello cat");
        phone.tapCat();
        tapChoice("Settings");
        tapChoice("Log-out");
        assertNotEquals(token, phone.app.getCurrentUser().getToken());
        assertFalse(phone.app.getCurrentUser().isAuthenticated());
        assertEquals("Meaooww..!? I am alive!:)", phone.bubbles().get(0).toString());
        assertTrue(lastText().startsWith("Meow! Nice to meet you."));
    }

    @Test
    public void loginFormRegistersAndLogsIn() throws Exception {
        phone.tapCat();
        tapChoice("Log in");
        assertTrue(phone.loginScreen());
        phone.logIn("tom@cats.example", "secret", "Tomáš");
        assertTrue(phone.app.getCurrentUser().isAuthenticated());
        assertEquals("Tomáš", phone.app.getCurrentUser().getName());
        assertTrue(lastText().startsWith("Welcome, Tomáš!"));
        assertFalse(String.valueOf(phone.prophet.queries).contains("secret"));

        phone.tapCat();
        tapChoice("Log in");
        phone.loginScreen();
        phone.logIn("tom@cats.example", "wrong", null);
        assertEquals("Problem!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(phone.login.isFinishing());
    }

    @Test
    public void developerOptions() throws Exception {
        phone.tapCat();
        tapChoice("Log in");
        phone.loginScreen();
        phone.logIn("dev@cats.example", "secret", "Dev");
        assertTrue(phone.app.getCurrentUser().isDeveloper());
        phone.tapCat();
        tapChoice("Settings");
        tapChoice("Toggle developer mode");
        assertEquals(View.VISIBLE, phone.main.findViewById(R.id.textViewDeveloper).getVisibility());
        assertTrue(phone.app.isDevelopmentMode());
        phone.tapCat();
        tapChoice("Settings");
        tapChoice("Toggle CycL");
        assertTrue(phone.app.isCycLMode());
        ListView bubbles = (ListView) phone.main.findViewById(R.id.listViewBubbles);
        View shown = bubbles.getAdapter().getView(bubbles.getCount() - 1, null, bubbles);
        assertTrue(((TextView) shown.findViewById(R.id.textViewQuestion)).getText().toString().contains("TypeId: question"));
        phone.tapCat();
        tapChoice("Settings");
        tapChoice("Use deployment server 8080");
        assertEquals("http://localhost:8080/ProphetServer/", phone.app.prophetApi.getServerUrl());
        assertEquals(8080, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("port", 0));
        assertTrue(phone.text(R.id.textViewDeveloper).contains("http://localhost:8080/ProphetServer/"));
        phone.app.logOutUser();
        assertFalse(phone.app.isDevelopmentMode());
        assertFalse(phone.app.isCycLMode());
    }

    @Test
    public void pointsOpenTheLeaderBoard() throws Exception {
        phone.tap(R.id.linearLayoutPoints);
        assertEquals("Show me the leader board!", phone.bubbles().get(2).toString());
        assertTrue(lastText().startsWith("Leader board: 1. you"));
    }

    @Test
    public void linksInBubbles() throws Exception {
        phone.follow("eu.cc://getFollowUps/coffee/Coffee%20beans");
        assertEquals("Can we talk about Coffee beans a bit?", phone.bubbles().get(2).toString());
        assertEquals("Let's talk about coffee.", phone.bubbles().get(3).toString());
        phone.follow("eu.cc://focusEditText");
        assertTrue(phone.answerBox.hasFocus());
    }

    TextView findCard(Gallery _gallery, String _start) {
        for (int i = 0; i < _gallery.getChildCount(); i++) {
            if (((TextView) _gallery.getChildAt(i)).getText().toString().startsWith(_start)) {
                return (TextView) _gallery.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a card past its text's last letter (the host's text layout knows no finer place). */
    void tapAtTheEnd(TextView _card) {
        int[] at = new int[2];
        _card.getLocationOnScreen(at);
        float x = at[0] + _card.getLayout().getLineWidth(0) + 1;
        float y = at[1] + _card.getLayout().getLineBaseline(0);
        phone.main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        phone.main.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void contextualFactsFillTheGallery() throws Exception {
        Gallery gallery = (Gallery) phone.main.findViewById(R.id.galleryActivity);
        assertTrue(gallery.getAdapter().getCount() >= 2);
        assertTrue(((Sentence) gallery.getAdapter().getItem(0)).toString().startsWith("You have 0 points"));
        tapAtTheEnd(findCard(gallery, "Ask me about"));
        assertEquals("eu.cc://getFollowUps/cats/cats", shadowOf(phone.main).getNextStartedActivity().getDataString());
        phone.main.showContextualFacts(new ArrayList<Sentence>(Arrays.asList(
                new Sentence("Ask me about <a href=eu.cc://getFollowUps/cats/cats>cats</a> or anything else."))));
        phone.settle();
        tapAtTheEnd(findCard(gallery, "Ask me about"));
        assertNull(shadowOf(phone.main).getNextStartedActivity());
        phone.prophet.stop();
        phone.controller.pause().resume();
        phone.settle();
        assertEquals(1, gallery.getAdapter().getCount());
        assertTrue(((Sentence) gallery.getAdapter().getItem(0)).toString().startsWith("Something wrong with server"));
    }

    @Test
    public void historyComesBackAfterARestart() throws Exception {
        phone.type("I like warm milk");
        List<Sentence> history = phone.bubbles();
        phone.restart();
        assertEquals(history.size(), phone.bubbles().size());
        assertEquals(history.get(history.size() - 1).toString(), lastText());
        assertTrue(phone.choices().contains("Something else"));

        phone.controller.pause().stop().destroy();
        history.add(Sentence.makeUserSentence("dangling"));
        CCUtils.saveListToFile(new ArrayList<Sentence>(history), phone.app, "SENTENCE_HISTORY");
        phone.open();
        assertEquals(history.size() - 1, phone.bubbles().size());
    }

    @Test
    public void serverErrorsOfferTryAgain() throws Exception {
        phone.type("hello cat");
        String reply = lastText();
        phone.prophet.stop();
        phone.type("are you there");
        assertEquals(Sentence.SentenceTypeByIntent.ERROR, phone.last().getTypeByIntent());
        assertEquals("I can't connect to my server for some reason. ", lastText());
        tapChoice("Try Again!");
        assertEquals(reply, lastText());
    }

    @Test
    public void triggersInRepliesAreHandled() throws Exception {
        phone.tapCat();
        tapChoice("Settings");
        tapChoice("Sometimes Meow");
        assertTrue(phone.app.getCurrentUser().isAllowCatNoises());
        phone.tapCat();
        tapChoice("Never mind");
        assertNotEquals("OKCat", phone.last().getTypeId());
        phone.app.setDeveloperMode(true);
        phone.tapCat();
        tapChoice("Settings");
        tapChoice("Ljubljana");
        assertEquals("the place at 46.047343,14.5092205", phone.text(R.id.textViewVenueName));
    }
}
