/*
 * Exercises the live chat screens under Robolectric: sending visitor messages, opening links from
 * chat rows, the image viewer and the chat web view. A ChatGatewayStandIn is started for each test
 * instance and stopped after it. Helpers build the activity and idle the main looper, type into
 * the input and press send, and poll a condition while advancing the looper and sleeping so work
 * on other threads can land. Results are checked in the views, in the gateway's log of requests,
 * in Firestore under the company's visitors and notifications, and in the intents the activities
 * start.
 */
package com.sylarel.livechat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.livechat.core.R
import app.base.R as BaseR
import chatgateway.ChatGatewayStandIn
import com.google.firebase.firestore.FirebaseFirestore
import com.sylarel.livechat.activity.ChatLinkListener
import com.sylarel.livechat.activity.ImageViewActivity
import com.sylarel.livechat.activity.LiveChatActivity
import com.sylarel.livechat.activity.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveChatActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Starting the gateway in a field gives each test a fresh one before it runs, since JUnit
     * creates one instance per test method.
     */
    private val gateway = ChatGatewayStandIn().start()

    @After
    fun stopGateway() = gateway.stop()

    /**
     * Polls for up to 10 seconds, advancing the looper 50 ms and sleeping 20 ms a round. It then
     * asserts the condition once more, so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Idling after setup lets work posted during creation run before the test touches the views.
     */
    private fun launchChat() = Robolectric.buildActivity(LiveChatActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun send(activity: LiveChatActivity, text: String) {
        activity.findViewById<EditText>(R.id.message_input).setText(text)
        activity.findViewById<android.view.View>(R.id.send_button).performClick()
        // Idling lets updates posted by the click reach the views before they are read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun visitorMessagesShowAreStoredAndReachTheGateway() {
        val activity = launchChat()
        send(activity, "Hello")
        // A message of only spaces is dropped: the list below holds just the other two messages.
        send(activity, "   ")
        send(activity, "Any agent there?")

        val list = activity.findViewById<RecyclerView>(R.id.messages)
        // The list is laid out by hand so its rows are bound; without a layout pass childCount
        // stays 0.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_inside).text.toString() }
        assertEquals(listOf("Hello", "Any agent there?"), shown)

        // Two sendchat requests are expected, one per non-blank message. The last request's body
        // is exactly the company id and the stored visitor id.
        waitFor { gateway.received.count { it.first == "sendchat" } == 2 }
        // The visitor id is read from the live_chat preferences, where the activity keeps it.
        val visitorId = app.getSharedPreferences("live_chat", 0).getString("visitor_id", null)!!
        assertEquals(mapOf("ownerId" to LiveChatActivity.COMPANY_ID, "visitorId" to visitorId), gateway.received.last().second)
        val company = FirebaseFirestore.getInstance().collection("users").document(LiveChatActivity.COMPANY_ID)
        val stored = company.collection("visitors").document(visitorId).collection("chat_data").get().result.getDocuments()
        // Sets are compared because the order of the stored documents is not part of the check.
        assertEquals(setOf("Hello", "Any agent there?"), stored.map { it.getString("msg") }.toSet())
        val notified = company.collection("Notifications").get().result.getDocuments()
        // Only notifications whose alias is the company id are counted.
        assertEquals(setOf("Hello", "Any agent there?"), notified.filter { it.getString("alias") == LiveChatActivity.COMPANY_ID }.map { it.getString("msg") }.toSet())
    }

    @Test
    fun chatLinksOpenTheImageTheDocumentOrTheWebView() {
        val activity = launchChat()
        val links = ChatLinkListener(activity)
        // An image link starts ImageViewActivity with the URL in imagePath.
        links.onImageClick("https://cdn.example.com/a.png")
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewActivity::class.java.name, image.component!!.className)
        assertEquals("https://cdn.example.com/a.png", image.getStringExtra("imagePath"))

        // A pdf first asks for READ_EXTERNAL_STORAGE and starts no ACTION_VIEW intent. Only after
        // the grant is delivered does a view intent with the document URL start.
        links.onFileOpen("https://cdn.example.com/doc.pdf", "pdf")
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity?.action)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val document = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, document.action)
        assertEquals("https://cdn.example.com/doc.pdf", document.dataString)

        links.onFileOpen("https://cdn.example.com/v.mp4", "video")
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, video.component!!.className)
        assertEquals("video", video.getStringExtra("type"))
    }

    @Test
    fun imageViewerShowsThePlaceholderThenTheImage() {
        val png = File(app.filesDir, "shot.png")
        // A real 4 by 4 PNG on disk gives the viewer a file it can decode.
        png.outputStream().use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, ImageViewActivity::class.java).putExtra("imagePath", png.absolutePath)
        val activity = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()
        val view = activity.findViewById<ImageView>(BaseR.id.image_view)
        // Right after setup the view shows the placeholder resource. waitFor then requires it to
        // be replaced by a drawable not made from that resource within 10 seconds.
        assertEquals(BaseR.drawable.placeholder, shadowOf(view.drawable).createdFromResId)
        waitFor { shadowOf(view.drawable).createdFromResId != BaseR.drawable.placeholder }
    }

    @Test
    fun chatWebViewLoadsMediaDirectlyAndDocumentsThroughTheViewer() {
        fun open(type: String): WebViewActivity {
            val intent = Intent(app, WebViewActivity::class.java).putExtra("path", "https://cdn.example.com/f").putExtra("type", type)
            return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        }
        fun web(activity: WebViewActivity) = shadowOf(activity.findViewById<WebView>(BaseR.id.web_view))
        // Type url loads the path as given.
        assertEquals("https://cdn.example.com/f", web(open("url")).lastLoadedUrl)
        val doc = open("pdf")
        // Other types, pdf here, load through the docs.google.com viewer with the path appended
        // unencoded.
        assertEquals("https://docs.google.com/viewer?url=https://cdn.example.com/f", web(doc).lastLoadedUrl)

        // With history, back calls goBack once and the activity stays open. Without history, back
        // finishes the activity.
        web(doc).setCanGoBack(true)
        doc.onBackPressed()
        assertEquals(1, web(doc).goBackInvocations)
        web(doc).setCanGoBack(false)
        doc.onBackPressed()
        assertTrue(doc.isFinishing)
    }
}
