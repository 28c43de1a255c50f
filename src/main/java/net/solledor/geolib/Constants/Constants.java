/*
 * Holds the library's shared settings: the activity detection interval, the SQLite database name,
 * version, table and column names, and a map from DetectedActivity type codes to the column that
 * stores that activity's confidence. DatabaseHandler builds its schema and its rows from these
 * names, so renaming a column here changes both the table layout and the keys used on insert.
 */
package net.solledor.geolib.Constants;

import com.google.android.gms.location.DetectedActivity;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	// tracker interval
	public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 3000;
	private static final int SECOND = 1000;
	private static final int MINUTE = 60 * SECOND;
	private static final int HOUR = 60 * MINUTE;
	private static final int DAY = 24 * HOUR;

	// db constants
	public static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "geoLocationDB";
	public static final String TABLE_GEO_LOCATIONS = "geoLocation";
	public static final String COL_WIFI = "wifi";// strconv
	public static final String COL_TIME = "time";
	public static final String COL_PROVIDER = "provider";
	public static final String COL_SPEED = "speed";
	public static final String COL_ACCURACY = "accuracy";
	public static final String COL_BEARING = "bearing";

	public static final String COL_LONGITUDE = "longitude";
	public static final String COL_LATITUDE = "latitude";

	public static final String COL_STILL = "still";
	public static final String COL_ON_FOOT = "onFoot";
	public static final String COL_WALKING = "walking";
	public static final String COL_RUNNING = "running";
	public static final String COL_ON_BICYCLE = "onBicycle";
	public static final String COL_IN_VEHICLE = "inVehicle";
	public static final String COL_TILTING = "tiliting";
	public static final String COL_UNKNOWN = "unknown";

	public static final String COL_LOCATIONS = "locations";

	/**
	 * Filled once in the static block below. DatabaseHandler.addGeoRecord looks up each detected
	 * activity's type here; any type that is not mapped is logged as an error and skipped.
	 */
	public static final Map<Integer, String> sensorDbMap = new HashMap<Integer, String>();

	static {
		sensorDbMap.put(DetectedActivity.STILL, COL_STILL);
		sensorDbMap.put(DetectedActivity.ON_FOOT, COL_ON_FOOT);
		sensorDbMap.put(DetectedActivity.WALKING, COL_WALKING);
		sensorDbMap.put(DetectedActivity.RUNNING, COL_RUNNING);
		sensorDbMap.put(DetectedActivity.ON_BICYCLE, COL_ON_BICYCLE);
		sensorDbMap.put(DetectedActivity.IN_VEHICLE, COL_IN_VEHICLE);
		sensorDbMap.put(DetectedActivity.TILTING, COL_TILTING);
		sensorDbMap.put(DetectedActivity.UNKNOWN, COL_UNKNOWN);
	}

	public static final String COL_ALTITUDE = "altitude";

	public static final String COL_ACCELEROMETER_X = "x";
	public static final String COL_ACCELEROMETER_Y = "y";
	public static final String COL_ACCELEROMETER_Z = "z";
	public static final String COL_ACCELEROMETER_START_TIME = "startTime";

	/**
	 * Equals 30 days in milliseconds. It is kept as a long literal because 30 * DAY computed in
	 * int would exceed Integer.MAX_VALUE.
	 */
	public static final long MONTH = 2592000000L;
}
