/*
 * Process-wide typeface cache keyed by name, with a loaded flag kept per key; every method is
 * synchronized on the object.
 */
package com.sylarel.livechat.utils.fonts

import android.graphics.Typeface

object FontCache {
    private val typefaces = HashMap<String, Typeface>()
    private val loadedFlags = HashMap<String, Boolean>()

    @Synchronized
    fun getTypeface(key: String): Typeface? {
        return typefaces[key]

    }

    @Synchronized
    fun isLoaded(key: String): Boolean {
        return loadedFlags.containsKey(key) && loadedFlags[key] == true
    }

    @Synchronized
    fun putTypeface(key: String, font: Typeface, loaded: Boolean) {
        // Once six entries are held, the next put empties both maps first, so at most six are ever
        // kept.
        if (typefaces.size > 5) {
            typefaces.clear()
            loadedFlags.clear()
        }

        typefaces[key] = font
        loadedFlags[key] = loaded
    }
}
