/*
 * Keeps GeoRecords in a single SQLite table, keyed by location time, until they are uploaded.
 * addGeoRecord writes one row. getGeoLocRecords reads a time-ordered chunk back into GeoRecords by
 * column position. deleteGeoLocation and deleteLocations remove rows either by exact time or by
 * every time up to a bound. Each of these opens the database, does its work, counts the remaining
 * rows, closes the database and broadcasts ACTION_DB_RECORDS_CHANGE with the count under the extra
 * "records". onCreate and onUpgrade define the column order that the reader's indices depend on.
 */
package net.solledor.geolib.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

import net.solledor.geolib.Constants.Constants;
import net.solledor.geolib.SolleDor;
import net.solledor.geolib.http.SolleDorAPI;
import net.solledor.geolib.types.GeoRecord;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = SolleDorAPI.class.getName();

	/**
	 * Used to join and split wifi lists for the wifi column. The same value also serves as the
	 * split pattern, which works because it contains no regex metacharacters.
	 */
	public static String strSeparator = ":::";
	/**
	 * Reused for every broadcast, so each send overwrites the previous "records" extra.
	 */
	private Intent intentdDbRecordsChanged = new Intent(SolleDor.ACTION_DB_RECORDS_CHANGE);
	private Context context;

	public DatabaseHandler(Context context) {

		super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);

		this.context = context;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// getGeoLocRecords reads columns 0 to 20 by index and relies on this column order. Time is
		// also the integer primary key, so two records with the same timestamp cannot both be
		// stored.
		String CREATE_LOCATIONS_TABLE = "CREATE TABLE " + Constants.TABLE_GEO_LOCATIONS + "("
				+ Constants.COL_TIME + " integer PRIMARY KEY AUTOINCREMENT," + Constants.COL_PROVIDER + " TEXT,"
				+ Constants.COL_SPEED + " FLOAT," + Constants.COL_ACCURACY + " FLOAT," + Constants.COL_BEARING
				+ " FLOAT," + Constants.COL_ALTITUDE + " DOUBLE," + Constants.COL_LONGITUDE + " DOUBLE,"
				+ Constants.COL_LATITUDE + " DOUBLE," + Constants.COL_STILL + " INT8," + Constants.COL_ON_FOOT
				+ " INT8," + Constants.COL_WALKING + " INT8," + Constants.COL_RUNNING + " INT8,"
				+ Constants.COL_ON_BICYCLE + " INT8," + Constants.COL_IN_VEHICLE + " INT8," + Constants.COL_TILTING
				+ " INT8," + Constants.COL_UNKNOWN + " INT8," + Constants.COL_WIFI + " INT8,"
				+ Constants.COL_ACCELEROMETER_START_TIME + " integer," + Constants.COL_ACCELEROMETER_X + " TEXT,"
				+ Constants.COL_ACCELEROMETER_Y + " TEXT," + Constants.COL_ACCELEROMETER_Z + " TEXT)";
		db.execSQL(CREATE_LOCATIONS_TABLE);
		Log.e("Read only", "" + db.isReadOnly());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database");
		// From version 2, the table is rebuilt by copying its rows into a new table and renaming
		// it. Execution then falls through to case 3, which appends the four accelerometer columns
		// so the order matches onCreate. An old version other than 2 or 3 reaches default and
		// changes nothing.
		switch (oldVersion) {
		case 2:
			String CREATE_LOCATIONS_TABLE = "CREATE TABLE " + Constants.TABLE_GEO_LOCATIONS + "2("
					+ Constants.COL_TIME + " integer PRIMARY KEY AUTOINCREMENT," + Constants.COL_PROVIDER + " TEXT,"
					+ Constants.COL_SPEED + " FLOAT," + Constants.COL_ACCURACY + " FLOAT," + Constants.COL_BEARING
					+ " FLOAT," + Constants.COL_ALTITUDE + " DOUBLE," + Constants.COL_LONGITUDE + " DOUBLE,"
					+ Constants.COL_LATITUDE + " DOUBLE," + Constants.COL_STILL + " INT8," + Constants.COL_ON_FOOT
					+ " INT8," + Constants.COL_WALKING + " INT8," + Constants.COL_RUNNING + " INT8,"
					+ Constants.COL_ON_BICYCLE + " INT8," + Constants.COL_IN_VEHICLE + " INT8," + Constants.COL_TILTING
					+ " INT8," + Constants.COL_UNKNOWN + " INT8," + Constants.COL_WIFI + " INT8)";
			db.execSQL(CREATE_LOCATIONS_TABLE);
			// SELECT * copies by position, so the old table must have these same 17 columns in
			// this order.
			db.execSQL("INSERT INTO " + Constants.TABLE_GEO_LOCATIONS + "2 SELECT * FROM "
					+ Constants.TABLE_GEO_LOCATIONS + ";");
			db.execSQL("DROP TABLE IF EXISTS " + Constants.TABLE_GEO_LOCATIONS + ";");
			db.execSQL("ALTER TABLE " + Constants.TABLE_GEO_LOCATIONS + "2 RENAME TO "
					+ Constants.TABLE_GEO_LOCATIONS + ";");
			Log.d(TAG, "Upgrading database from version 1 to version 2.");
		case 3:
			db.execSQL("ALTER TABLE " + Constants.TABLE_GEO_LOCATIONS + " ADD COLUMN "
					+ Constants.COL_ACCELEROMETER_START_TIME + " INTEGER;");
			db.execSQL("ALTER TABLE " + Constants.TABLE_GEO_LOCATIONS + " ADD COLUMN "
					+ Constants.COL_ACCELEROMETER_X + " TEXT;");
			db.execSQL("ALTER TABLE " + Constants.TABLE_GEO_LOCATIONS + " ADD COLUMN "
					+ Constants.COL_ACCELEROMETER_Y + " TEXT;");
			db.execSQL("ALTER TABLE " + Constants.TABLE_GEO_LOCATIONS + " ADD COLUMN "
					+ Constants.COL_ACCELEROMETER_Z + " TEXT;");
			Log.d(TAG, "Upgrading database from version 1 to version 3.");
			break;
		default:
			break;
		}
	}

	/**
	 * Converts array of string into a string separated by :::
	 * 
	 * @param stringArray
	 *            string array
	 * @return converted
	 */
	public static String convertArrayToString(String[] stringArray) {
		// For example, {"a","b","c"} gives "a:::b:::c", a single element gives itself with no
		// separator, and null or an empty array gives "".
		String str = "";
		if (stringArray != null) {
			for (int i = 0; i < stringArray.length; i++) {
				str = str + stringArray[i];// Append string
				if (i < stringArray.length - 1)// Do not append separator at
												// the end of last element
				{
					str = str + strSeparator;
				}
			}
		}
		return str;
	}

	/**
	 * Converts a ::: separated value string into array
	 * 
	 * @param str
	 *            string containing separated values
	 * @return array of values
	 */
	public static String[] convertStringToArray(String str) {
		// For example, "a:::b" gives {"a","b"} and "" gives {}. A null argument throws
		// NullPointerException.
		String[] arr = str.isEmpty() ? new String[0] : str.split(strSeparator);
		return arr;
	}

	public synchronized void addGeoRecord(GeoRecord geoRecord) {
		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("Db path", db.getPath());
		ContentValues values = new ContentValues();
		values.put(Constants.COL_PROVIDER, geoRecord.getLocation().getProvider());
		values.put(Constants.COL_TIME, geoRecord.getLocation().getTime());
		values.put(Constants.COL_SPEED, geoRecord.getLocation().getSpeed());
		values.put(Constants.COL_ACCURACY, geoRecord.getLocation().getAccuracy());
		values.put(Constants.COL_BEARING, geoRecord.getLocation().getBearing());
		values.put(Constants.COL_ALTITUDE, geoRecord.getLocation().getAltitude());
		values.put(Constants.COL_LONGITUDE, geoRecord.getLocation().getLongitude());
		values.put(Constants.COL_LATITUDE, geoRecord.getLocation().getLatitude());

		// Only reported activities get a value. Columns for activities missing from the list are
		// left out of the insert and stay NULL.
		if (geoRecord.getAllActivities() != null) {
			for (DetectedActivity actEntry : geoRecord.getAllActivities()) {
				int probability = actEntry.getConfidence();
				String colName = Constants.sensorDbMap.get(actEntry.getType());
				if (colName == null) {
					Log.e(TAG, "This should not happen. sAct:" + actEntry + ", prob:" + probability);
					continue;
				}
				values.put(colName, probability);
			}
		}
		values.put(Constants.COL_WIFI, convertArrayToString(geoRecord.getWifis()));
		Log.d("Db insert", values.toString());
		// Inserting Row
		values.put(Constants.COL_ACCELEROMETER_START_TIME, geoRecord.getLocation().getTime());
		values.put(Constants.COL_ACCELEROMETER_X, geoRecord.getAccelerometer_x());
		values.put(Constants.COL_ACCELEROMETER_Y, geoRecord.getAccelerometer_y());
		values.put(Constants.COL_ACCELEROMETER_Z, geoRecord.getAccelerometer_z());
		db.insert(Constants.TABLE_GEO_LOCATIONS, null, values);
		// The row count is taken before close because getSize(SQLiteDatabase) needs the open
		// handle; the broadcast is sent after closing.
		this.intentdDbRecordsChanged.putExtra("records", getSize(db));
		db.close();
		this.context.sendBroadcast(this.intentdDbRecordsChanged);

	}

	public synchronized ArrayList<GeoRecord> getGeoLocRecords(int chunkSize, boolean asc) {
		ArrayList<GeoRecord> contact_list = new ArrayList<GeoRecord>();
		try {
			// For example, chunkSize 20 with asc true gives "SELECT  * FROM geoLocation ORDER BY
			// time asc LIMIT 20", which returns the 20 oldest rows. DataHandler relies on this
			// order when it deletes up to the last returned time.
			String selectQuery = "SELECT  * FROM " + Constants.TABLE_GEO_LOCATIONS + " ORDER BY " + Constants.COL_TIME;
			if (asc)
				selectQuery += " asc";
			else
				selectQuery += " desc";
			selectQuery += " LIMIT " + chunkSize;
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					GeoRecord geoRecord = new GeoRecord();
					long time = Long.valueOf(cursor.getString(0));
					// In a do-while, continue jumps to the moveToNext() condition, so a zero-time
					// row is skipped and the loop still advances.
					if (time == 0) {
						Log.e(TAG, "Time of record in DB = 0. Skipping");
						continue;
					}
					geoRecord.setTime(time);
					geoRecord.setProvider(cursor.getString(1));
					geoRecord.setSpeed(Float.valueOf(cursor.getString(2)));
					geoRecord.setAccuracy(Float.valueOf(cursor.getString(3)));
					geoRecord.setBearing(Float.valueOf(cursor.getString(4)));
					geoRecord.setAltitude(Double.valueOf(cursor.getString(5)));
					geoRecord.setLongitude(Double.valueOf(cursor.getString(6)));
					geoRecord.setLatitude(Double.valueOf(cursor.getString(7)));
					List<DetectedActivity> acts = new ArrayList<DetectedActivity>();
					// Activity confidences are read back from columns 8 to 15, in the same order
					// onCreate defines them.
					acts.add(new DetectedActivity(DetectedActivity.STILL, cursor.getInt(8)));
					acts.add(new DetectedActivity(DetectedActivity.ON_FOOT, cursor.getInt(9)));
					acts.add(new DetectedActivity(DetectedActivity.WALKING, cursor.getInt(10)));
					acts.add(new DetectedActivity(DetectedActivity.RUNNING, cursor.getInt(11)));
					acts.add(new DetectedActivity(DetectedActivity.ON_BICYCLE, cursor.getInt(12)));
					acts.add(new DetectedActivity(DetectedActivity.IN_VEHICLE, cursor.getInt(13)));
					acts.add(new DetectedActivity(DetectedActivity.TILTING, cursor.getInt(14)));
					acts.add(new DetectedActivity(DetectedActivity.UNKNOWN, cursor.getInt(15)));
					ActivityRecognitionResult detectedActs = new ActivityRecognitionResult(acts,
							time, time);
					geoRecord.setDetectedActivities(detectedActs);
					String[] wifis = convertStringToArray(cursor.getString(16));
					geoRecord.addWiFi(wifis);
					String acclStartTime = cursor.getString(17);//17th would be the index of accelerometer startTime
					// Rows carried over from version 2 have NULL here and keep the time from
					// column 0, and no accelerometer samples either.
					if (acclStartTime != null) {
						geoRecord.setTime(Long.valueOf(acclStartTime));
						geoRecord.setAccelerometer_x(cursor.getString(18));
						geoRecord.setAccelerometer_y(cursor.getString(19));
						geoRecord.setAccelerometer_z(cursor.getString(20));
					}
					contact_list.add(geoRecord);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			Log.e("getGeoRecords Err:", e + "");
			e.printStackTrace();

		}

		// return contact list
		return contact_list;
	}

	// Deleting single location
	public synchronized void deleteGeoLocation(Long id) {
		// Removes only the row whose time equals id exactly. DataHandler.setSuccessfulSendData
		// calls it once per sent location.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(Constants.TABLE_GEO_LOCATIONS, Constants.COL_TIME + " = ?", new String[] { id.toString() });
		this.intentdDbRecordsChanged.putExtra("records", getSize(db));
		db.close();
		this.context.sendBroadcast(this.intentdDbRecordsChanged);
	}

	/**
	 * Removes every row with a time at or below the bound. For example, rows at 100, 200 and 300
	 * with a bound of 200 leave only 300.
	 */
	public synchronized void deleteLocations(long lastUpdatedTimeStamp) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = {String.valueOf(lastUpdatedTimeStamp)};
		db.delete(Constants.TABLE_GEO_LOCATIONS, Constants.COL_TIME + "<= ?", whereArgs);
		this.intentdDbRecordsChanged.putExtra("records", getSize(db));
		db.close();
		this.context.sendBroadcast(this.intentdDbRecordsChanged);
	}

	// getting total location count
	public int getTotalGeoLocation() {
		// Counts by loading every row into a cursor, unlike getSize, which asks SQLite for a count
		// through DatabaseUtils.queryNumEntries.
		String countQuery = "SELECT  * FROM " + Constants.TABLE_GEO_LOCATIONS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

	/**
	 * Opens, counts and closes the database itself. Callers that already hold an open handle use
	 * getSize(SQLiteDatabase) instead, which leaves the handle open.
	 */
	public synchronized int getSize() {
		SQLiteDatabase db = this.getWritableDatabase();
		int numRows = this.getSize(db);
		db.close();
		return numRows;
	}

	public int getSize(SQLiteDatabase db) {
		int numRows = (int) DatabaseUtils.queryNumEntries(db, Constants.TABLE_GEO_LOCATIONS);
		return numRows;
	}

}
