/*
 * Same shape as Name and Query: check flag, label and required flag, defaulting to false, empty
 * and false.
 */
package chat.widget.model

data class Team(
    val check: Boolean? = false,
    val label: String? = "",
    val required: Boolean? = false
)
