/*
 * Drives MainActivity's list of saved web apps. It covers the list seeded with one bundled app,
 * adding an app through the dialog with its validation toasts, and the empty state when saved data
 * holds no apps. It also covers the option sheet's open, edit, pin and delete actions. Apps
 * persist as JSON under the data preference of PrefsHelper, and saved data there replaces the
 * bundled list. Helpers lay the RecyclerView out to read its rows, fill and submit the latest
 * dialog and return the latest toast, and open the sheet for a row to click one of its options.
 */
package com.sylarel.webapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylarel.webapp.db.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Laying the list out by hand makes it bind its rows, so childCount counts them.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Acts on whichever dialog is latest, so it must follow the click that opened the add or edit
     * dialog. The returned toast may be left over from an earlier call.
     */
    private fun fillDialog(name: String, url: String): String? {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edt_app_name).setText(name)
        dialog.findViewById<EditText>(R.id.edt_website_url).setText(url)
        dialog.findViewById<View>(R.id.btn_add).performClick()
        idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun option(activity: MainActivity, row: Int, id: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        rows(activity)
        list.getChildAt(row).performClick()
        idle()
        // The last OptionListDialog added is taken, which is the sheet just opened by the row
        // click.
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<OptionListDialog>().last()
        sheet.dialog!!.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun listsTheAssetAppsAndAddsOneThroughTheDialog() {
        val activity = launch()
        // With no saved data, the list holds the one bundled app, Example.
        assertEquals(listOf("Example"), rows(activity))

        activity.findViewById<View>(R.id.layout_create_bottom).performClick()
        idle()
        // A blank name (spaces count as blank), an empty url and a malformed url each give their
        // own toast.
        assertEquals("Please enter app name", fillDialog(" ", "https://news.example.com"))
        assertEquals("Please enter website url", fillDialog("News", ""))
        assertEquals("Website url is not valid", fillDialog("News", "not a url"))
        fillDialog("News", "https://news.example.com")
        // A valid entry closes the dialog, appends the app to the list and saves it under the data
        // preference.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("Example", "News"), rows(activity))
        assertTrue(PrefsHelper(app).getPref("data", "").contains("https://news.example.com"))

        // the list fragment outlives its view: the new view shows each app once
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!
        val fragment = host.childFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        // commitNow runs each step at once, so the rows read next come from the rebuilt view.
        host.childFragmentManager.beginTransaction().detach(fragment).commitNow()
        host.childFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertEquals(listOf("Example", "News"), rows(activity))
    }

    @Test
    fun savedAppsWinOverTheAssetAndAnEmptyListShowsTheEmptyState() {
        // Saved JSON with an empty webapp_options array is used instead of the bundled app, so
        // nothing is listed.
        PrefsHelper(app).savePref("data", """{"body":{"webapp_options":[]}}""")
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_app_not_found).visibility)
        // The empty-state layout shows and the parent layout is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.parent).visibility)
    }

    @Test
    fun optionsSheetOpensEditsPinsAndDeletes() {
        val activity = launch()

        // The view option opens WebViewAppBuilderActivity with the app's url and title as extras.
        option(activity, 0, R.id.option_view)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewAppBuilderActivity::class.java.name, open.component!!.className)
        assertEquals("https://www.example.com", open.getStringExtra("url"))
        assertEquals("Example", open.getStringExtra("title"))

        option(activity, 0, R.id.option_settings)
        val edit = ShadowDialog.getLatestDialog()
        assertEquals("Example", edit.findViewById<EditText>(R.id.edt_app_name).text.toString())
        // Editing keeps the url and renames the app in place, leaving one row.
        fillDialog("Renamed", "https://www.example.com")
        assertEquals(listOf("Renamed"), rows(activity))

        option(activity, 0, R.id.option_home_screen)
        // Pinned shortcuts are read back from the system ShortcutManager, and the last one is this
        // app's.
        val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts
        val shortcut = pinned.last()
        assertEquals("Renamed", shortcut.shortLabel)
        assertEquals("https://www.example.com", shortcut.intent!!.getStringExtra("url"))
        // The broadcast is addressed to the app's own package, and the receiver shows the toast
        // when it arrives.
        app.sendBroadcast(Intent(MainFragment.ShortcutReceiver.kInstalledAction).setPackage(app.packageName))
        idle()
        assertEquals("App Icon Created", ShadowToast.getTextOfLatestToast())

        option(activity, 0, R.id.option_uninstall)
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Confirming removes the app, shows the empty state and saves an empty webapp_options
        // array.
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals("App removed successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_app_not_found).visibility)
        assertTrue(PrefsHelper(app).getPref("data", "").contains("\"webapp_options\":[]"))
    }
}
