package com.sylarel.webapp.listner

import android.widget.TextView

/**
 * What a saved web app row and its options sheet can ask for, by list position.
 */
interface MainListner {
    fun uninstall(position: Int)
    fun viewApp(position: Int)
    fun settings(position: Int)
    fun addHomeScreen(position: Int)
    fun redirectPage(url: String, title: String, id: TextView, position: Int)
}
