/*
 * Launch screen that records the app launch, picks the page for the builder web view and opens it
 * after a one-second pause. With a validated connection it reads a URL configuration document from
 * Firestore on an IO coroutine and stores it in appUrlsConfig. Only after that read ends does it
 * call callToAction, which turns the stored config and the locale's country into a URL. Without a
 * connection it skips Firestore and opens the fixed maker URL. Both paths start
 * WebViewAppBuilderActivity with "title" and "url" extras, then finish the splash so Back does not
 * return to it.
 */
package com.sylarel.webapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.sylarel.webapp.db.PrefsHelper
import com.sylarel.webapp.utils.isNotNullOrEmpty
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import retrofit2.Retrofit

class SplashActivity : AppCompatActivity() {

    var progress: ProgressBar? = null
    var db: PrefsHelper? = null
    var retrofit: Retrofit? = null

    private lateinit var firestore: FirebaseFirestore
    /**
     * Stays null until readAppUrlsFromFirestore maps a document. It is written and later read on
     * that method's IO coroutine, so callToAction sees either the loaded config or null after any
     * failure.
     */
    private var appUrlsConfig: AppUrlsConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        db = PrefsHelper(this)
        firestore = Firebase.firestore

        // Called from onCreate, so a recreated splash screen calls it again.
        db?.saveUserAppLaunch()

        progress = findViewById(R.id.progress_bar)

        if (retrofit == null)
            retrofit = RetrofitInstance().getRetrofitInstance()

        // Locale.getCountry gives an uppercase region code such as "FR", or an empty string when
        // the locale has no region. Only the offline path receives this value here.
        val countryCode: String = Locale.getDefault().country

