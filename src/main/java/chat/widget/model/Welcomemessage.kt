/*
 * Same check-and-text shape as SystemResponse, defaulting to false and an empty string.
 */
package chat.widget.model

data class Welcomemessage(
    val check: Boolean? = false,
    val text: String? = ""
)
