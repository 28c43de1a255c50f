/*
 * Turns a broadcast carrying a Sentence into a posted system notification. onReceive passes the
 * intent to the intent overload, which pulls out the sentence and the optional
 * NotificationSentence and NotificationTitle extras and calls the four-argument overload. That
 * overload fills in defaults, builds a PendingIntent that opens Main with the sentence, and posts
 * the notification under a fixed id.
 */
package cc.zalroria.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import cc.zalroria.R;
import cc.zalroria.activities.Main;
import cc.zalroria.android.CCApplication;
import cc.zalroria.types.Sentence;

/**
 * Builds a notification from the Sentence carried in the CCApplication.INTENT_SENTENCE extra of the broadcast.
 */
public class MakeNotificationReceiver extends BroadcastReceiver
{

    private String LOG_TAG = getClass().getCanonicalName();
    @Override
    public void onReceive(Context _context, Intent _intent)
    {
        Log.i(LOG_TAG, "Received notification with intent" + _intent);
        makeCCNotification(_intent,_context);
    }



    /**
     * Does nothing when the intent is null or lacks the sentence extra; the text and title stay
     * null when their extras are absent, so the next overload can supply defaults.
     */
    public void makeCCNotification(Intent _intent, Context  _context)
    {
        if((_intent != null) && (_intent.hasExtra(CCApplication.INTENT_SENTENCE)))
        {
            Sentence sentence = (Sentence)_intent.getExtras().getParcelable(CCApplication.INTENT_SENTENCE);
            String notificationSentence=null;
            if(_intent.hasExtra("NotificationSentence"))
            {
                notificationSentence = _intent.getExtras().getString("NotificationSentence");
            }
            String notificationTitle = null;
            if(_intent.hasExtra("NotificationTitle"))
            {
                notificationTitle=_intent.getExtras().getString("NotificationTitle");
            }
            makeCCNotification(sentence,notificationSentence,notificationTitle,_context);
        }
    }

    /**
     * A null text falls back to the sentence's toString and a null title to the app_name string,
     * so only the sentence is required.
     */
    public void makeCCNotification(Sentence sentence, String notificationSentence, String notificationTitle, Context  _context)
    {
        CCApplication ccApp = (CCApplication)_context.getApplicationContext();

        if(notificationSentence == null)
        {
            notificationSentence = sentence.toString();
        }
        if(notificationTitle == null)
        {
            notificationTitle = ccApp.getString(R.string.app_name);
        }
        int icon = R.drawable.notification_icon;
        CharSequence tickerText = notificationSentence;
        long when = System.currentTimeMillis();
        // The sound is addressed as a raw resource of this package, by its resource id.
        Uri notisound_uri=Uri.parse("android.resource://cc.zalroria/" + R.raw.cat_sound_1);

        // Get Access to the notification manager of the system
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) ccApp.getSystemService(ns);

        // Make the intent that will ultimately be resolved when the Notification is clicked.
        Intent notificationIntent = new Intent(_context, Main.class);
        notificationIntent.putExtra(CCApplication.INTENT_SENTENCE, (Parcelable)sentence);
        // The opened Main activity is kept out of the back stack and out of the recent-apps list.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping opens Main with the sentence of the latest notification.
        PendingIntent contentIntent =  PendingIntent.getActivity(ccApp, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // create the Notification object and post it; a newer one replaces it.
        @SuppressWarnings("deprecation")
        Notification notification = new Notification.Builder(ccApp).setSmallIcon(icon).setTicker(tickerText)
                .setWhen(when).setContentTitle(notificationTitle).setContentText(notificationSentence)
                .setContentIntent(contentIntent).setSound(notisound_uri).setAutoCancel(true).build();
        mNotificationManager.notify(0, notification);
    }

    public void makeCCNotification(Sentence sentence, Context  _context)
    {
        makeCCNotification(sentence, null, null,_context);
    }
}
