/*
 * Routes each new GeoRecord either straight to the server or through the SQLite backlog, and trims
 * the backlog after uploads. pushLocation decides whether a record is stored or sent.
 * SendLocToServerTask then reports back through sendSuccesful or sendError. Each success deletes
 * the sent rows and, while rows remain and the phone is online, launches the next chunk of up to
 * CHUNK_SIZE oldest rows. While a send task is running, or when there is no token, new records go
 * to the database.
 */
package net.solledor.geolib.data;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.data.db.DatabaseHandler;
import net.solledor.geolib.tasks.SendLocToServerTask;
import net.solledor.geolib.types.GeoActivity;
import net.solledor.geolib.types.GeoRecord;

public class DataHandler implements SendLocToServerTask.SendingEvents {
	private static final int CHUNK_SIZE = 20;
	private static DataHandler instance = null;
	private DatabaseHandler db;
	private Context context;
	private ArrayList<Location> chunkLocationData;
	private ArrayList<GeoActivity> lastNLocations;// location and it's
													// activities array
	private Intent intentLastLocationSent = new Intent(SolleDor.ACTION_LAST_SENT_LOCATION);

	public DatabaseHandler getDatabaseHandler() {
		return this.db;
	}

	public DataHandler(Context context) {
		super();
		db = new DatabaseHandler(context);
		chunkLocationData = new ArrayList<Location>();
		this.context = context;
		lastNLocations = new ArrayList<GeoActivity>();
	}

	/**
	 * Returns one shared instance. The context passed on the first call is the one kept for all
	 * later calls.
	 */
	public static DataHandler getInstance(Context context) {
		if (instance == null) {
			instance = new DataHandler(context);
		}
		return instance;
	}

	public boolean isPhoneOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When the send succeeded, deletes each row whose time matches a location in
	 * chunkLocationData. In either case the list is then replaced with an empty one.
	 */
	public synchronized void setSuccessfulSendData(boolean successfulData) {
		if (successfulData) {
			for (Location geoLocation : chunkLocationData) {
				db.deleteGeoLocation(geoLocation.getTime());
			}
		}
		chunkLocationData = new ArrayList<Location>();
	}

	public synchronized void pushLocation(GeoRecord location) {
		String solleDorToken = SolleDor.getToken(context);

		String solleDorProjToken = SolleDor.getProjectToken(context);
		// without a token, or while a send task is running, we have to save it in db
		if (solleDorToken == null || solleDorToken.equals("") || SendLocToServerTask.isTaskRunning()) {
			// first store in db
			db.addGeoRecord(location);
			return;
		}

		ArrayList<GeoRecord> records = null;
		// The new record is inserted first so that it joins the oldest-first chunk. For example,
		// 30 stored rows plus this one send the 20 oldest now, and this record waits for a later
		// chunk.
		if (db.getSize() > 0) {
			db.addGeoRecord(location);// this is needed to chunk both this item
										// in db and remaining items
			records = db.getGeoLocRecords(CHUNK_SIZE, true);
		} else {
			records = new ArrayList<GeoRecord>(1);
			records.add(location);

		}

		if (isPhoneOnline()) {

			SendLocToServerTask httpAsyncTask = new SendLocToServerTask(context, this, this, records, solleDorToken,
					solleDorProjToken);
			httpAsyncTask.execute();
		} else if (records.size() == 1) {
			db.addGeoRecord(records.get(0));
		}
	}

	public String getDataSizeString() {
		String summary = "";
		summary = String.format("DB:%d", db.getSize());
		return summary;
	}

	public int getDataSize() {
		return db.getSize();
	}

	@Override
	public void sendSuccesful(ArrayList<GeoRecord> locs) {
		// Deletes every row with a time up to the last record's time, which is the newest in a
		// chunk read in ascending order. It then broadcasts that location under the extra
		// "location".
		if (locs.size() > 0) {
			GeoRecord lastLoc = locs.get(locs.size() - 1);
			long lastSentTime = lastLoc.getLocation().getTime();
			db.deleteLocations(lastSentTime);
			this.intentLastLocationSent.putExtra("location", lastLoc.getLocation());
			context.sendBroadcast(this.intentLastLocationSent);
			if (db.getSize() > 0) {
				ArrayList<GeoRecord> records = db.getGeoLocRecords(CHUNK_SIZE, true);
				if (isPhoneOnline()) {
					String solleDorToken = SolleDor.getToken(context);

					String solleDorProjToken = SolleDor.getProjectToken(context);
					SendLocToServerTask httpAsyncTask = new SendLocToServerTask(context, this, this, records,
							solleDorToken, solleDorProjToken);
					httpAsyncTask.execute();
				}
			}
		}

	}

	@Override
	public void sendError(ArrayList<GeoRecord> locs) {
		if (locs.size() == 1) { // only condition we shall save a failed record
								// is when app is in normal mode and when things
								// get into DB
			db.addGeoRecord(locs.get(0));
		}
	}
}
