package app.base.config

import com.sylarel.livechat.utils.FirebaseConfig

object Endpoints {
    /** The chat gateway; the system property chat.gateway.url points it elsewhere (runs and tests here). */
    val GATEWAY_URL: String
        get() = System.getProperty("chat.gateway.url") ?: "https://chat-gateway.example/api/"

    val FIREBASE_API_KEY: String
        get() = FirebaseConfig.getApiKey()
}
