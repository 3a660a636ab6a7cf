/*
 * Hosts the app's main screen: it inflates the view binding, loads a configuration JSON into a
 * model, then connects the toolbar to the navigation controller of the nav host fragment. The
 * configuration is read from preferences under "data". When that is empty, it is read from a
 * bundled asset and saved back, so later launches reuse the stored copy. initializeData must run
 * before anything reads gson or model, since both are lateinit and set only there. Up navigation
 * in onSupportNavigateUp reuses the AppBarConfiguration built in onCreate.
 */
package com.sylarel.webapp

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.sylarel.appmakernative.getReadFileFromAssets
import com.sylarel.appmakernative.model.SylarelMakerModel
import com.sylarel.webapp.databinding.ActivityMainBinding
import com.sylarel.webapp.db.PrefsHelper
import com.sylarel.webapp.listner.MainListner
import com.google.gson.Gson

class MainActivity : AppCompatActivity(), MainListner {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    var db: PrefsHelper? = null
    lateinit var gson: Gson
    var data = ""
    lateinit var model: SylarelMakerModel
    var TAG = MainActivity::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the window draw behind the system bars, so the layout has to handle those insets
        // itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initializeData()

        setSupportActionBar(binding.toolbar)

        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // Builder(graph) treats the graph's start destination as top level, so no up arrow shows
        // there. With no openable layout there is no drawer toggle, and the fallback returns false
        // so nothing extra happens when up cannot be handled.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setupActionBarWithNavController(navController, appBarConfiguration)

    }

    // Loads the app configuration from prefs, falling back to the bundled asset
    private fun initializeData() {
        db = PrefsHelper(this)
        gson = Gson()

        // The empty-string default means a missing key and a stored empty value both lead to the
        // asset branch.
        if (db!!.getPref("data", "").isNotEmpty()) {
            data = db!!.getPref("data", "")
        } else {
            data = getReadFileFromAssets(this, "createapp.json")
            db!!.savePref("data", data)
        }

        // If the stored or asset text is not valid JSON, fromJson throws here and onCreate does
        // not finish.
        model = gson.fromJson(data, SylarelMakerModel::class.java)

        // Safe calls make a missing body or options list log "null" instead of throwing.
        Log.d(TAG, "initializeData: "+model.body?.webapp_options?.size+"    ")

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false keeps the options menu from being shown.
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> false
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // Tries the nav controller first and falls back to the default activity handling only when
        // it cannot move up.
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    override fun uninstall(position: Int) {
        TODO("Not yet implemented")
    }

    override fun viewApp(position: Int) {
        TODO("Not yet implemented")
    }

    override fun settings(position: Int) {
        TODO("Not yet implemented")
    }

    override fun addHomeScreen(position: Int) {
        TODO("Not yet implemented")
    }

    override fun redirectPage(url: String, title: String, id: TextView, position: Int) {

    }

}
