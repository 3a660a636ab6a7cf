/*
 * Holds a name entry's check flag, label and required flag, defaulting to false, empty and false.
 */
package chat.widget.model

data class Name(
    val check: Boolean? = false,
    val label: String? = "",
    val required: Boolean? = false
)
