/*
 * Groups app URLs and language URLs, stamped with its creation time and a version.
 */
package com.sylarel.webapp

data class AppUrlsConfig(
    val app_maker_url : AppMakerUrl = AppMakerUrl(),
    val language_based_url : List<LanguageUrl> = emptyList(),
    val timestamp: Long = System.currentTimeMillis(),
    val version: String = "1.0"
)
