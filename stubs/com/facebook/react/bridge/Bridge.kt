// Stand-in for React Native (see ../ReactPackage.kt): the bridge types that the native modules
// call. The host hands the modules a ReactApplicationContext and calls their @ReactMethod members.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

interface NativeModule {
    fun getName(): String
}

/** The application context that the host gives the modules, with the activity in front. */
class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
    var currentActivity: Activity? = null
        private set

    /** The host calls this when its activity comes to the front. */
    fun onHostResume(activity: Activity?) {
        currentActivity = activity
    }
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    fun getReactApplicationContext() = reactContext
    fun getCurrentActivity(): Activity? = reactContext.currentActivity
}

/** Marks the members that the JavaScript side may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** How a module answers a JavaScript call. */
interface Promise {
    fun resolve(value: Any?)
}

interface WritableMap {
    fun putString(key: String, value: String?)
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = object : WritableMap {
        private val values = LinkedHashMap<String, String?>()
        override fun putString(key: String, value: String?) {
            values[key] = value
        }
        override fun toString() = values.toString()
    }
}
