/*
 * Static helpers for an Android app that download and cache images, persist Parcelable objects and
 * lists to app-private files, choose and smooth device locations, and format small strings and
 * toasts. Save methods write the bytes of Parcel.marshall. Read methods load the whole file into
 * memory, unmarshall it, rewind and read with a class loader. A reader must use the call that
 * matches its writer: readParcelable for writeParcelable and readList for writeList. Helpers that
 * show a toast need an Activity as their Context.
 */
package cc.zalroria.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cc.zalroria.types.Sentence;
import cc.zalroria.types.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class CCUtils {
	private static final String LOCATION_FILENAME = "LastCheckinLocation";
	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes. Fixes older than this count as stale in
	 * findMostAccurateLastKnownLocation.
	 */
	public static final long OK_LOCATION_AGE = 1000 * 60 * 5;

	private static final String LOG_TAG = CCUtils.class.getSimpleName();
	/**
	 * Keyed by URL and shared by the download threads, hence the concurrent map. Only this class
	 * can reach it, and it only adds entries, so cached images stay for the life of the process.
	 */
	private static final Map<String, Drawable> venueDrawableMap = new ConcurrentHashMap<String, Drawable>();

	/**
	 * A cached image is shown at once, but a thread still starts. It then gets the same drawable
	 * from the cache and sets it again.
	 */
	public static void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		if (venueDrawableMap.containsKey(urlString))
			imageView.setImageDrawable(venueDrawableMap.get(urlString));

		// The Handler binds to the calling thread's Looper, so handleMessage and the ImageView
		// update run on that thread. Call this from the UI thread. A thread without a Looper makes
		// the constructor throw.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageView.setImageDrawable((Drawable) message.obj);
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(urlString);
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * Blocking. Returns the cached drawable, or downloads and decodes one. Returns null when
	 * decoding gives nothing or the request throws.
	 */
	public static Drawable fetchDrawable(String urlString) {
		Drawable drawable = null;
		if (venueDrawableMap.containsKey(urlString))
			drawable = venueDrawableMap.get(urlString);
		else {
			Log.d(LOG_TAG, "image url:" + urlString);
			try {
				InputStream is = fetch(urlString);
				Drawable thumbnail = Drawable.createFromStream(is, "src");
				// Only successful decodes are cached, so a failed URL is retried on the next call.
				if (thumbnail != null) {
					venueDrawableMap.put(urlString, thumbnail);
					Log.d(LOG_TAG, "got a thumbnail drawable: " + thumbnail.getBounds() + ", " + thumbnail.getIntrinsicHeight() + "," + thumbnail.getIntrinsicWidth() + ", " + thumbnail.getMinimumHeight() + "," + thumbnail.getMinimumWidth());
				} else
					Log.w(LOG_TAG, "could not get thumbnail");
				drawable = thumbnail;
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "fetchDrawable failed", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "fetchDrawable failed", e);
			}
		}
		return drawable;
	}

	/** The whole body of a GET of urlString; the connection is closed when this returns. */
	public static InputStream fetch(String urlString) throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		// Read whole, so the connection and the client can be closed before the image is decoded.
		InputStream content = new BufferedHttpEntity(response.getEntity()).getContent();
		httpClient.getConnectionManager().shutdown();
		return content;
	}

	/**
	 * Same steps as readListFromStream, but always uses Sentence's class loader. Elements are
	 * returned as T without any check.
	 */
	private static <T> ArrayList<T> readListFromStream_Sentences(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		byte[] rawdata = buffer.toByteArray();
		buffer.flush();

		Parcel p = Parcel.obtain();
		p.unmarshall(rawdata, 0, rawdata.length);
		// unmarshall leaves the read position at the end of the data. Without rewinding, readList
		// would find nothing.
		p.setDataPosition(0);

		ArrayList<T> list = new ArrayList<T>();
		p.readList(list, Sentence.class.getClassLoader());
		return list;
	}

	private static <T> ArrayList<T> readListFromStream(InputStream is, ClassLoader _cl) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		byte[] rawdata = buffer.toByteArray();
		buffer.flush();

		Parcel p = Parcel.obtain();
		p.unmarshall(rawdata, 0, rawdata.length);
		p.setDataPosition(0);

		ArrayList<T> list = new ArrayList<T>();
		p.readList(list, _cl);
		return list;
	}

	/**
	 * Returns the Parcel positioned at its start, so the caller's first read gets the first
	 * written value.
	 */
	private static Parcel readParcelableFromStream(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		byte[] rawdata = buffer.toByteArray();
		buffer.flush();

		Parcel p = Parcel.obtain();
		p.unmarshall(rawdata, 0, rawdata.length);
		p.setDataPosition(0);
		return p;

	}

	/**
	 * Never returns null. A null name, a missing file or any read error gives an empty list, and
	 * errors are only logged.
	 */
	public static ArrayList<Sentence> readListFromFile_Sentences(String fileName, Activity activity) {
		ArrayList<Sentence> result = null;
		if (fileName != null) {
			File file = activity.getBaseContext().getFileStreamPath(fileName);
			if (file.exists()) {
				try (FileInputStream fis = activity.openFileInput(fileName)) {
					result = readListFromStream_Sentences(fis);
				} catch (Exception e) {
					Log.e(LOG_TAG, "cannot read file " + fileName, e);
				}
			}
		}
		if (result == null)
			result = new ArrayList<Sentence>();
		return result;
	}

	/**
	 * Returns null if the file is missing or cannot be read.
	 */
	public static Sentence readSentence(String fileName, Context context) {
		Sentence sentence = null;

		File file = context.getFileStreamPath(fileName);
		if (file.exists()) {
			try (FileInputStream fis = context.openFileInput(fileName)) {
				Parcel p = readParcelableFromStream(fis);
				sentence = p.readParcelable(Sentence.class.getClassLoader());

			} catch (OutOfMemoryError oe) {
				makeToast(context, oe.toString(), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				makeToast(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		return sentence;
	}

	/**
	 * Returns null on a missing file or any failure. The log line leaves out the exception itself.
	 */
	public static User readUser(String fileName, Context context) {
		User user = null;
		File file = context.getFileStreamPath(fileName);
		if (file.exists()) {
			try (FileInputStream fis = context.openFileInput(fileName)) {
				Parcel p = readParcelableFromStream(fis);
				user = p.readParcelable(User.class.getClassLoader());
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception while reading user object");
			}
		}
		return user;
	}

	/**
	 * For null, this logs and writes nothing, and any existing file is kept.
	 */
	public static void saveToFileGeneric(Parcelable concept, Context context, String filename) {
		if (concept == null) {
			Log.e("CCutils", "SOME METHOD SAVED THE NULL Parcelable!");
		}
		try {
			Parcel p = Parcel.obtain();
			if (concept != null) {
				// Written with writeParcelable, so it must be read back with readParcelable, as
				// readUser and readSentence do. MODE_PRIVATE replaces the file's previous
				// contents.
				p.writeParcelable(concept, 1);
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				byte[] bytes = p.marshall();
				fos.write(bytes);
				fos.close();
			}
		} catch (IOException e) {
			makeToast(context, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null list writes nothing and keeps the old file. Elements must be types that
	 * Parcel.writeList can write.
	 */
	public static <T> void saveListToFile(ArrayList<T> list, Context context, String fileName) {
		try {
			Parcel p = Parcel.obtain();
			if (list != null) {
				p.writeList(list);
				FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				byte[] bytes = p.marshall();
				fos.write(bytes);
				fos.close();
			}
		} catch (IOException e) {
			makeToast(context, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null location only shows a toast and leaves the saved file as it was.
	 */
	public static void saveLastStoppedLocation(Location l, Context context) {
		if (l != null) {
			Parcel p = Parcel.obtain();
			p.writeParcelable(l, 1);
			try {
				FileOutputStream fos = context.openFileOutput(LOCATION_FILENAME, Context.MODE_PRIVATE);
				byte[] bytes = p.marshall();
				fos.write(bytes);
				fos.close();
			} catch (IOException e) {
				makeToast(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		} else {
			makeToast(context, "Location=null", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reverses saveLastStoppedLocation. Returns null if nothing was saved or reading fails.
	 */
	public static Location loadLastStoppedLocation(Context context) {
		Location location = null;

		File file = context.getFileStreamPath(LOCATION_FILENAME);
		if (file.exists()) {
			try (FileInputStream fis = context.openFileInput(LOCATION_FILENAME)) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[16384];

				while ((nRead = fis.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
				byte[] rawdata = buffer.toByteArray();
				buffer.flush();

				Parcel p = Parcel.obtain();
				p.unmarshall(rawdata, 0, rawdata.length);
				p.setDataPosition(0);

				location = p.readParcelable(Location.class.getClassLoader());

			} catch (Exception e) {
				makeToast(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		return location;
	}

	/**
	 * Unlike the other readers, I/O errors are thrown to the caller. Only a missing file gives an
	 * empty list.
	 */
	public static <T> ArrayList<T> readListArray(String filename, ClassLoader _cl, Context activity) throws IOException {
		ArrayList<T> list;
		File file = activity.getFileStreamPath(filename);

		if (file.exists()) {
			try (FileInputStream fis = activity.openFileInput(filename)) {
				list = CCUtils.readListFromStream(fis, _cl);
			}
		} else
			list = new ArrayList<T>();
		return list;
	}

	/**
	 * Returns a pseudo-random element from the passed list. The bias parameter
	 * allows to choose the relative probability of choosing early or late
	 * elements on the list. Larger values put larger probability on the earlier
	 * elements. Bias of 1.0 means actually equal probability.
	 * 
	 * @param list
	 *            list to use
	 * @param bias
	 *            probability bias (large values -> return early elements). 1.0
	 *            is the same as Math.random();
	 * @return a randomly chosen element, or null if the list is empty
	 */
	public static <T> T getBiasedRandomElement(ArrayList<T> list, double bias) {
		T element = null;
		int size = list.size();
		if (size > 0) {
			// Math.random() is below 1, so r is too, and the index stays within 0..size-1. With
			// bias 2, a draw of 0.5 gives r = 0.25, and with 8 elements the index is 2.
			double r = Math.pow(Math.random(), bias);
			int e = (int) (r * size);
			element = list.get(e);
		}
		return element;
	}

	/**
	 * Needs a non-empty queue, because the tail (the newest fix) is read at size - 1. Acts only
	 * when the newest fix is inaccurate. It then stores a smoothed copy under the extra key
	 * "averageLocation" on that newest Location object and returns nothing.
	 */
	public static void averageNewestLocation(ArrayBlockingQueue<Location> locations) {
		int size = locations.size();
		Location[] arrayLocations = new Location[size];
		Location[] filled = locations.toArray(arrayLocations);

		// ArrayBlockingQueue.toArray goes from head to tail, oldest first, so the last slot holds
		// the newest fix.
		Location currentLocation = filled[size - 1];
		Location resultLocation = new Location(currentLocation);
		ArrayList<Location> eligibleLocations = new ArrayList<Location>();

		if (!isAccurate(currentLocation)) {
			// Walks from newest to oldest and stops after the first accurate fix, which is
			// included, or at a null slot.
			for (int i = size - 1; i >= 0; i--) {
				Location loc = filled[i];
				if (loc == null)
					break;
				eligibleLocations.add(loc);
				if (isAccurate(loc))
					break;
			}
			int elSize = eligibleLocations.size();
			resultLocation.setLatitude(0.0);
			resultLocation.setLongitude(0.0);
			resultLocation.setAccuracy(0.0f);
			float maxDistance = 0.0f;
			for (int i = 0; i < elSize; i++) {
				Location loc = eligibleLocations.get(i);
				// The newest fix gets weight elSize and each older one weighs one less. With
				// latitudes 10, 20 and 30, newest first: (3*10 + 2*20 + 1*30) / 6 = 16.67.
				resultLocation.setLatitude(resultLocation.getLatitude() + (elSize - i) * loc.getLatitude());
				resultLocation.setLongitude(resultLocation.getLongitude() + (elSize - i) * loc.getLongitude());
				float currentDistance = loc.distanceTo(currentLocation);
				maxDistance = Math.max(maxDistance, currentDistance);
				resultLocation.setAccuracy(resultLocation.getAccuracy() + (elSize - i) * loc.getAccuracy());
			}
			// The weights elSize, elSize-1, ..., 1 add up to this sum.
			int denominator = sumOfFirstNNumbers(elSize);
			resultLocation.setLatitude(resultLocation.getLatitude() / denominator);
			resultLocation.setLongitude(resultLocation.getLongitude() / denominator);
			// The reported accuracy is the weighted mean accuracy plus the largest distance from
			// the newest fix, in metres. The altitude field is reused to hold that largest
			// distance.
			resultLocation.setAccuracy(resultLocation.getAccuracy() / denominator + maxDistance);
			resultLocation.setAltitude(maxDistance);
			Bundle bundle = new Bundle();
			bundle.putParcelable("averageLocation", resultLocation);
			currentLocation.setExtras(bundle);
		}
	}

	public static void locationToLog(Location l, String tag, String locationName) {
		String s = tag + ".location";
		Log.v(s, locationName);
		if (l == null) {
			Log.e(s, "location to log called with null");
		} else {
			Log.i(s, "time: " + getTimeFromLocation(l));
			Log.i(s, "latitude: " + l.getLatitude());
			Log.i(s, "longitude: " + l.getLongitude());
			Log.i(s, "accuracy: " + l.getAccuracy());
			Log.i(s, "provider" + l.getProvider());
		}
	}

	/**
	 * Asks every provider for its last fix. A fix newer than five minutes with the smallest
	 * accuracy value wins. If no recent fix has been seen, the newest stale one is kept. Returns
	 * null when no provider has a fix.
	 */
	public static Location findMostAccurateLastKnownLocation(Context _c) {
		LocationManager locationManager = (LocationManager) _c.getSystemService(Context.LOCATION_SERVICE);
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = 0;
		long minTime = System.currentTimeMillis() - OK_LOCATION_AGE;

		Location bestLocation = null;
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();

				// A recent fix replaces a stale pick, because bestAccuracy is still
				// Float.MAX_VALUE while only stale fixes have been taken.
				if (time > minTime && accuracy < bestAccuracy) {
					bestLocation = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestLocation = location;
					bestTime = time;
				}
			}
		}
		locationToLog(bestLocation, LOG_TAG, "Most accurate location at the beginning.");
		return bestLocation;
	}

	/**
	 * Adds 1..n in a loop, so 4 gives 10. Zero or a negative n gives 0.
	 */
	public static int sumOfFirstNNumbers(int n) {
		int result = 0;
		for (int i = 1; i <= n; i++) {
			result += i;
		}
		return result;
	}

	/**
	 * Location accuracy is a radius in metres, so this means within 200 m.
	 */
	public static boolean isAccurate(Location loc) {
		return (loc.getAccuracy() < 200);
	}

	/**
	 * An empty response gives the default message. A body without the marker is returned as it is.
	 * A null response throws NullPointerException at indexOf, which is not caught here.
	 */
	public static String parseHtmlError(String response) {
		String errMsg = "Response body from the server is empty.";
		Log.i(LOG_TAG, "PARSING HTML ERROR:[" + response + "]");
		try {
			if (!"".equals(response)) {
				errMsg = response;
				final int startIndex = response.indexOf("<body><h1>HTTP Status ");
				// A marker at index 0 is not parsed, so the whole response is returned.
				if (startIndex > 0) {
					// The marker is 22 characters. Skipping 28 also drops 6 more, so
					// "<body><h1>HTTP Status 404 - Not Found</h1>" yields "Not Found". A response
					// too short to skip throws and becomes "UNKNOWN HTML ERROR".
					errMsg = response.substring(startIndex + 28);
					final int endIndex = errMsg.indexOf("</h1>");
					if (endIndex >= 0) {
						errMsg = errMsg.substring(0, endIndex);
						Log.i(LOG_TAG, "PARSING HTML ERROR SUCCEEDED:[" + response + "]->" + errMsg);
					}
				}
			}
		} catch (StringIndexOutOfBoundsException ex) {
			Log.i(LOG_TAG, "PARSING HTML ERROR:[" + response + "] FAILED " + ex);
			errMsg = "UNKNOWN HTML ERROR";
		}
		return errMsg;
	}

	/**
	 * Formats the fix time in the device's default time zone and locale.
	 */
	public static String getTimeFromLocation(Location location) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(location.getTime());
		Date date = cal.getTime();
		return date.toLocaleString();
	}

	/**
	 * 7 gives "07" and 12 gives "12".
	 */
	public static String pad(int c) {
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Strips one leading zero before parsing, so "07" gives 7. A non-numeric rest throws
	 * NumberFormatException.
	 */
	public static int unpad(String c) {
		return (c.startsWith("0")) ? Integer.parseInt(c.substring(1)) : Integer.parseInt(c);
	}

	/**
	 * Logs under the context's class name and shows the user only the given text, prefixed with
	 * "Ooops! ".
	 */
	public static void errorHandling(Context context, Exception e, String userToastText) {
		String s = (e.getMessage() == null) ? e.toString() : e.getMessage();
		Log.e(context.getClass().getCanonicalName(), s);
		makeToast(context, "Ooops! " + userToastText, Toast.LENGTH_LONG).show();
	}

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The toast is built
	 * but not shown, so callers must call show().
	 */
	public static Toast makeToast(Context context, String _text, int _duration) {
		((Activity) context).getLayoutInflater();
		Toast toast = Toast.makeText(((Activity) context).getApplicationContext(), _text, _duration);
		toast.setDuration(_duration);
		return toast;
	}

	/**
	 * Gives a random (version 4) UUID in its 36-character text form.
	 */
	public static String generateToken() {
		return UUID.randomUUID().toString();
	}
}
