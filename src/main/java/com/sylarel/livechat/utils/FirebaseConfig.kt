/*
 * Keeps the Firebase project id, app id and API key as fixed strings on the companion and exposes
 * them only through getters.
 */
package com.sylarel.livechat.utils

class FirebaseConfig {

    companion object {
        private val projectId: String = "YOUR_PROJECT_ID"
        private val appId: String = "YOUR_APP_ID"
        private val apiKey: String = "YOUR_API_KEY"

        fun getApiKey(): String {
            return apiKey
        }

        fun getAppId(): String {
            return appId
        }

        fun getProjectId(): String {
            return projectId
        }

    }
}
