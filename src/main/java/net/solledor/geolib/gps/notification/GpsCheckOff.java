/*
 * When location providers change and the GPS provider is off, this receiver posts a notification
 * asking the user to turn GPS on. It does nothing unless SolleDor.getNotificationGpsOff() is true.
 * Tapping the notification opens the activity class that SolleDor.getCls() returns.
 */
package net.solledor.geolib.gps.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import net.solledor.geolib.SolleDor;

public class GpsCheckOff extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SolleDor.getNotificationGpsOff())
            return;

        //reacts only to location provider changes
        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsStatus) {


                Intent in = new Intent(context, SolleDor.getCls());

                // The request code is the current time truncated to int, so successive alerts get
                // distinct PendingIntents instead of matching an earlier one. Flags 0 means no
                // update or cancel behaviour is requested.
                PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), in, 0);

                Notification noti = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    noti = new Notification.Builder(context)
                            .setContentTitle("Please, turn on GPS")
                            .setContentText("SolleDor")
                            .setSmallIcon(SolleDor.getIcon())
                            .setContentIntent(pIntent)
                            .build();
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                noti.flags |= Notification.FLAG_AUTO_CANCEL;

                // The fixed id 0 makes each new alert replace the previous one, so at most one GPS
                // reminder is shown at a time.
                notificationManager.notify(0, noti);
            }
        }
    }
}
