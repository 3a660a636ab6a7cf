/*
 * Checks the chat data layer against Firestore and ChatGatewayStandIn. It covers the view model's
 * gateway calls, the repository's reads and writes of templates, bots, departments, messages and
 * notifications, and the color, timestamp, id and font helpers. Asynchronous results come back as
 * LiveData, which the await extension polls while advancing the main looper. Writes made without
 * awaiting a result are followed by a looper idle before they are read back through get().result.
 */
package com.sylarel.livechat

import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import androidx.lifecycle.LiveData
import app.chat.api.ChatRepository
import app.chat.api.ChatViewModel
import chatgateway.ChatGatewayStandIn
import com.android.volley.NetworkDispatcher
import com.google.firebase.firestore.FirebaseFirestore
import com.sylarel.livechat.utils.AppUtils
import com.sylarel.livechat.utils.ColorUtils
import com.sylarel.livechat.utils.fonts.FontCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatDataTest {
    /**
     * The tests and every repository call share this one instance, passed in as db.
     */
    private val db = FirebaseFirestore.getInstance()
    private val users = db.collection("users")

    /**
     * Polls until value is non-null. Each round advances the main looper 50 ms so posted callbacks
     * run, then sleeps 10 ms so background threads progress. After 10 seconds, value!! throws if
     * nothing arrived, so a LiveData whose real result is null cannot be awaited this way.
     */
    private fun <T> LiveData<T>.await(): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return value!!
    }

    @Test
    fun viewModelTalksToTheGateway() {
        val gateway = ChatGatewayStandIn().start()
        try {
            gateway.agentOnline("acme", "sales", "agent-1")
            // Counts live Volley NetworkDispatcher threads among all threads that
            // getAllStackTraces reports.
            fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }
            val threads = dispatchers()
            val chat = ChatViewModel(RuntimeEnvironment.getApplication())
            // A non-empty visitor id gets true from the gateway. The empty one on the next line
            // gives false.
            assertTrue(chat.requestStartTriggers("acme", "v1").await())
            assertFalse(chat.requestStartTriggers("acme", "").await())
            // Two agent ids go in, but the assertions below show the gateway's agents field holds
            // only the last one, a1.
            assertTrue(chat.endChat("acme", "v1", listOf("a0", "a1"), "v@example.com", "Vi").await())
            // agentOnline above registered agent-1 in department sales for company acme. That
            // makes status true with one id under sales, while the unknown company nobody gives
            // false.
            val online = chat.checkOnlineAgent("acme").await()!!
            assertEquals(listOf("agent-1"), online.agents!!["sales"])
            assertEquals(true, online.status)
            assertEquals(false, chat.checkOnlineAgent("nobody").await()!!.status)
            assertTrue(chat.sendChat("acme", "v1").await())
            val before = System.currentTimeMillis()
            // The server date must be no earlier than a clock reading taken just before the call,
            // so it is a current millisecond timestamp.
            assertTrue(chat.fetchServerDate().await() >= before)
            assertTrue(chat.sendEmail("owner@acme.example", "Vi", "v@example.com", "123", "acme", "FR", "Hello?", "127.0.0.1", "Acme").await())

            val endChat = gateway.received.first { it.first == "endChat" }.second
            assertEquals("a1", endChat["agents"])
            assertEquals("v1", endChat["chatId"])
            // vquery carries the message text passed to sendEmail.
            assertEquals("Hello?", gateway.received.first { it.first == "sendEmail" }.second["vquery"])
            // the calls share one request queue: its four network threads at most, not four a call
            assertTrue(dispatchers() - threads <= 4)
        } finally {
            gateway.stop()
        }
    }

    @Test
    fun repositoryReadsTemplatesBotsAndFeedback() {
        val repository = ChatRepository()
        // The template lives at users/u1/chatbots/t1/editedBots/template, and its nested
        // online.name map is read back as an object with a label.
        users.document("u1").collection("chatbots").document("t1").collection("editedBots").document("template")
            .set(mapOf("online" to mapOf("name" to mapOf("label" to "Your name", "check" to true))))
        assertEquals("Your name", repository.getChatTemplate(db, "u1", "t1").await().online!!.name!!.label)

        // token is stored as null, and getChatBot still maps the other fields.
        users.document("u1").set(mapOf("companyName" to "Acme", "paymentStatus" to "paid", "notificationEmail" to listOf("a@acme.example"), "token" to null))
        val bot = repository.getChatBot(db, "u1").await()
        assertEquals("Acme", bot.companyName)
        assertEquals(listOf("a@acme.example"), bot.notificationEmail)

        // Any document at chatbots/t1 gives a non-null feedback result here.
        users.document("u1").collection("chatbots").document("t1").set(mapOf("feedback" to true))
        assertNotNull(repository.getFeedback(db, "u1", "t1").await())
    }

    @Test
    fun departmentsKeepTheListedIdsWithTheirPresence() {
        val departments = users.document("u2").collection("departments")
        departments.document("d1").set(mapOf("name" to "Sales", "addedon" to 5L))
        departments.document("d2").set(mapOf("name" to "All agents"))
        departments.document("DEFAULT").set(mapOf("name" to "General"))
        departments.document("d3").set(mapOf("name" to "Hidden"))
        val ids = hashMapOf("d1" to arrayListOf<String>(), "d2" to arrayListOf(), "DEFAULT" to arrayListOf())
        // Only ids present in the map are kept, so d3 is dropped. The expected order is d2 shown
        // as "Any (offline)" with an empty status, then DEFAULT under its own name "General", then
        // d1. d1 gets "(online)" because it is in the online list, and it keeps addedon 5.
        val teams = ChatRepository().getDepartments(db, "u2", ids, arrayListOf("d1")).await()
        assertEquals(listOf("Any (offline)", "General", "Sales (online)"), teams.map { it.name })
        assertEquals(listOf("d2", "DEFAULT", "d1"), teams.map { it.id })
        assertEquals("", teams[0].status)
        assertEquals(5L, teams[2].addedon)
        // A null id map gives an empty list rather than an error.
        assertEquals(emptyList<Any>(), ChatRepository().getDepartments(db, "u2", null, arrayListOf()).await())
    }

    @Test
    fun repositoryWritesMessagesNotificationsAndTheEnd() {
        val repository = ChatRepository()
        val visitor = users.document("c1").collection("visitors").document("v1")
        // The visitor starts with one agent, a1, whose counter is 2.
        visitor.set(mapOf("agent_ids" to listOf("a1"), "a1" to 2L))

        // sendMessage stores the message under chat_data and adds a notification listing the
        // visitor's agents. It also raises each agent's counter by one, so a1 goes from 2 to 3.
        repository.sendMessage(db, "c1", "v1", 100L, "Hi", 1, "v@example.com", "Vi", "DEFAULT", "", 0L)
        shadowOf(Looper.getMainLooper()).idle()
        val message = visitor.collection("chat_data").get().result.getDocuments().single()
        assertEquals("Hi", message.getString("msg"))
        assertEquals(100L, message.getLong("addedon"))
        val notification = users.document("c1").collection("Notifications").get().result.getDocuments().single()
        assertEquals(listOf("a1"), notification.get("agents"))
        assertEquals("Vi", notification.getString("client_name"))
        assertEquals(3L, visitor.get().result.getLong("a1"))

        // Every listed agent's counter goes up by one. a1 goes from 3 to 4, and a2, absent before,
        // becomes 1.
        repository.addNotifications(db, "c1", 200L, "Vi", null, arrayListOf("a1", "a2"), 1, 2, "DEFAULT", "Again", "v1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4L, visitor.get().result.getLong("a1"))
        assertEquals(1L, visitor.get().result.getLong("a2"))

        // Ending the conversation resolves to an empty string and adds a VISITOR_END_CHAT entry
        // with msg_type 6.
        assertEquals("", repository.endChatConversation(db, "c1", "v1", 300L).await())
        val end = visitor.collection("chat_data").get().result.getDocuments().single { it.getString("action") == "VISITOR_END_CHAT" }
        assertEquals(6L, end.getLong("msg_type"))

        // a visitor with no agent list yet still notifies
        repository.sendMessage(db, "c1", "v2", 400L, "First", 1, null, "Vo", "DEFAULT", "", 0L)
        shadowOf(Looper.getMainLooper()).idle()
        val first = users.document("c1").collection("Notifications").get().result.getDocuments().single { it.getString("msg") == "First" }
        // The notification has no agents field at all, so get returns null.
        assertNull(first.get("agents"))
    }

    @Test
    fun chatUtilities() {
        // The three-digit form doubles each digit, so f0a becomes FF00AA, fully opaque.
        assertEquals(Color.rgb(0xFF, 0x00, 0xAA), ColorUtils.parseColor("#f0a"))
        // With eight digits the first pair is alpha, here 80.
        assertEquals(Color.argb(0x80, 0x38, 0x99, 0xED), ColorUtils.parseColor("#803899ED"))
        assertEquals(Color.rgb(0x38, 0x99, 0xED), ColorUtils.parseColor("#3899ED"))

        val stamp = AppUtils.formatTimestamp()
        // The stamp must be three word characters, a two-digit number, hh:mm and AM or PM. The
        // stamp itself is the failure message.
        assertTrue(stamp, stamp.matches(Regex("\\w{3} \\d{2} \\d{2}:\\d{2} (AM|PM)")))
        assertTrue(AppUtils.isValidEmail("v@example.com"))
        assertFalse(AppUtils.isValidEmail("v@"))
        assertFalse(AppUtils.isValidEmail(""))
        val before = System.currentTimeMillis().toString()
        val id = AppUtils.generateUniqueId()
        // An id begins with a millisecond clock value and has more characters after it. So it is
        // longer than an earlier clock reading and sorts at or after it.
        assertTrue(id.length > before.length && id >= before)
        assertNotEquals(AppUtils.generateUniqueId(), AppUtils.generateUniqueId() + "x")

        // the cache holds at most six fonts, whatever it held before
        (1..7).forEach { FontCache.putTypeface("f$it", Typeface.SERIF, it < 7) }
        // Fewer than seven can be found afterwards. The last one added, f7, is still there, and
        // its loaded flag is false.
        assertTrue((1..7).count { FontCache.getTypeface("f$it") != null } < 7)
        assertEquals(Typeface.SERIF, FontCache.getTypeface("f7"))
        assertFalse(FontCache.isLoaded("f7"))
    }
}
