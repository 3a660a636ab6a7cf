/*
 * Posts one local notification from the AsyncTask background thread. The constructor stores all
 * values, and running the task triggers doInBackground. That method builds an intent that opens
 * MainActivity, adding page, app, email and library extras only when startEvent is true. It wraps
 * the intent in a PendingIntent, makes sure channel "lol" exists on Android O and later, and posts
 * the notification under the caller's id. Any exception is logged rather than thrown, so the
 * caller gets no failure signal.
 */
package com.mivolix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
* Posts a local Android notification in the background.
*/
 public class NotifyLocalServiceManager extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    /**
     * Holds the notifId argument, which serves as both the notification id and the PendingIntent
     * request code.
     */
    private int timer;
    private String title,email,body,appId,appLibId;
    private Boolean startEvent;
    private String openPage;

    /**
     * Posting again with the same notifId replaces the notification already shown under that id.
     */
    NotifyLocalServiceManager(Context context, String title, String body, Boolean startEvent, int notifId, String openPage, String app_id, String userEmail, String appLibId) {
        mContext = context;
        timer = notifId;
        this.title = title;
        this.body = body;
        this.startEvent = startEvent;
        this.openPage = openPage;
        this.appId = app_id;
        this.email=userEmail;
        this.appLibId = appLibId;


    }

    @Override
    protected Void doInBackground(Void... nothing) {
        try {
            Intent i = new Intent(mContext, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // startEvent is a boxed Boolean, so a null value throws here; the catch below logs it
            // and nothing is posted.
            if (this.startEvent) {
                i.putExtra("startEvent", true);
                i.putExtra("openPage", this.openPage);
                i.putExtra("appId", this.appId);
                i.putExtra("email", this.email);
                i.putExtra("appLibId", this.appLibId);

            }
             Log.d("Notif Notify",this.openPage+" "+this.appId+" "+this.email);
            // The caller's id; it is also the PendingIntent request code, so each notification
            // keeps its own extras.
            int notification_id = timer;
            // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE stops the receiver from changing the intent.
            PendingIntent pIntent = PendingIntent.getActivity(mContext, notification_id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The channel id "lol" must match the channel created below, or Android O and later
            // will not show the notification. The vibration pattern {0, 300} means no delay, then
            // a 300 ms buzz.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,"lol")
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sylarel_small))
                    .setSmallIcon(R.drawable.sylarel_small)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setColor(Color.BLUE)
                    .setVibrate(new long[] { 0, 300 })
                    .setContentIntent(pIntent);
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
               // The channel is created before notify, and creating an existing channel again does
               // not duplicate it.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("lol", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(channel);
                    }
                }
            if (mNotificationManager != null) {
               mNotificationManager.notify(notification_id, mBuilder.build());
            }
        } catch (Exception e) {
            Log.e("Notification", "failed to send local notification", e);
        }

        return null;
    }
}
