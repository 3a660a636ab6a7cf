/*
 * Robolectric tests for the push path. A data-only RemoteMessage is fed straight into
 * MyFirebaseMessagingService.onMessageReceived, and the posted notification is read back from the
 * shadow NotificationManager. A new token is followed to a local socket that is set as the HTTPS
 * proxy. CoreFirebaseUtil is checked to keep one messaging instance per sender id. Each helper
 * builds a fresh service through Robolectric, so create() has run before any callback is called.
 */
package com.sylarel.webapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a new service and drives it through create() every time, so no helper call shares an
     * instance with another.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * Packs the pairs as FCM data fields on a message with no notification payload, so everything
     * shown must come from the data map.
     */
    private fun push(vararg data: Pair<String, String>) = service().onMessageReceived(
        RemoteMessage.Builder("1234567890@fcm.googleapis.com").apply { data.forEach { addData(it.first, it.second) } }.build()
    )

    /**
     * Reads the notification with id 0. The second push in the first test must land on the same id
     * for its assertions to see it.
     */
    private fun shown() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(0)

    @Test
    fun pushDataBecomesANotificationWithItsLink() {
        push("title" to "Sale", "message" to "New offers at https://shop.example.com/offers today")
        val notification = shown()
        assertEquals("Sale", shadowOf(notification).contentTitle)
        assertEquals("New offers at https://shop.example.com/offers today", shadowOf(notification).contentText)
        // The data carries no color, and the notification is expected to keep the default one.
        assertEquals(NotificationCompat.COLOR_DEFAULT, notification.color)
        // The tap intent must be a VIEW of the URL found inside the message text, ending at the
        // space that follows it.
        val link = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://shop.example.com/offers", link.dataString)

        push("price" to "9.99")
        // With no title field the app name is used as the title, and a price field becomes the
        // text.
        assertEquals(app.getString(R.string.app_name), shadowOf(shown()).contentTitle)
        assertEquals("9.99", shadowOf(shown()).contentText)
    }

    @Test
    fun newTokenIsSavedAndPostedToTheBackend() {
        // The backend is not on this machine: a local proxy sees where the token goes.
        val proxy = ServerSocket(0)
        // Completed with the first request line the proxy reads. get() with a timeout keeps the
        // test from hanging if nothing connects.
        val request = CompletableFuture<String>()
        // Accepts one connection only, on a background thread, so that onNewToken can run on the
        // test thread.
        thread { proxy.accept().use { request.complete(it.getInputStream().bufferedReader().readLine()) } }
        // Saved so the finally block can restore the JVM-wide property, which would otherwise send
        // later HTTPS traffic to a closed port.
        val previous = System.getProperty("https.proxyPort")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        try {
            val service = service()
            service.onNewToken("token-1")
            assertEquals("token-1", service.getSavedToken(app))
            // An HTTPS client that goes through a proxy first sends CONNECT host:port. That line
            // alone shows which backend host was targeted, with no TLS or real server involved.
            assertEquals("CONNECT api.backend.example:443 HTTP/1.1", request.get(10, TimeUnit.SECONDS))
        } finally {
            System.setProperty("https.proxyPort", previous)
            proxy.close()
        }
    }

    @Test
    fun oneFirebaseAppPerSenderId() {
        // what FirebaseInitProvider does when the app starts on a device (Robolectric creates providers lazily)
        FirebaseApp.initializeApp(app)
        // Sender 111 gets its own FirebaseApp named after the id, and a second call must return
        // the very same instance.
        val first = CoreFirebaseUtil.provideFirebaseMessaging(app, "111")
        assertNotNull(first)
        assertSame(first, CoreFirebaseUtil.provideFirebaseMessaging(app, "111"))
        assertEquals("111", FirebaseApp.getInstance("core_firebase_app_111").options.gcmSenderId)
        // A different sender id yields a different instance, while the default app keeps the
        // sender id from resources.
        assertNotEquals(first, CoreFirebaseUtil.provideFirebaseMessaging(app, "222"))
        assertEquals(app.getString(R.string.gcm_defaultSenderId), FirebaseApp.getInstance().options.gcmSenderId)
    }
}
