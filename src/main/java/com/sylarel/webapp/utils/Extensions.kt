package com.sylarel.webapp.utils

import android.graphics.Color
import android.util.Patterns
import androidx.core.app.NotificationCompat
import org.json.JSONException
import org.json.JSONObject

fun String.getIntValue(): Int = trim().toIntOrNull() ?: 0

fun String.isValidUrl(): Boolean = Patterns.WEB_URL.matcher(this).matches()

/** Null when the text is not a JSON object. */
fun String.toJSONObject(): JSONObject? = try {
    JSONObject(this)
} catch (e: JSONException) {
    null
}

/** The colour of a "#RRGGBB" or "#AARRGGBB" text; the notification default otherwise. */
fun String?.getColor(): Int = try {
    Color.parseColor(this)
} catch (e: Exception) {
    NotificationCompat.COLOR_DEFAULT
}

/** The first link in the text, or "" when it has none. */
fun pullLinks(text: String): String {
    val matcher = Patterns.WEB_URL.matcher(text)
    return if (matcher.find()) matcher.group() else ""
}

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
