/*
 * Holds a single URL string, empty by default.
 */
package com.sylarel.webapp

data class AppMakerUrl(
    val url: String = ""
)
