package chat.widget.model

/**
 * Same fields as Name; values default to false or empty.
 */
data class Contact(
    val check: Boolean? = false,
    val label: String? = "",
    val required: Boolean? = false
)
