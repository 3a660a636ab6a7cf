/*
 * Creates a FirebaseMessaging tied to a chosen sender id. It does this by running a secondary
 * FirebaseApp whose options copy the default app's, with that sender id swapped in. Firebase keeps
 * each app under the name core_firebase_app_<senderId>, so repeated calls with one id reuse the
 * same app. Any failure along the chain returns null instead of throwing.
 */
package com.sylarel.webapp

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

object CoreFirebaseUtil {
    fun provideFirebaseMessaging(context: Context, senderId: String): FirebaseMessaging? {
        try {
            // A missing app or a failed lookup both end in null.
            return provideFirebaseApp(context, senderId)?.get(FirebaseMessaging::class.java)
        } catch (exception: Exception) {
        }
        return null
    }

    private fun provideFirebaseApp(context: Context, senderId: String): FirebaseApp? {
        val keyName = "core_firebase_app_$senderId"
        return try {
            // getInstance throws IllegalStateException when no app has this name yet, which leads
            // to creating one.
            FirebaseApp.getInstance(keyName)
        } catch (exception: IllegalStateException) {
            provideFirebaseOption(context, senderId)
                ?.let {
                    try {
                        // If initialization fails, for example because another caller already
                        // registered the same name, the result is null.
                        FirebaseApp.initializeApp(context, it, keyName)
                    } catch (exception: Exception) {
                        null
                    }
                }
        }
    }

    private fun provideFirebaseOption(context: Context, senderId: String): FirebaseOptions? {
        return try {
            // This needs the default FirebaseApp to be initialized; otherwise the catch returns
            // null.
            FirebaseOptions.Builder(FirebaseApp.getInstance().options)
                .setGcmSenderId(senderId)
                .build()
        } catch (exception: Exception) {
            null
        }
    }
}
