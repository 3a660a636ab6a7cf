/*
 * Builds and posts one local notification off the main thread. The constructor stores the content
 * and routing data. doInBackground builds a MainActivity intent, wraps it in a PendingIntent and
 * posts the notification on channel "lol", creating that channel first on Android 8.0 and later.
 * When openOnStart is true, tapping the notification hands MainActivity the page, app id, email
 * and app lib id as extras. Any exception is logged and no notification is posted.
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
import android.view.View;

import androidx.core.app.NotificationCompat;

public class NotificationTask extends AsyncTask<Void, Void, Void> {

  private Context context;
  private String title;
  private String text;
  /**
   * Boxed value that doInBackground unboxes, so it must be non-null; a null ends in the catch
   * block with no notification.
   */
  private Boolean openOnStart;
  private int notificationId;
  private String openPage;
  private String appId;
  private String email;
  private String appLibId;

  NotificationTask(Context context, String title, String text, Boolean openOnStart, int notificationId, String openPage, String appId, String email, String appLibId) {

    this.context = context;
    this.notificationId = notificationId;
    this.title = title;
    this.text = text;
    this.openOnStart = openOnStart;
    this.openPage = openPage;
    this.appId = appId;
    this.email = email;
    this.appLibId = appLibId;

  }

  @Override
  protected Void doInBackground(Void... voids) {

    try {
      Intent intent = new Intent(context, MainActivity.class);

      // If MainActivity is already in the task, the activities above it are cleared.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if(openOnStart) {
        intent.putExtra("startEvent", true);
        intent.putExtra("openPage", openPage);
        intent.putExtra("appId", appId);
        intent.putExtra("email", email);
        intent.putExtra("appLibId", appLibId);
      }

      // the caller's id, used both as the PendingIntent request code and the notification id
      Integer pushID = notificationId;
      // FLAG_UPDATE_CURRENT makes a later notification with the same id reuse this PendingIntent
      // but with the new extras. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
      // later.
      PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, pushID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      boolean isRTL = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      Log.d("RTL", "notificationCreation: isRTL:- " + isRTL);
      String titleRTL = "";
      String textRTL = "";
      // Wraps title and text in U+200F right-to-left marks so they lay out right to left even when
      // they start with neutral characters; the fields are overwritten.
      if(isRTL){
        titleRTL = "\u200F" + title + "\u200F";
        textRTL = "\u200F" + text + "\u200F";
        title = titleRTL;
        text = textRTL;
      }


      // The channel id must match the channel created below. The vibration pattern alternates off
      // and on durations in milliseconds: wait 0 ms, then vibrate 300 ms.
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "lol")
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.sylarel_small))
        .setSmallIcon(R.drawable.sylarel_large)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setSound(soundUri)
        .setColor(Color.BLUE)
        .setVibrate(new long[]{0, 300})
        .setContentIntent(pendingNotificationIntent);

      NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Channels exist only from Android 8.0. Creating a channel whose id already exists leaves
      // its settings in place, so this can run for every notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel("lol", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
        if(mNotificationManager != null)
        mNotificationManager.createNotificationChannel(channel);
      }

      // Posting with an id that is already shown replaces that notification.
      if(mNotificationManager != null)
      mNotificationManager.notify(pushID, mBuilder.build());

    } catch (Exception e) {
      Log.e("Notification", "failed to send local notification", e);
    }
    return null;
  }

}
