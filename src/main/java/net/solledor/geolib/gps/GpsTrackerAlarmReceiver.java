package net.solledor.geolib.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import net.solledor.geolib.SolleDor;
import net.solledor.geolib.data.DataHandler;
import net.solledor.geolib.types.GeoRecord;
import net.solledor.geolib.utils.Scheduler;

/**
 * One tick of location tracking, fired by the alarm that Scheduler sets: it sets the next alarm,
 * records and announces the wake-up, then takes one GPS fix, announces it and hands it to the
 * DataHandler for upload.
 */
public class GpsTrackerAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "GpsTrackerAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        track(context.getApplicationContext());
    }

    public static void track(final Context context) {
        Scheduler.setNextAlarm(context);

        context.getSharedPreferences("SolleDor", Context.MODE_PRIVATE).edit()
                .putLong(SolleDor.ACTION_LAST_WAKEUP, System.currentTimeMillis()).commit();
        context.sendBroadcast(new Intent(SolleDor.ACTION_LAST_WAKEUP));

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Intent newLocation = new Intent(SolleDor.ACTION_NEW_LOCATION);
                    newLocation.putExtra("location", location);
                    context.sendBroadcast(newLocation);
                    DataHandler.getInstance(context).pushLocation(new GeoRecord(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "No GPS fix can be asked for: " + e.getMessage());
        }
    }
}
