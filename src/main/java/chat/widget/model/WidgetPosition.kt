/*
 * Holds bottom and side as integers defaulting to zero, plus a position string defaulting to
 * empty.
 */
package chat.widget.model

data class WidgetPosition(
    val bottom: Int? = 0,
    val position: String? = "",
    val side: Int? = 0
)
