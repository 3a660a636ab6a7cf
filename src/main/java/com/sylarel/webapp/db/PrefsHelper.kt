package com.sylarel.webapp.db

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's preferences, all in the file "_" (MyFirebaseMessagingService.getSavedToken reads the
 * token from it). Values are stored as strings.
 */
class PrefsHelper(context: Context) {
    private val prefs = context.getSharedPreferences("_", Context.MODE_PRIVATE)

    fun savePref(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getPref(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun saveUserAppLaunch() {
        savePref(APP_LAUNCH_COUNT, (launchCount() + 1).toString())
    }

    fun isAppReviewed() = getPref(APP_REVIEWED, "false") == "true"

    /** The rating prompt may show once the app has been launched REVIEW_POINT times. */
    fun isUserTouchedReviewPoint() = launchCount() >= REVIEW_POINT

    fun isUserViewedPopUpToday() = getPref(REVIEW_POP_UP_DATE, "") == getCurrentDate()

    fun isUserDeclineRatingForever() = getPref(DECLINE_RATING_FOREVER, "false") == "true"

    fun getCurrentDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun launchCount() = getPref(APP_LAUNCH_COUNT, "0").toIntOrNull() ?: 0

    companion object {
        const val APP_LAUNCH_COUNT = "app_launch_count"
        const val APP_REVIEWED = "app_reviewed"
        const val DECLINE_RATING_FOREVER = "decline_rating_forever"
        const val REVIEW_POP_UP_DATE = "review_pop_up_date"
        const val REVIEW_POINT = 3
    }
}
