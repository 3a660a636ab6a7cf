/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in preferences and posted to a
 * backend, and only a successful post subscribes the device to a topic. Messages that carry data
 * are wrapped in CoreNotificationData and shown as a high-importance notification, and tapping it
 * opens the first link pulled from the message text. The Retrofit client is created on the first
 * token send and kept in a field, so later sends from the same service instance reuse it.
 */
package com.sylarel.webapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.sylarel.webapp.db.PrefsHelper
import com.sylarel.webapp.utils.getColor
import com.sylarel.webapp.utils.pullLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class MyFirebaseMessagingService : FirebaseMessagingService() {
    var retrofit: Retrofit? = null
    private val channelId = "channel-01"
    private val channelName = "Channel Name"

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.e("newToken", token)

        val db = PrefsHelper(this)

        db.savePref("fcm_token", token)

        sendTokenToServer(token)

    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.e("newToken", message.data.toString())

        // Messages without a data payload are not shown by this code.
        if (message.data.isNotEmpty()) {
            val coreNotificationData =
                CoreNotificationData(message.data)
            showNotification(coreNotificationData)
        }

    }

    private fun showNotification(
        coreNotificationData: CoreNotificationData
    ) {

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O on. Re-creating an existing channel id does not
        // change its importance, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_HIGH
                )
            )
        }

        // Opens the first link found in the notification message
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(pullLinks(coreNotificationData.notificationMessage))
        }

        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later. FLAG_ONE_SHOT lets
        // the intent fire only once. Intents with different URIs do not match each other, so each
        // link gets its own PendingIntent even though the request code is 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
        )

        NotificationCompat.Builder(this, channelId).apply {
            setSmallIcon(R.mipmap.ic_notif)
            setColor(coreNotificationData.notificationColor.getColor())
            // Falls back to the app name when the message carries no title.
            setContentTitle(coreNotificationData.notificationMessageTitle ?: getString(R.string.app_name))
            setContentText(coreNotificationData.notificationMessage)
            setAutoCancel(true)
            setCategory(NotificationCompat.CATEGORY_MESSAGE)
            setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            setContentIntent(pendingIntent)
            setChannelId(channelId)
        }.also {
            // The fixed id 0 means each new notification replaces the one shown before.
            notificationManager.notify(0, it.build())
        }

    }

    /**
     * Reads "fcm_token" from the preferences file "_" and returns "" when the key is absent.
     */
    fun getSavedToken(context: Context): String? {
        val sp = context.getSharedPreferences("_", Context.MODE_PRIVATE)
        return sp.getString("fcm_token", "")
    }

    fun sendTokenToServer(token: String) {

        // An empty token sends no request.
        if (token.isEmpty()) return

        val request = JsonObject()

        try {
            request.addProperty("method", "addDeviceToken")
            request.addProperty("deviceId", getAndroidId())
            request.addProperty("deviceToken", token)
            request.addProperty("deviceType", "Android")
            request.addProperty("appId", "YOUR_APP_ID")
            request.addProperty("userId", "")
            request.addProperty("appVersion", "04Jun24")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.e("request", "sendTokenToServer: $request")

        // Serializes the JSON object to text and sends it with an application/json media type.
        val body = RequestBody.create(MediaType.parse("application/json"), request.toString())

        if (retrofit == null) {
            retrofit = RetrofitInstance().getRetrofitInstance()
        }

        val apiService = retrofit?.create(SendFCMTokenService::class.java)
        // An @Url value that is an absolute URL overrides the Retrofit base URL, so this call goes
        // to this host and not BASE_URL.
        val call = apiService?.sendNotificationToken("https://api.backend.example/webservices/v2/service.php", body)

        // enqueue runs the call asynchronously. On Android the callbacks arrive on the main
        // thread. isSuccessful means an HTTP status from 200 to 299, and only then is the topic
        // subscribed.
        call?.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.isSuccessful) {
                    Log.e("token", "onResponse: isSuccessful")
                    firebaseTopicSubscription("YOUR_APP_ID")
                } else Log.e("token", "onResponse: Fail")
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                t.printStackTrace()
            }
        })
    }

    /**
     * ANDROID_ID can be null or the lookup can throw, and both cases yield "".
     */
    fun getAndroidId(): String {
        return try {
            Settings.Secure.getString(
                this.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun firebaseTopicSubscription(topic: String) {
         // subscribeToTopic returns a Task, and the result is only logged from its completion
         // listener.
         CoroutineScope(Dispatchers.IO).launch {
             Firebase.messaging.subscribeToTopic(topic).addOnCompleteListener { task ->
                 var msg = "Subscribed"
                 if (!task.isSuccessful) {
                     msg = "Subscribe failed"
                 }
                 Log.e("subscribeToTopic", msg)
             }
         }
     }
}
