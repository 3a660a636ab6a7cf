/*
 * Checks how MessageAdapter draws and wires chat rows, using a LiveChatActivity as context and a
 * listener that records each image or file click as a string. bind replaces the adapter's list
 * with one ChatModel, creates a holder, binds position 0 and idles the looper, so each call shows
 * how one model is drawn. The style passed to setStyle applies to every row bound after it. The
 * tests cover text, loader and transfer rows, media rows and their clicks, video thumbnails
 * fetched off the main thread, and links inside message text.
 */
package com.sylarel.livechat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.FrameLayout
import app.chat.model.ChatModel
import app.livechat.messages.MessageAdapter
import com.sylarel.livechat.activity.LiveChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MessageAdapterTest {
    /**
     * The activity is built per test instance, before the adapter field that uses it.
     */
    private val activity = Robolectric.buildActivity(LiveChatActivity::class.java).setup().get()
    private val clicks = mutableListOf<String>()
    /**
     * Clicks are recorded in order as "type url", with image clicks using the word image, so the
     * media test can compare the whole sequence.
     */
    private val adapter = MessageAdapter(activity, object : MessageAdapter.MessageActionListener {
        override fun onImageClick(url: String?) { clicks.add("image $url") }
        override fun onFileOpen(url: String?, type: String?) { clicks.add("$type $url") }
    })

    /**
     * The same view type, 0, is used for every model, so a row's kind comes from the model's
     * fields: binding shows and hides parts of one holder.
     */
    private fun bind(model: ChatModel): MessageAdapter.MessageViewHolder {
        adapter.setMessages(arrayListOf(model))
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(holder, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return holder
    }

    @Test
    fun rowsByKindWithTheStyle() {
        // The checks below show the argument order: agent text colour, agent bubble colour,
        // visitor text colour, visitor bubble colour and font family.
        adapter.setStyle("#112233", "#f0a", "#FFFFFF", "#803899ED", "serif")
        adapter.setAgentName("Ann")

        // A model with a message and no initiate is an agent row. The outer card shows, and the
        // markup becomes spans: bold over Hi (0 to 2) and underline over there (3 to 8). The agent
        // name set above is shown too.
        val html = bind(ChatModel(message = "çb>Hiç/b> çins>thereç/ins>, see the instructions", dateTime = "10:00"))
        assertEquals(View.VISIBLE, html.outerCard.visibility)
        assertEquals(View.GONE, html.innerLayout.visibility)
        val text = html.outerText.text as Spanned
        assertEquals("Hi there, see the instructions", text.toString())
        assertEquals(1, text.getSpans(0, 2, StyleSpan::class.java).size)
        assertEquals(1, text.getSpans(3, 8, UnderlineSpan::class.java).size)
        assertEquals(Color.rgb(0x11, 0x22, 0x33), html.outerText.currentTextColor)
        assertEquals(Color.rgb(0xFF, 0x00, 0xAA), (html.outerCard.background as GradientDrawable).color!!.defaultColor)
        assertEquals(Typeface.create("serif", Typeface.NORMAL), html.outerText.typeface)
        assertEquals("Ann", html.agentNameText.text.toString())
        assertEquals(View.VISIBLE, html.agentNameText.visibility)

        // An empty message with data makes a visitor row in the inner card.
        val visitor = bind(ChatModel(message = "", data = "hello", dateTime = "10:01"))
        assertEquals("hello", visitor.innerText.text.toString())
        assertEquals(View.VISIBLE, visitor.innerCard.visibility)
        assertEquals(View.GONE, visitor.outerCard.visibility)
        assertEquals(Color.WHITE, visitor.innerText.currentTextColor)
        // The alpha 80 of the eight-digit colour reaches the bubble unchanged.
        assertEquals(Color.argb(0x80, 0x38, 0x99, 0xED), (visitor.innerCard.background as GradientDrawable).color!!.defaultColor)

        // initiate "false" makes a row that shows only the loader.
        assertEquals(View.VISIBLE, bind(ChatModel(initiate = "false")).loader.visibility)

        // AGENT_TRANSFER with status 1 shows the transfer progress with the message as its text;
        // status 0 hides it.
        val transfer = bind(ChatModel(initiate = "AGENT_TRANSFER", status = "1", message = "Transferring"))
        assertEquals(View.VISIBLE, transfer.progressLoadingContainer.visibility)
        assertEquals("Transferring", transfer.agentText.text.toString())
        assertEquals(View.GONE, bind(ChatModel(initiate = "AGENT_TRANSFER", status = "0")).progressLoadingContainer.visibility)
    }

    @Test
    fun mediaRowsOpenTheirFiles() {
        adapter.setStyle("#000000", "#EEEEEE", "#FFFFFF", "#3899ED", "")

        // Agent media take the URL from data, and a pdf takes its file name from message. Visitor
        // uploads take the URL from message instead, and a visitor doc takes its name from data.
        val pdf = bind(ChatModel(initiate = "pdf", message = "terms.pdf", data = "https://cdn.example.com/terms.pdf"))
        assertEquals(View.VISIBLE, pdf.pdfCard.visibility)
        assertEquals("terms.pdf", pdf.fileNameText.text.toString())
        pdf.pdfCard.performClick()

        val image = bind(ChatModel(initiate = "image", data = "https://cdn.example.com/a.png"))
        assertEquals(View.VISIBLE, image.userUploadedImage.visibility)
        assertEquals(View.GONE, image.userUploadedVideo.visibility)
        image.userUploadedImage.performClick()

        val video = bind(ChatModel(initiate = "video", data = "https://cdn.example.com/a.mp4"))
        assertEquals(View.VISIBLE, video.userVideoPlayIcon.visibility)
        video.userUploadedVideo.performClick()

        val visitorImage = bind(ChatModel(initiate = "visitorUploadedImage", message = "https://cdn.example.com/v.png"))
        assertEquals(View.VISIBLE, visitorImage.visitorUploadedImage.visibility)
        visitorImage.visitorUploadedImage.performClick()

        val visitorVideo = bind(ChatModel(initiate = "visitorUploadedVideo", message = "https://cdn.example.com/v.mp4"))
        assertEquals(View.VISIBLE, visitorVideo.videoPlayIcon.visibility)
        visitorVideo.visitorUploadedVideo.performClick()

        val doc = bind(ChatModel(initiate = "visitorUploadedDoc", message = "https://cdn.example.com/cv.doc", data = "cv.doc"))
        assertEquals("cv.doc", doc.fileCardText.text.toString())
        assertNotEquals(View.GONE, doc.visitorPdfCard.visibility)
        doc.visitorPdfCard.performClick()

        // The listener gets "image" for both image rows, "video" for both videos, and "pdf" for
        // both the pdf and the .doc upload, each with its URL, in click order.
        assertEquals(listOf(
            "pdf https://cdn.example.com/terms.pdf",
            "image https://cdn.example.com/a.png",
            "video https://cdn.example.com/a.mp4",
            "image https://cdn.example.com/v.png",
            "video https://cdn.example.com/v.mp4",
            "pdf https://cdn.example.com/cv.doc"
        ), clicks)
    }

    @Test
    fun videoFramesAreFetchedOffTheUiThreadAndABadVideoGivesNone() {
        val frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // Results are registered per source: a.mp4 yields the 2 by 2 frame, bad.mp4 throws, and
        // createVideoThumbnail turns that throw into null.
        ShadowMediaMetadataRetriever.addFrame("https://cdn.example.com/a.mp4", HashMap(), 1L, frame)
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("https://cdn.example.com/bad.mp4", HashMap()), IllegalArgumentException("not a video"))
        assertNull(adapter.createVideoThumbnail("https://cdn.example.com/bad.mp4"))

        adapter.setStyle("#000000", "#EEEEEE", "#FFFFFF", "#3899ED", "")
        adapter.setMessages(arrayListOf(ChatModel(initiate = "video", data = "https://cdn.example.com/a.mp4")))
        val video = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(video, 0)
        // No thumbnail is set right after binding, because the frame arrives later from another
        // thread.
        assertNull(video.userUploadedVideo.drawable)
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeping lets the background fetch run, and idling delivers its result to the view. The
        // loop ends when a bitmap appears or after 10 seconds.
        while ((video.userUploadedVideo.drawable as BitmapDrawable?)?.bitmap == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // sameAs compares pixels, so the shown bitmap must match the registered frame.
        assertTrue(frame.sameAs((video.userUploadedVideo.drawable as BitmapDrawable).bitmap))
    }

    @Test
    fun aTappedLinkThatTheAdapterLeavesOpensAsUsual() {
        adapter.setStyle("#000000", "#EEEEEE", "#FFFFFF", "#3899ED", "")
        // The link becomes a single ClickableSpan over "help". The adapter does not handle the tap
        // itself, so clicking it starts ACTION_VIEW with the href.
        val row = bind(ChatModel(message = "See ça href=\"https://help.example.com/\">helpç/a>"))
        val text = row.outerText.text as Spanned
        assertEquals("See help", text.toString())
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(row.outerText)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://help.example.com/", opened.dataString)
    }
}
