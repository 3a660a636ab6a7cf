/*
 * Stateless helpers used by the chat screens: a formatted current time, the device's Wi-Fi IPv4
 * address, email validation and time-based id strings.
 */
package com.sylarel.livechat.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.util.Patterns
import com.sylarel.livechat.activity.LiveChatActivity
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

object AppUtils {

    fun formatTimestamp(): String {
        val currentDate = Date()
        // Abbreviated month, day, 12-hour time and AM/PM marker, written in the default locale.
        val pattern = "MMM dd hh:mm a"
        val dateFormat: SimpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return dateFormat.format(currentDate)
    }

    fun getLocalIpAddress(activityLive: LiveChatActivity): String {
        return try {
            val wifiManager =
                activityLive.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ipAddress: Int = wifiManager.connectionInfo.ipAddress

            // The Wi-Fi address is reported with its bytes in little-endian order
            InetAddress.getByAddress(
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array()
            ).hostAddress
        } catch (ex: UnknownHostException) {
            // On failure the caller gets an empty string instead of an address.
            ex.printStackTrace()
            ""
        }
    }

    fun isValidEmail(email: String): Boolean {
        // An empty string is rejected before the address pattern is tried.
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email)
            .matches()
    }

    fun getCurrentTimeMillisString(): String {
        return System.currentTimeMillis().toString()
    }

    fun generateUniqueId(): String {
        // Digits of the current time in milliseconds followed by a random integer from 0 to 99998,
        // not zero-padded, so the length varies.
        return "${System.currentTimeMillis()}${Random.nextInt(99999)}"
    }
}
