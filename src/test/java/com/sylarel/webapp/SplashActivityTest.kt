/*
 * Robolectric tests of which URL SplashActivity hands to WebViewAppBuilderActivity. A shadow
 * ConnectivityManager sets whether the active network is validated. A Firestore document at
 * app_config/urls_config holds the maker URL and per-country URLs, and the default Locale supplies
 * the country. startedUrl then pumps the main looper until the splash starts an activity.
 * Locale.setDefault is JVM-wide, so restoreLocale puts the saved value back after each test.
 */
package com.sylarel.webapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import com.sylarel.webapp.db.PrefsHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Internet capability is always added. Only the validated flag differs between the online and
     * offline tests.
     */
    private fun online(validated: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun startedUrl(country: String): Intent {
        Locale.setDefault(Locale("fr", country))
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Polls for up to ten seconds of real time, advancing the main looper 200 ms per round,
        // because the splash starts its activity only after setup has returned.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("SplashActivity opened nothing")
    }

    private fun config(appMakerUrl: String) {
        FirebaseFirestore.getInstance().collection("app_config").document("urls_config").set(
            AppUrlsConfig(
                AppMakerUrl(appMakerUrl),
                listOf(LanguageUrl("FR", "https://fr.example/"), LanguageUrl("else", "https://else.example/"))
            )
        )
    }

    @Test
    fun onlineOpensTheConfiguredUrl() {
        online(true)
        // A non-empty maker URL takes precedence over the country list.
        config("https://maker.example/")
        val intent = startedUrl("FR")
        assertEquals(WebViewAppBuilderActivity::class.java.name, intent.component!!.className)
        assertEquals("https://maker.example/", intent.getStringExtra("url"))
        // The launch count is stored as a string and reads 1 after the first splash.
        assertEquals("1", PrefsHelper(RuntimeEnvironment.getApplication()).getPref(PrefsHelper.APP_LAUNCH_COUNT, ""))

        config("")
        // With an empty maker URL the locale's country picks its entry, and any other country
        // falls back to the else entry.
        assertEquals("https://fr.example/", startedUrl("fr").getStringExtra("url"))
        assertEquals("https://else.example/", startedUrl("US").getStringExtra("url"))

        // no URL in the config for the country: the built-in one
        FirebaseFirestore.getInstance().collection("app_config").document("urls_config")
            .set(AppUrlsConfig(AppMakerUrl(""), listOf(LanguageUrl("FR", "https://fr.example/"))))
        // With no maker URL and no else entry, the built-in generator URL is used.
        assertEquals("https://www.builder.example/ai-app-generator", startedUrl("US").getStringExtra("url"))
    }

    @Test
    fun offlineOpensTheFixedUrl() {
        online(false)
        config("https://maker.example/")
        // An unvalidated network ignores the stored config and opens the fixed builder URL.
        assertEquals("https://www.builder.example/app-builder/appmaker", startedUrl("FR").getStringExtra("url"))
    }
}
