/*
 * Runs the app as a text-driven session: one JUnit test reads commands from standard input, maps
 * each to a Phone action and prints what changed. The checks run in a fixed order: the home screen
 * and the login screen first take only their own commands, then the fixed commands are tried, and
 * only after those does a line go to the answer box. The fields shown, tracked and toasts and the
 * last notification and dialog seen keep print from repeating output. main runs the test through
 * JUnitCore and exits with 0 on success and 1 otherwise.
 */
package cc.zalroria.start;

import static org.robolectric.Shadows.shadowOf;

import android.text.Html;

import cc.zalroria.R;
import cc.zalroria.types.Sentence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the app under Robolectric against the server stand-ins, driven by lines from
 * standard input. After each line it prints the new bubbles and the choices on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSession {

	static final String HELP = "Lines: text to answer | type TEXT (no send) | ok | #N tap choice N | cat | back | flag | venue | points | mic A|B|C"
			+ " | link URL | facts | restart | home | open"
			+ " | notification | at LAT,LON | wait | help";

	/**
	 * Number of bubbles already printed; set back to 0 after a restart and whenever the list
	 * shrinks.
	 */
	int shown = 0;
	/**
	 * Number of uploads to the location server already reported.
	 */
	int tracked = 0;
	android.app.Notification notified;
	int toasts = 0;
	android.app.Dialog dialog;

	@Test
	public void session() throws Exception {
		Phone phone = new Phone().open();
		System.out.println(HELP);
		print(phone);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Reads until the end of input, after which the servers are stopped.
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			System.out.println("> " + line);
			// While away, only commands that make sense from the home screen get through; the at
			// .* pattern lets a move pass without checking its format.
			if (phone.away && !line.matches("open|notification|wait|help|at .*")) {
				System.out.println("on the home screen: open, notification, at LAT,LON, wait");
			} else if (phone.loginScreen() && !line.equals("back")) {
				// Splits into at most three words so a name may contain spaces: "a@b pw Ann Lee"
				// gives the name "Ann Lee".
				String[] words = line.split("\\s+", 3);
				if (words.length < 2) {
					System.out.println("login screen: E-MAIL PASSWORD logs in, E-MAIL PASSWORD NAME registers, back leaves");
					continue;
				}
				phone.logIn(words[0], words[1], words.length > 2 ? words[2] : null);
			} else if (line.matches("#\\d+")) {
				int n = Integer.parseInt(line.substring(1));
				// Choices are numbered from 1 on screen. Numbers out of range are refused here,
				// before tapChoice would index outside the list.
				if (n < 1 || n > phone.choices().size()) {
					System.out.println("no choice " + n);
					continue;
				}
				phone.tapChoice(n);
			} else if (line.equals("cat")) {
				phone.tapCat();
			} else if (line.equals("back")) {
				phone.back();
			} else if (line.equals("flag")) {
				phone.tap(R.id.imageViewFlagman);
			} else if (line.equals("venue")) {
				phone.tap(R.id.linearLayoutVenueName);
			} else if (line.equals("points")) {
				phone.tap(R.id.linearLayoutPoints);
			} else if (line.startsWith("mic ")) {
				// "mic A|B" hands the recognizer the matches A and B, best first.
				phone.say(line.substring(4).split("\\|"));
			} else if (line.startsWith("link ")) {
				phone.follow(line.substring(5).trim());
			} else if (line.equals("facts")) {
				android.widget.Adapter facts = ((android.widget.Gallery) phone.main.findViewById(R.id.galleryActivity)).getAdapter();
				for (int i = 0; i < facts.getCount(); i++) {
					System.out.println("  fact: " + plain((Sentence) facts.getItem(i)));
				}
			} else if (line.equals("restart")) {
				phone.restart();
				shown = 0;
			} else if (line.matches("at\\s+-?[\\d.]+\\s*,\\s*-?[\\d.]+")) {
				String[] ll = line.substring(2).split(",");
				phone.at(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
			} else if (line.equals("home")) {
				phone.home();
			} else if (line.equals("open")) {
				phone.back2app();
			} else if (line.equals("notification")) {
				if (phone.notification() == null) {
					System.out.println("no notification");
					continue;
				}
				phone.tapNotification();
			} else if (line.equals("wait")) {
				phone.waitMinutes(5);
			} else if (line.equals("help") || line.isEmpty()) {
				System.out.println(HELP);
			} else if (phone.answerBoxShown() && line.matches("type(\\s.*)?")) {
				phone.typeOnly(line.substring(4).trim());
			} else if (phone.answerBoxShown() && line.equals("ok")) {
				phone.pressOk();
				phone.settle();
			} else if (phone.answerBoxShown()) {
				phone.type(line);
			} else {
				System.out.println("no answer box on screen: pick a choice");
			}
			print(phone);
		}
		phone.stop();
	}

	void print(Phone _phone) throws Exception {
		android.app.Notification n = _phone.notification();
		// Compared by identity, so only a newly posted notification object is printed.
		if (n != null && n != notified) {
			notified = n;
			System.out.println("  notification: " + n.extras.getString(android.app.Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		}
		// pushes holds the record count of each upload, so tracked - 1 indexes the newest one.
		if (_phone.solledor.pushes.size() > tracked) {
			tracked = _phone.solledor.pushes.size();
			System.out.println("  tracking: the location server has had " + tracked + " upload(s), last of "
					+ _phone.solledor.pushes.get(tracked - 1) + " record(s)");
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Each dialog is printed once, and only while it is still showing.
		if (d != null && d != dialog && d.isShowing()) {
			dialog = d;
			System.out.println("  dialog: " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage());
		}
		if (_phone.away) {
			System.out.println("  (on the home screen; open comes back)");
			return;
		}
		if (_phone.loginScreen()) {
			System.out.println("login screen: E-MAIL PASSWORD logs in, E-MAIL PASSWORD NAME registers, back leaves");
			return;
		}
		List<Sentence> bubbles = _phone.bubbles();
		// After a restart or a cleared chat there are fewer bubbles than shown; starting from 0
		// keeps subList valid and prints the new list whole.
		if (bubbles.size() < shown) {
			shown = 0;
		}
		for (Sentence s : bubbles.subList(shown, bubbles.size())) {
			System.out.println((s.isUserSentence() ? "  you: " : "  cat: ") + plain(s));
		}
		shown = bubbles.size();
		String venue = _phone.text(R.id.textViewVenueName);
		System.out.println("  [venue: " + venue + "]" + (_phone.answerBoxShown() ? " [answer box: \"" + _phone.answerBox.getText() + "\"]" : ""));
		List<String> choices = _phone.choices();
		StringBuilder line = new StringBuilder("  choices:");
		for (int i = 0; i < choices.size(); i++) {
			line.append("  #").append(i + 1).append(" ").append(choices.get(i));
		}
		System.out.println(line);
	}

	/**
	 * Turns the bubble's toHtml output into trimmed plain text for the console.
	 */
	static String plain(Sentence _s) {
		return Html.fromHtml(_s.toHtml("#808080")).toString().trim();
	}

	/**
	 * Lets the session run as a plain program: each failure prints its trace, and a failed run
	 * exits with code 1.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ChatSession.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
