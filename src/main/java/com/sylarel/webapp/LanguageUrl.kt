package com.sylarel.webapp

/**
 * Pairs a language code with its URL.
 */
data class LanguageUrl(
    /** Language code, e.g. `"en"` for English, `"ar"` for Arabic. */
    val lang: String = "",
    /** Full URL string for this language (e.g. `"https://example.com/en"`). */
    val url: String = ""
)