        // This choice is made once. The online path reads its own country code later, after the
        // Firestore read finishes.
        if (isInternetAvailable(this))
            readAppUrlsFromFirestore()
        else
            callToActionIfInternetIsOff(countryCode)
    }

    /**
     * Save app URLs configuration to Firestore
     */
    private fun saveAppUrlsToFirestore() {
        // set replaces the whole urls_config document with the built-in config. Failures are only
        // logged, and nothing waits for this coroutine to finish.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appUrlsConfig = createAppUrlsConfig()

                firestore.collection("app_config")
                    .document("urls_config")
                    .set(appUrlsConfig) // This will save the object directly
                    .await()

                Log.d("SplashActivity", "App URLs data saved to Firestore successfully")

            } catch (e: Exception) {
                Log.e("SplashActivity", "Error saving to Firestore: ${e.message}")
            }
        }
    }

    /**
     * Create the app URLs configuration object
     */
    private fun createAppUrlsConfig(): AppUrlsConfig {
        // Main app maker URL
        val appMakerUrl = AppMakerUrl(
            url = "https://www.builder.example/app-builder/appmaker"
        )

        // Language-based URLs
        val languageUrls = listOf(
            LanguageUrl("AR", "https://www.builder.example/ar/ai-app-generator"),
            LanguageUrl("FR", "https://www.builder.example/fr/creer-application-avec-ia"),
            LanguageUrl("ES", "https://www.builder.example/es/generador-de-app-ai"),
            LanguageUrl("DE", "https://www.builder.example/de/erstelle-deine-app-mit-ki"),
            LanguageUrl("IT", "https://www.builder.example/it/crea-la-tua-app-con-ai"),
            LanguageUrl("PT", "https://www.builder.example/pt-pt/criar-um-app-com-ia"),
            LanguageUrl("BR", "https://www.builder.example/pt-br/criar-um-app-com-ia"),
            LanguageUrl("else", "https://www.builder.example/ai-app-generator")
        )

        // The "else" entry is the catch-all that getUrlByLanguageFromConfig returns when no lang
        // matches the country code.
        return AppUrlsConfig(
            app_maker_url = appMakerUrl,
            language_based_url = languageUrls
        )
    }

    /**
     * Read app URLs configuration from Firestore
     */
    private fun readAppUrlsFromFirestore() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val document = firestore.collection("app_config")
                    .document("urls_config")
                    .get()
                    .await()

                // A missing document leaves appUrlsConfig null, so callToAction falls back to the
                // built-in per-country URL.
                if (document.exists()) {
                    // Direct object mapping
                    val config = document.toObject(AppUrlsConfig::class.java)
                    // When toObject gives null, the same snapshot is read field by field as a
                    // second attempt.
                    if(config!=null){
                        appUrlsConfig = config

                        Log.d("SplashActivity", "App URLs loaded from Firestore: ${config.app_maker_url.url}")
                        Log.d("SplashActivity", "Language URLs count: ${config.language_based_url.size}")
                    }else{
                        Log.d("SplashActivity", "Automatic deserialization failed, trying manual deserialization")
                        val manualConfig = deserializeAppUrlsConfig(document)
                        if (manualConfig != null) {
                            appUrlsConfig = manualConfig

                            Log.d("SplashActivity", "App URLs loaded manually from Firestore: ${manualConfig.app_maker_url.url}")

                        }
                    }
                } else {
                    Log.d("SplashActivity", "No app URLs document found in Firestore")
                }

            } catch (e: Exception) {
                // Any failure, including a mapping exception, lands here and leaves appUrlsConfig
                // unchanged. Navigation below still runs.
                Log.e("SplashActivity", "Error reading from Firestore: ${e.message}")
            }
            Log.d("SplashActivity", "callToAction")
            val countryCode: String = Locale.getDefault().country
            // Runs after every outcome of the read, still on the IO thread. callToAction moves to
            // the main thread through lifecycleScope before it starts the activity.
            callToAction(countryCode)
        }
    }

    /**
     * Alternative method: Manual deserialization if direct mapping fails
     */
    private fun deserializeAppUrlsConfig(document: com.google.firebase.firestore.DocumentSnapshot): AppUrlsConfig? {
        // Missing or wrongly typed fields become empty strings or an empty list rather than an
        // error. The list cast is unchecked, so an element that is not a map throws when it is
        // read, and the catch then returns null.
        return try {
            // Get the app_maker_url object
            val appMakerUrlMap = document.get("app_maker_url") as? Map<String, Any?>
            val languageUrlsList = document.get("language_based_url") as? List<Map<String, Any?>>

            // Create AppMakerUrl object
            val appMakerUrl = AppMakerUrl(
                url = appMakerUrlMap?.get("url") as? String ?: ""
            )

            // Create LanguageUrl objects
            val languageUrls = languageUrlsList?.map { languageMap ->
                LanguageUrl(
                    lang = languageMap["lang"] as? String ?: "",
                    url = languageMap["url"] as? String ?: ""
                )
            } ?: emptyList()

            // If the document lacks timestamp or version, they default to the current time and
            // "1.0".
            AppUrlsConfig(
                app_maker_url = appMakerUrl,
                language_based_url = languageUrls,
                timestamp = document.getLong("timestamp") ?: System.currentTimeMillis(),
                version = document.getString("version") ?: "1.0"
            )
        } catch (e: Exception) {
            Log.e("SplashActivity", "Error in manual deserialization: ${e.message}")
            null
        }
    }

    /**
     * Process the loaded URLs configuration
     */
    private fun processAppUrlsConfig(config: AppUrlsConfig) {
        // Only logs the config. It changes no state and starts no navigation.
        Log.d("SplashActivity", "Processing app URLs config:")
        Log.d("SplashActivity", "App maker URL: ${config.app_maker_url.url}")

        config.language_based_url.forEach { languageUrl ->
            Log.d("SplashActivity", "Language: ${languageUrl.lang} -> URL: ${languageUrl.url}")
        }


    }

    /**
     * Get URL based on country/language code using Firestore data
     */
    private fun getCountryBasedUrlEnhanced(countryCode: String): String {
        // When isNotNullOrEmpty accepts the maker URL, it wins over every language entry. Language
        // entries are used only when that URL is rejected. Example: with url "" and entries FR and
        // else, country "FR" gives the FR URL and "CA" gives the else URL.
        if(appUrlsConfig?.app_maker_url?.url.isNotNullOrEmpty()) {
            return appUrlsConfig?.app_maker_url?.url.toString()
        }
        val config: AppUrlsConfig? = this.appUrlsConfig

        if (config != null) {
            // Try to get specific language URL first
            val languageSpecificUrl = getUrlByLanguageFromConfig(config, countryCode)
            if (languageSpecificUrl != null) {
                return languageSpecificUrl
            }
        }

        // Reached when there is no config or no matching language entry and no "else" entry; the
        // built-in URL for the country is used.
        return getCountryBasedUrl(countryCode)
    }

    /**
     * Helper method to get URL by language from Firestore config
     */
    private fun getUrlByLanguageFromConfig(config: AppUrlsConfig, languageCode: String): String? {
        // The match ignores case, so a stored lang "fr" matches country "FR". With duplicate
        // entries, the first match in list order wins.
        val languageUrl = config.language_based_url.find {
            it.lang.equals(languageCode, ignoreCase = true)
        }

        // Returns null only when there is neither a match nor an "else" entry, which includes an
        // empty list.
        return languageUrl?.url ?: config.language_based_url.find{ it.lang.equals("else", ignoreCase = true)
        }?.url
    }

    private fun callToAction(countryCode: String) {
        // Runs on whichever thread the caller uses. In the online path that is the IO coroutine,
        // after appUrlsConfig has been set or left null.
        val url = getCountryBasedUrlEnhanced(countryCode)
        Log.d("SplashActivity", "URL:$url")
        // Tied to this screen: leaving or recreating it cancels the pending start.
        lifecycleScope.launch {
            // The pause keeps the splash visible for one second. finish() then takes the splash
            // off the back stack once the web view activity has been started.
            delay(1000L)

            val intent = Intent(this@SplashActivity, WebViewAppBuilderActivity::class.java)
            intent.putExtra("title", "Create your app")
            intent.putExtra("url", url)
            startActivity(intent)
            finish()
        }
    }

    private fun callToActionIfInternetIsOff(countryCode: String) {
        // The country code is ignored here, so the offline path always opens the maker page.
        val url = "https://www.builder.example/app-builder/appmaker"
        Log.d("SplashActivity", "URL:$url")
        lifecycleScope.launch {
            delay(1000L)

            val intent = Intent(this@SplashActivity, WebViewAppBuilderActivity::class.java)
            intent.putExtra("title", "Create your app")
            intent.putExtra("url", url)
            startActivity(intent)
            finish()
        }

    }

    private fun getCountryBasedUrl(countryCode: String): String {
        // Matches only all-upper or all-lower codes exactly. A mixed-case code like "Fr", an empty
        // code, or any other country such as "CA" gets the generic URL.
        return when (countryCode) {
            "AR", "ar" -> "https://www.builder.example/ar/ai-app-generator"
            "FR", "fr" -> "https://www.builder.example/fr/creer-application-avec-ia"
            "ES", "es" -> "https://www.builder.example/es/generador-de-app-ai"
            "DE", "de" -> "https://www.builder.example/de/erstelle-deine-app-mit-ki"
            "IT", "it" -> "https://www.builder.example/it/crea-la-tua-app-con-ai"
            "PT", "pt" -> "https://www.builder.example/pt-pt/criar-um-app-com-ia"
            "BR", "br" -> "https://www.builder.example/pt-br/criar-um-app-com-ia"

            else -> "https://www.builder.example/ai-app-generator"
        }
    }

    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // No active network counts as offline, as does a network whose capabilities are
        // unavailable.
        val network = connectivityManager.activeNetwork ?: return false

        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // Both capabilities are required. VALIDATED is absent until the system confirms that the
        // network reaches the internet, so a network behind a captive portal takes the offline
        // path.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }


}
