/*
 * Checks of CoreNotificationData parsing and of small helpers from the appmakernative package, run
 * under Robolectric so a real Context is available. CoreNotificationData is built straight from a
 * data map. The tests pin down how a price field blanks the message and how the settings field is
 * split on #pushAttr#. They also check how JSON in additionalInfo, the Gstring field, action,
 * isProfileMatched and pageid select internal notification kinds. The second test covers URL
 * checks, asset reads, icon text, RecyclerView layout managers and toast timing.
 */
package com.sylarel.webapp

import android.graphics.Typeface
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sylarel.appmakernative.getReadFileFromAssets
import com.sylarel.appmakernative.isValidURL
import com.sylarel.appmakernative.makeToast
import com.sylarel.appmakernative.setIcon
import com.sylarel.appmakernative.setLayoutManagerGridManager
import com.sylarel.appmakernative.setLayoutManagerHorizontally
import com.sylarel.webapp.utils.WrapContentLinearLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationDataRules() {
        // A price key, even with an empty value, makes the message empty and the message field is
        // ignored.
        val priced = CoreNotificationData(mapOf("price" to "", "message" to "ignored"))
        assertEquals("", priced.notificationMessage)
        // Line breaks are dropped without a space and runs of spaces collapse to one, so the
        // example becomes a single short line.
        assertEquals("Hiyou there", CoreNotificationData(mapOf("message" to "Hi\nyou   there")).provideNotificationMessage())

        // An empty settings string gives no link, page or image, and the sound comes from its own
        // field.
        val plain = CoreNotificationData(mapOf("settings" to "", "sound" to "bell"))
        assertEquals("bell", plain.notificationSound)
        assertFalse(plain.isNotificationForExternalLink() || plain.isNotificationForInternalPage() || plain.isNotificationImageAvailable())

        // The first settings field becomes the sound and the last the sender image. The fields in
        // between make the image, external link and internal page checks all true.
        val full = CoreNotificationData(mapOf(
            "settings" to "chime#pushAttr#https://img.example.com/a.png#pushAttr#https://auction.example.com#pushAttr#socialnetworkrevamp#pushAttr#postId=1&type=2#pushAttr#me",
            "action" to "4"
        ))
        assertEquals("chime", full.notificationSound)
        assertEquals("me", full.senderImage)
        assertTrue(full.isNotificationForExternalLink() && full.isNotificationForInternalPage() && full.isNotificationImageAvailable())
        // isCustomSoundAvailable stays false even with a sound named in settings.
        assertFalse(full.isCustomSoundAvailable())
        // The page field makes both social network checks true. Action 4 marks a taxi
        // notification, and a non-numeric action does not.
        assertTrue(full.isSocialNetworkInternalNotification() && full.isSocialNetworkRevampInternalNotification())
        assertFalse(full.isAuctionInternalNotification())
        assertTrue(full.isTaxiInternalNotification())
        assertFalse(CoreNotificationData(mapOf("action" to "six")).isTaxiInternalNotification())

        // additionalInfo is parsed as JSON. A Twilio notificationType with a roomName counts as
        // messenger, dating call and internal, and senderImageUrl is read as the user image.
        val twilio = CoreNotificationData(mapOf("additionalInfo" to """{"notificationType":"Twilio","roomName":"dating-1","senderImageUrl":"u"}"""))
        assertTrue(twilio.isMessengerInternalNotification() && twilio.isDatingTwilioCallNotification() && twilio.isInternalNotification())
        assertEquals("u", twilio.provideDatingRevampUserImage())
        // Text that is not JSON gives an empty image instead of an error.
        assertEquals("", CoreNotificationData(mapOf("additionalInfo" to "not json")).provideDatingRevampUserImage())
        val untyped = CoreNotificationData(mapOf("additionalInfo" to """{"senderImageUrl":"u"}"""))
        // Without notificationType nothing internal is detected, even though an image URL is
        // present.
        assertFalse(untyped.isInternalNotification() || untyped.isDatingTwilioCallNotification() || untyped.isDatingRevampTwilioCallNotification())
        val roomless = CoreNotificationData(mapOf("additionalInfo" to """{"notificationType":"twilio"}"""))
        // A Twilio type without roomName is treated as neither call kind.
        assertFalse(roomless.isDatingTwilioCallNotification() || roomless.isDatingRevampTwilioCallNotification())

        // Gstring is split on the same separator. With the store user value as the last field, the
        // third field is read as the order id.
        val store = CoreNotificationData(mapOf("Gstring" to "a#pushAttr#b#pushAttr#42#pushAttr#hyperstore_user"))
        assertTrue(store.isHyperStoreInternalNotification())
        assertEquals("42", store.provideHyperStoreOrderId())
        assertTrue(CoreNotificationData(mapOf("isProfileMatched" to "true")).isDatingInternalNotification())
        // An unrecognised pageid does not make a notification internal.
        assertFalse(CoreNotificationData(mapOf("pageid" to "other")).isInternalNotification())
    }

    @Test
    fun utilityHelpers() {
        assertTrue(isValidURL("https://www.example.com/path?q=1"))
        // A URL without a scheme fails, and so does null.
        assertFalse(isValidURL("www.example.com"))
        assertFalse(isValidURL(null))

        assertTrue(getReadFileFromAssets(app, "createapp.json").contains("webapp_options"))
        // A missing asset gives an empty string instead of throwing.
        assertEquals("", getReadFileFromAssets(app, "missing.json"))

        val icon = TextView(app)
        // The escaped text is turned into the character the assertion expects, and the view gets a
        // typeface other than the default.
        setIcon(app, icon, "\\u0041")
        assertEquals("A", icon.text.toString())
        assertNotEquals(Typeface.DEFAULT, icon.typeface)

        val list = RecyclerView(app)
        // Installs a WrapContentLinearLayoutManager with horizontal orientation.
        setLayoutManagerHorizontally(app, list, 0)
        val linear = list.layoutManager as WrapContentLinearLayoutManager
        assertEquals(RecyclerView.HORIZONTAL, linear.orientation)
        setLayoutManagerGridManager(app, list)
        // The grid helper always sets three spans.
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)

        makeToast(app, "Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val toast = shadowOf(ShadowToast.getLatestToast())
        assertFalse(toast.isCancelled)
        // The toast stays up until the main looper advances one second, by which point the helper
        // has cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(toast.isCancelled)
    }
}
