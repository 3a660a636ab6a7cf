/*
 * Drives each listed React Native package the way the host would, for a manual run rather than as
 * a check. For every module a package creates, it finds the methods carrying @ReactMethod by
 * reflection. It calls each one with a printing Promise for every Promise parameter and the string
 * "example" for every other parameter. It then drains the main looper so posted work runs, and
 * prints any activity the call started.
 */
package com.sylarel.launch

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.mivolix.DeviceIdPackage
import com.mivolix.InAppPurchasePackage
import com.mivolix.PermissionMicrophonePackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the React Native host's part: gives each package a ReactApplicationContext over an
 * activity, creates its modules and calls their @ReactMethod members as the JavaScript side
 * would, printing what each Promise receives. Not part of the test run: README names the command.
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {

    @Test
    fun callEveryModule() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // onHostResume attaches the Robolectric activity to the context, so modules that look up
        // the current activity find this one.
        val context = ReactApplicationContext(app).apply { onHostResume(activity) }
        for (reactPackage in listOf(InAppPurchasePackage(), PermissionMicrophonePackage(), DeviceIdPackage())) {
            for (module in reactPackage.createNativeModules(context)) {
                println("== ${module.getName()} (view managers: ${reactPackage.createViewManagers(context).size})")
                val methods = module.javaClass.declaredMethods.filter { it.isAnnotationPresent(ReactMethod::class.java) }
                    .sortedBy { if (it.name == "initialize") "" else it.name }
                for (method in methods) {
                    method.isAccessible = true
                    // Only Promise and String arguments are built here, so the invoked methods
                    // must take just those two kinds of parameter.
                    val args = method.parameterTypes.map { type ->
                        if (type == Promise::class.java) object : Promise {
                            override fun resolve(value: Any?) = println("  ${method.name} -> $value")
                        } else "example"
                    }
                    method.invoke(module, *args.toTypedArray())
                    // Idling runs whatever the method posted to the main thread before started
                    // activities are checked.
                    shadowOf(Looper.getMainLooper()).idle()
                    (shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity)?.let {
                        // The action is printed when the intent has one, otherwise the target
                        // class name.
                        println("  ${method.name} started ${it.action ?: it.component!!.className}")
                    }
                }
            }
        }
    }
}
