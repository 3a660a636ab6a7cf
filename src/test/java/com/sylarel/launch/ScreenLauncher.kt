/*
 * Renders three app screens under Robolectric for inspection. The first is the splash flow, which
 * is given its URL config in Firestore and then opens the next activity. The second is the main
 * screen. The third is the live chat, opened through the purchase module and sent one message.
 * Each test hands its activity to show, which idles the main looper and lays the window out at
 * 1080 by 1920. show then prints the visible text tree and any showing dialog, and saves a PNG
 * named after the screen. The live chat test starts ChatGatewayStandIn first and stops it in
 * finally, so the server does not outlive the test.
 */
package com.sylarel.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import app.livechat.core.R as ChatR
import chatgateway.ChatGatewayStandIn
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.firestore.FirebaseFirestore
import com.mivolix.InAppPurchasePackage
import com.sylarel.livechat.activity.LiveChatActivity
import org.robolectric.RuntimeEnvironment
import com.sylarel.webapp.MainActivity
import com.sylarel.webapp.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts each program under Robolectric (the host here), prints what its screen shows and writes
 * a screenshot to target/screens. Not part of the test run: README names the commands.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {

    @Test
    fun splash() {
        // the document that the app's backend holds in Firestore
        FirebaseFirestore.getInstance().collection("app_config").document("urls_config").set(
            mapOf("app_maker_url" to mapOf("url" to "https://www.builder.example/app-builder/appmaker"),
                "language_based_url" to listOf(mapOf("lang" to "else", "url" to "https://www.builder.example/ai-app-generator")))
        )
        // The config document is written before the splash is built, so it is already in place
        // when the splash runs.
        val splash = show(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), "splash")
        var next: Intent? = null
        // The loop advances the looper clock 200 ms a round until the splash starts another
        // activity or 10 real seconds pass. If nothing starts, next stays null and the !! below
        // throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            next = shadowOf(splash).nextStartedActivity
        }
        println("SplashActivity opened ${next!!.component!!.shortClassName} with url=${next.getStringExtra("url")}")
        // The next activity is built from the captured intent itself, so it receives the same url
        // extra the splash passed.
        show(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get(), "web_app_builder")
    }

    @Test
    fun main() {
        show(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "main")
    }

    @Test
    fun liveChat() {
        val gateway = ChatGatewayStandIn().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // the React Native side opens the chat through InAppPurchase.startZopiumChat
            val context = ReactApplicationContext(app)
            // single() requires the package to create exactly one module.
            val purchase = InAppPurchasePackage().createNativeModules(context).single()
            // startZopiumChat is reached by reflection with three String arguments, as the
            // JavaScript side calls it. It starts the chat from the application context, where the
            // next line reads the intent back.
            purchase.javaClass.getDeclaredMethod("startZopiumChat", String::class.java, String::class.java, String::class.java)
                .apply { isAccessible = true }.invoke(purchase, "Visitor", "visitor@example.com", "1")
            // Building the chat from that intent carries the module's extras into
            // LiveChatActivity.
            val chat = show(Robolectric.buildActivity(LiveChatActivity::class.java, shadowOf(app).nextStartedActivity).setup().get(), "live_chat_empty")
            chat.findViewById<EditText>(ChatR.id.message_input).setText("Hello, is anyone there?")
            chat.findViewById<View>(ChatR.id.send_button).performClick()
            val deadline = System.currentTimeMillis() + 10_000
            // The request reaches the gateway asynchronously, so the test sleeps in real time
            // until a sendchat entry is logged or 10 seconds pass. The screenshot is taken either
            // way.
            while (gateway.received.none { it.first == "sendchat" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
            println("gateway received: ${gateway.received.map { it.first }}")
            show(chat, "live_chat")
        } finally {
            gateway.stop()
        }
    }

    companion object {
        fun show(activity: Activity, name: String): Activity {
            // Idling first lets posted layout and data updates land before anything is measured.
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            // EXACTLY specs force a fixed 1080 by 1920 frame, so the drawing matches the bitmap
            // created below.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            println("== ${activity.javaClass.simpleName} (title: ${activity.title})")
            print(root, "  ")
            // Only the latest dialog is printed, and only while it is showing. Its window has its
            // own decor view outside the activity's tree.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("  dialog:"); print(it.window!!.decorView, "    ") }
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and mkdirs creates target/screens on
            // first use.
            val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
            // PNG is lossless, so the quality argument has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screenshot: ${file.path}")
            return activity
        }

        private fun print(view: View, indent: String) {
            // Returning here skips the invisible view together with its whole subtree, because the
            // recursion below is never reached.
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is WebView -> println("${indent}web page: ${shadowOf(view).lastLoadedUrl}")
                is RecyclerView -> println("${indent}list of ${view.adapter?.itemCount ?: 0} rows")
                is TextView -> if (view.text.isNotEmpty()) println("$indent${view.text}")
            }
            // Children of a RecyclerView get a "row:" prefix, so each bound item prints as its own
            // row. WebView is a ViewGroup too, so its children are walked as well.
            if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), if (view is RecyclerView) "$indent  row: " else indent)
        }
    }
}
