/*
 * Pairs a check flag with text, defaulting to false and an empty string.
 */
package chat.widget.model

data class SystemResponse(
    val check: Boolean? = false,
    val text: String? = ""
)
