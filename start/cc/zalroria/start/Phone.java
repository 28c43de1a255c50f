package cc.zalroria.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.zalroria.R;
import cc.zalroria.activities.LoginActivity;
import cc.zalroria.activities.Main;
import cc.zalroria.android.CCApplication;
import cc.zalroria.stubs.ProphetServer;
import cc.zalroria.types.Sentence;

import net.solledor.geolib.stubs.SolleDorServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device and its user, for the start command and the tests: it starts the server stand-ins on
 * loopback, points the app at them through its own settings, opens Main under Robolectric and
 * does what a user does on the screen. What the host gives (GPS fixes, speech results, the
 * permission the user grants, the meow sound) it hands back as the device would.
 */
public class Phone {

	public final ProphetServer prophet;
	public final SolleDorServer solledor;
	public final CCApplication app;
	public ActivityController<Main> controller;
	public Main main;
	/** The login screen while it is open. */
	public LoginActivity login;
	/** The answer box and its buttons, on screen only while the sentence takes free text. */
	public EditText answerBox;
	View okButton;
	View micButton;
	boolean away;
	/** Where the device is, once put somewhere; its GPS reports it after every action. */
	public Location position;

	public Phone() throws Exception {
		this(new ProphetServer(0));
	}

	public Phone(ProphetServer _prophet) throws Exception {
		prophet = _prophet;
		solledor = new SolleDorServer(0);
		for (String name : new String[] { "net.solledor.geolib.SolleDor#solleDorInstance",
				"net.solledor.geolib.data.DataHandler#instance", "net.solledor.geolib.http.SolleDorAPI#apiInstance" }) {
			Field f = Class.forName(name.split("#")[0]).getDeclaredField(name.split("#")[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		app = (CCApplication) RuntimeEnvironment.getApplication();
		shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cc.zalroria/" + R.raw.cat_sound_1),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowAlarmManager.setAutoSchedule(true);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("PREF_DEV_SERVER", "127.0.0.1:" + solledor.getPort()).commit();
		pointAt(prophet.getPort());
	}

	public void stop() {
		prophet.stop();
		solledor.stop();
	}

	/** Sets the conversation server in the app's settings, then starts the app anew to read them. */
	public void pointAt(int _port) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
		prefs.putString(CCApplication.SHAREDREF_SERVER, "http://127.0.0.1");
		prefs.putInt(CCApplication.SHAREDREF_PORT, _port);
		prefs.commit();
		app.onCreate();
	}

	/** Opens the chat, as the launcher does. */
	public Phone open() throws Exception {
		inForeground(true);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		settle();
		answerBox = (EditText) main.findViewById(R.id.editTextAnswer);
		okButton = main.findViewById(R.id.imageViewOK);
		micButton = main.findViewById(R.id.imageViewMic);
		return this;
	}

	/** Leaves the app and comes back to a new chat screen, as after the system closed it. */
	public void restart() throws Exception {
		controller.pause().stop().destroy();
		settle();
		open();
	}

	/** Leaves the chat for the home screen; the app goes to the background. */
	public void home() throws Exception {
		controller.pause().stop();
		away = true;
		inForeground(false);
		settle();
	}

	/** Comes back to the chat from the home screen. */
	public void back2app() throws Exception {
		away = false;
		inForeground(true);
		controller.restart().start().resume();
		settle();
	}

	/** What the system tells the app of its process. */
	void inForeground(boolean _foreground) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		info.importance = _foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(
				java.util.Collections.singletonList(info));
	}

	/** The notification showing now, null when none. */
	public Notification notification() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/** Taps the notification: the system opens the chat with its intent. */
	public void tapNotification() throws Exception {
		notification().contentIntent.send();
		Intent started = shadowOf((Application) app).getNextStartedActivity();
		if (away) {
			back2app();
		}
		controller.newIntent(started);
		settle();
	}

	public void type(String _text) throws Exception {
		answerBox.setText(_text);
		pressOk();
		settle();
	}

	public void pressOk() {
		okButton.performClick();
	}

	/** Types without sending, e.g. for autocomplete. */
	public void typeOnly(String _text) throws Exception {
		answerBox.setText(_text);
		settle();
	}

	/** Taps the n-th choice bubble on screen (from 1). */
	public void tapChoice(int _n) throws Exception {
		choiceViews().get(_n - 1).findViewById(R.id.bubbleLinearLayout).performClick();
		settle();
	}

	public void tapCat() throws Exception {
		main.findViewById(R.id.action_bar_menu_imageview).performClick();
		settle();
	}

	public void back() throws Exception {
		if (login != null) {
			login.onBackPressed();
			returnFromLogin();
		} else {
			main.onBackPressed();
		}
		settle();
	}

	public void tap(int _viewId) throws Exception {
		main.findViewById(_viewId).performClick();
		settle();
	}

	/** Taps the mic; the recognizer hears the given matches, best first. */
	public void say(String... _matches) throws Exception {
		micButton.performClick();
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent heard = new Intent();
		ArrayList<String> matches = new ArrayList<String>();
		for (String m : _matches) {
			matches.add(m);
		}
		heard.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches);
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, heard);
		settle();
	}

	/** Follows a link from a bubble or elsewhere, as the system hands it to the chat. */
	public void follow(String _url) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
		controller.newIntent(intent);
		settle();
	}

	/** Opens the login screen if the chat asked for it; true when it is open. */
	public boolean loginScreen() throws Exception {
		if (login == null) {
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null
					&& next.intent.getComponent().getClassName().equals(LoginActivity.class.getName())) {
				shadowOf(main).getNextStartedActivityForResult();
				login = Robolectric.buildActivity(LoginActivity.class, next.intent).setup().get();
			}
		}
		return login != null;
	}

	/** On the login screen: logs in, or registers when a name is given. */
	public void logIn(String _email, String _password, String _name) throws Exception {
		((EditText) login.findViewById(R.id.editTextEmail)).setText(_email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(_password);
		((EditText) login.findViewById(R.id.editTextName)).setText(_name == null ? "" : _name);
		login.findViewById(_name == null ? R.id.buttonLogin : R.id.buttonRegister).performClick();
		settle();
		if (login.isFinishing()) {
			returnFromLogin();
			settle();
		}
	}

	private void returnFromLogin() {
		Intent asked = new Intent(main, LoginActivity.class);
		shadowOf(main).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		login = null;
	}

	/** Puts the device at a place; its GPS reports it from now on. */
	public void at(double _latitude, double _longitude) throws Exception {
		position = new Location(LocationManager.GPS_PROVIDER);
		position.setLatitude(_latitude);
		position.setLongitude(_longitude);
		position.setAccuracy(10);
		settle();
	}

	/** Lets minutes pass: the alarms that fall due fire, and work they start runs. */
	public void waitMinutes(int _minutes) throws Exception {
		// Robolectric moves the uptime clock, which fires the elapsed-time alarms; the wall clock
		// alarms (RTC) are fired here as their time comes.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		long wall = System.currentTimeMillis();
		for (int i = 0; i < _minutes * 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			wall += 10000;
			for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
				if ((a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP) && a.triggerAtTime <= wall) {
					alarms.fireAlarm(a);
				}
			}
			settle();
		}
	}

	/** Runs the main looper and waits for background tasks until all is quiet. */
	public void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			if (position != null) {
				position.setTime(System.currentTimeMillis());
				LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
				shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(position));
				if (!shadowOf(lm).getRequestLocationUpdateListeners().isEmpty()) {
					shadowOf(lm).simulateLocation(new Location(position));
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(busy ? 20 : 5);
		}
	}

	public boolean answerBoxShown() {
		return answerBox.getParent() != null;
	}

	public List<Sentence> bubbles() {
		Adapter adapter = ((ListView) main.findViewById(R.id.listViewBubbles)).getAdapter();
		List<Sentence> list = new ArrayList<Sentence>();
		for (int i = 0; i < adapter.getCount(); i++) {
			list.add((Sentence) adapter.getItem(i));
		}
		return list;
	}

	public Sentence last() {
		List<Sentence> all = bubbles();
		return all.get(all.size() - 1);
	}

	/** The choice bubbles on screen, in reading order, without the text box. */
	public List<View> choiceViews() {
		List<View> views = new ArrayList<View>();
		for (int row : new int[] { R.id.linearLayoutAnswerChoices1, R.id.linearLayoutAnswerChoices2 }) {
			LinearLayout layout = (LinearLayout) main.findViewById(row);
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i).findViewById(R.id.textViewBubbleChoice) != null) {
					views.add(layout.getChildAt(i));
				}
			}
		}
		return views;
	}

	public List<String> choices() {
		List<String> names = new ArrayList<String>();
		for (View v : choiceViews()) {
			names.add(((TextView) v.findViewById(R.id.textViewBubbleChoice)).getText().toString());
		}
		return names;
	}

	public String text(int _viewId) {
		return ((TextView) main.findViewById(_viewId)).getText().toString();
	}
}
