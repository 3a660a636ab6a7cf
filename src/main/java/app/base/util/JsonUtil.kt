package app.base.util

import com.google.gson.Gson
import com.google.gson.JsonParseException

object JsonUtil {
    /** Null when the text does not parse as the class. */
    fun <T> fromJson(json: String?, classOfT: Class<T>): T? = try {
        Gson().fromJson(json, classOfT)
    } catch (e: JsonParseException) {
        null
    }
}
