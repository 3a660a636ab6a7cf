package com.mivolix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.android.billingclient.api.PlayStoreStandIn
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.sylarel.livechat.activity.LiveChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = ReactApplicationContext(app).apply { onHostResume(activity) }

    private class Answer : Promise {
        var value: Any? = null
        override fun resolve(value: Any?) { this.value = value }
    }

    private fun answer(call: (Promise) -> Unit): String {
        val answer = Answer()
        call(answer)
        shadowOf(Looper.getMainLooper()).idle()
        return answer.value.toString()
    }

    @After
    fun resetStore() {
        PlayStoreStandIn.reset()
        SkuConstants.chatTestMode = false
    }

    @Test
    fun inAppPurchaseAnswersFromTheStore() {
        val purchase = InAppPurchasePackage().createNativeModules(context).single() as InAppPurchase
        assertEquals("{status=6, success_connected=0}", answer { purchase.initialize(it) })
        assertEquals("{price=, status=0, currencyCode=}", answer { purchase.getPaymentInfo("", "", "", it) })

        PlayStoreStandIn.addProduct(SkuConstants.basicMonthlyPlan, 4_990_000, "EUR")
        PlayStoreStandIn.addProduct(SkuConstants.goldMonthlyPlan, 9_990_000, "EUR")
        PlayStoreStandIn.addProduct(SkuConstants.platinumMonthlyPlan, 19_990_000, "EUR")
        PlayStoreStandIn.addProduct(SkuConstants.basicLitePlan, 1_990_000, "EUR")
        assertEquals("{price=4.99, status=5, currencyCode=EUR}", answer { purchase.getPaymentInfo("", "", "", it) })
        assertEquals("{price=1.99, goldPrice=9.99, platinumPrice=19.99, basicPrice=4.99, status=5, currencyCode=EUR}",
            answer { purchase.getPaymentInfoUpdated("", "", "", it) })

        assertEquals("{status=0}", answer { purchase.subscribe("", "", "", it) })
        PlayStoreStandIn.approveNextPurchase("GPA.1", "token-1")
        assertEquals("{orderId=GPA.1, purchaseToken=token-1, subscriptionId=basic_monthly_plan, price=4.99, status=1, currencyCode=EUR}",
            answer { purchase.subscribe("", "", "", it) })
        assertTrue(PlayStoreStandIn.isAcknowledged("token-1"))

        assertEquals("{ip=0.0.0.0}", answer { purchase.getIp(it) })

        purchase.shareApp("https://apps.example.com/share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://apps.example.com/share", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        purchase.startZopiumChat("Vi", "v@example.com", "p1")
        assertEquals(LiveChatActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        SkuConstants.chatTestMode = true
        purchase.startZopiumChat("Vi", "v@example.com", "p1")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun microphonePermissionIsAskedUntilGrantedAndTheCallerAlwaysHearsBack() {
        val microphone = PermissionMicrophonePackage().createNativeModules(context).single() as PermissionMicrophone
        assertEquals("false", answer { microphone.permissionMicrophone(it) })
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        assertEquals("true", answer { microphone.permissionMicrophone(it) })
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun eachPackageCreatesItsModuleAndDeviceIdGivesTheAndroidId() {
        val packages = listOf(InAppPurchasePackage(), PermissionMicrophonePackage(), DeviceIdPackage())
        assertEquals(listOf("InAppPurchase", "PermissionMicrophone", "DeviceId"),
            packages.map { it.createNativeModules(context).single().getName() })
        assertTrue(packages.all { it.createViewManagers(context).isEmpty() })

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val deviceId = DeviceIdPackage().createNativeModules(context).single() as DeviceId
        assertEquals("a1b2c3d4", answer { deviceId.getDeviceId(it) })
    }
}
