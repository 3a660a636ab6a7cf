/*
 * Robolectric tests of WebViewAppBuilderActivity, which loads its url extra into a WebView. The
 * tests reach into the activity's webView and call the shadowed WebViewClient and WebChromeClient
 * callbacks as the WebView would. This covers URL rewriting, SSL errors, back navigation, popup
 * windows, the file chooser, page permission requests, the start-up notification prompt and the
 * rating dialog. Results go back through the shadow activity: started intents are read and
 * answered with receiveResult, and permission prompts are answered by calling
 * onRequestPermissionsResult with the code the activity used. The main looper is idled after each
 * step that posts work.
 */
package com.sylarel.webapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import com.sylarel.webapp.apprating.ReviewDialogFragment
import com.sylarel.webapp.db.PrefsHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewAppBuilderActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume, so the first load and the
     * start-up permission request have already happened when this returns.
     */
    private fun launch(url: String = "https://start.example/"): WebViewAppBuilderActivity {
        val intent = Intent(app, WebViewAppBuilderActivity::class.java).putExtra("url", url).putExtra("title", "t")
        return Robolectric.buildActivity(WebViewAppBuilderActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the chrome client the activity installed, so its callbacks can be invoked directly.
     */
    private fun chrome(activity: WebViewAppBuilderActivity) = shadowOf(activity.webView).webChromeClient

    /**
     * Records whether the page callback fired and with what, so a null answer can be told apart
     * from no answer at all.
     */
    private class Picked : ValueCallback<Array<Uri>> {
        var called = false
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { called = true; this.value = value }
    }

    /**
     * Minimal chooser params. Only the single accept type varies, and it alone decides which menu
     * or intent the activity offers.
     */
    private fun params(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /**
     * A page request for the microphone that keeps what the activity grants, or whether it denied.
     */
    private class AudioRequest : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://start.example/")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>?) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun loadsTheUrlRewritesLinksAndGoesBack() {
        val activity = launch()
        val web = shadowOf(activity.webView)
        assertEquals("https://start.example/", web.lastLoadedUrl)
        val client = web.webViewClient

        // A generator page link gets deviceFrom=android appended and is remembered in
        // appCreatorUrl.
        client.shouldOverrideUrlLoading(activity.webView, "https://studio.example/utility/ai-both-generator/?comingFrom=app&text=abc")
        assertEquals("https://studio.example/utility/ai-both-generator/?comingFrom=app&text=abc&deviceFrom=android", web.lastLoadedUrl)
        assertEquals(web.lastLoadedUrl, activity.appCreatorUrl)
        val login = "https://auth.example/login?frompage=https://studio.example/index/common-session&website=https://studio.example/"
        client.shouldOverrideUrlLoading(activity.webView, login)
        // For this login link, comingFrom=app is appended directly after the trailing slash of the
        // website value.
        assertEquals(login + "comingFrom=app", web.lastLoadedUrl)
        client.shouldOverrideUrlLoading(activity.webView, "https://id.example/authorize?identity_provider=Facebook")
        // A link with the Facebook identity provider switches the WebView to the activity's
        // desktop user agent.
        assertEquals(activity.desktopUserAgent, activity.webView.settings.userAgentString)
        activity.loader!!.visibility = View.VISIBLE
        // The update-email link stops the delayed reload and hides a loader that was visible.
        client.shouldOverrideUrlLoading(activity.webView, "https://auth.example/update-email")
        assertTrue(activity.isDelayedReloadStopped)
        assertEquals(View.GONE, activity.loader!!.visibility)

        var cancelled = false
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        // An expired-certificate error cancels the load and shows a dialog with the matching
        // message. No certificate is needed for that.
        client.onReceivedSslError(activity.webView, handler, SslError(SslError.SSL_EXPIRED, null as SslCertificate?))
        assertTrue(cancelled)
        assertEquals("The certificate has expired.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        web.setCanGoBack(true)
        // Back steps back through the history while the WebView can go back, and finishes the
        // activity once it cannot.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun popupWindowKeepsItsOwnPagesAndHandsTheRestToTheParent() {
        val activity = launch()
        val container = activity.findViewById<FrameLayout>(R.id.container_layout)
        // The WebView hands the new window back through this transport inside the message, so
        // onCreateWindow must fill it and return true.
        val transport = activity.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome(activity).onCreateWindow(activity.webView, false, true, message))
        val popup = transport.webView
        // The popup is added as the first child of the container, built on the activity context,
        // and makes the container visible.
        assertEquals(popup, container.getChildAt(0))
        assertEquals(activity, popup.context)
        assertEquals(View.VISIBLE, container.visibility)

        val popupClient = shadowOf(popup).webViewClient
        // Returning false keeps a terms-of-use page inside the popup. Any other URL is loaded in
        // the main WebView, and the popup is removed from the container.
        assertEquals(false, popupClient.shouldOverrideUrlLoading(popup, "https://site.example/terms-of-use"))
        assertEquals(true, popupClient.shouldOverrideUrlLoading(popup, "https://other.example/page"))
        assertEquals("https://other.example/page", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(0, container.childCount)

        chrome(activity).onCreateWindow(activity.webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, activity.webView.WebViewTransport()))
        // Closing the tracked multiTabPopUp empties the container and hides it.
        chrome(activity).onCloseWindow(activity.multiTabPopUp!!)
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
    }

    @Test
    fun fileChooserCopiesThePickedImageOrAnswersNullOnCancel() {
        val activity = launch()
        val picked = Picked()
        chrome(activity).onShowFileChooser(activity.webView, picked, params("image/*"))
        val chooser = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // An image accept type offers Camera and Documents. Item 1 starts a GET_CONTENT pick of
        // that same type.
        assertEquals(listOf("Camera", "Documents"), shadowOf(chooser).items.map { it.toString() })
        shadowOf(chooser).clickOnItem(1)
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)

        // The picked content is copied rather than passed through. The page gets a new file under
        // the app's FileProvider whose name starts with IMG_ and holds the same bytes.
        val source = File(app.filesDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val uri = FileProvider.getUriForFile(app, "com.sylarel.webapp.provider", source)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        val copy = picked.value!!.single()
        assertEquals("com.sylarel.webapp.provider", copy.authority)
        assertTrue(copy.lastPathSegment!!.startsWith("IMG_"))
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(copy)!!.readBytes())

        val cancelled = Picked()
        chrome(activity).onShowFileChooser(activity.webView, cancelled, params("mp4"))
        val video = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // A video type offers Camera and Gallery instead.
        assertEquals(listOf("Camera", "Gallery"), shadowOf(video).items.map { it.toString() })
        // Cancelling the dialog must still answer the page's callback, with null.
        video.cancel()
        idle()
        assertTrue(cancelled.called)
        assertNull(cancelled.value)

        // a recorded video reaches the page once Android grants the camera, with or without a thumbnail
        val recorded = Picked()
        chrome(activity).onShowFileChooser(activity.webView, recorded, params("mp4"))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        idle()
        // Choosing Camera first requests the camera permission, and the capture intent starts only
        // after the grant is reported back.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test writes into the EXTRA_OUTPUT URI as a camera app would. An empty result intent
        // then delivers exactly that URI to the page.
        app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(4, 5)) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(listOf(output), recorded.value!!.toList())

        // Other types skip the dialog and open ACTION_OPEN_DOCUMENT directly.
        chrome(activity).onShowFileChooser(activity.webView, Picked(), params("application/pdf"))
        val document = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.action)
    }

    @Test
    fun microphoneRequestIsGrantedOrDeniedWithTheAndroidPermission() {
        val activity = launch()
        val request = AudioRequest()
        // An audio capture request leads to a RECORD_AUDIO prompt, and the page request stays
        // pending until the result arrives.
        chrome(activity).onPermissionRequest(request)
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        val granted = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted)
        // A grant forwards only the audio resource to the page.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)

        val refused = AudioRequest()
        chrome(activity).onPermissionRequest(refused)
        // The result reuses the code taken from the first prompt. A denial calls deny and grants
        // nothing.
        val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        assertTrue(refused.denied)
        assertNull(refused.granted)
    }

    @Test
    fun notificationPermissionIsAskedAtStart() {
        val activity = launch()
        val asked = shadowOf(activity).lastRequestedPermission
        // POST_NOTIFICATIONS is requested during launch, without any user action.
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    /**
     * Clears the shared preferences file named _, then applies the given setup through PrefsHelper
     * and launches. The rating dialog is looked up by tag after five seconds of looper time.
     */
    private fun ratingShownAfterFiveSeconds(prefs: PrefsHelper.() -> Unit): ReviewDialogFragment? {
        app.getSharedPreferences("_", 0).edit().clear().commit()
        PrefsHelper(app).prefs()
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return activity.supportFragmentManager.findFragmentByTag(ReviewDialogFragment.TAG) as ReviewDialogFragment?
    }

    @Test
    fun ratingPromptShowsOnlyWhenDueAndRecordsTheChoice() {
        // Saving REVIEW_POINT launches reaches the threshold. With no launches saved, no dialog
        // appears.
        val reachPoint: PrefsHelper.() -> Unit = { repeat(PrefsHelper.REVIEW_POINT) { saveUserAppLaunch() } }
        assertNull(ratingShownAfterFiveSeconds { })
        // Reaching the point is not enough when the app was already reviewed, rating was declined
        // forever, or the popup date is already today.
        assertNull(ratingShownAfterFiveSeconds { reachPoint(); savePref(PrefsHelper.APP_REVIEWED, "true") })
        assertNull(ratingShownAfterFiveSeconds { reachPoint(); savePref(PrefsHelper.DECLINE_RATING_FOREVER, "true") })
        assertNull(ratingShownAfterFiveSeconds { reachPoint(); savePref("review_pop_up_date", getCurrentDate()) })

        // Negative means never again, neutral means later and sets neither flag, and positive
        // marks the app as reviewed.
        val never = ratingShownAfterFiveSeconds(reachPoint)!!
        // Showing the dialog records today's date, so it is not shown again the same day.
        assertTrue(PrefsHelper(app).isUserViewedPopUpToday())
        (never.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(PrefsHelper(app).isUserDeclineRatingForever())

        val later = ratingShownAfterFiveSeconds(reachPoint)!!
        (later.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(false, PrefsHelper(app).isAppReviewed() || PrefsHelper(app).isUserDeclineRatingForever())

        val rate = ratingShownAfterFiveSeconds(reachPoint)!!
        (rate.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(PrefsHelper(app).isAppReviewed())
    }
}
