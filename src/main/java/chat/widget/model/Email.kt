package chat.widget.model

/**
 * Same fields as Name; values default to false or empty.
 */
data class Email(
    val check: Boolean? = false,
    val label: String? = "",
    val required: Boolean? = false
)
