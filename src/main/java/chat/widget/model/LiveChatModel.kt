/*
 * Root of the chat widget settings: a no-argument call fills Customisation, Offline and Online
 * with their own defaults, though each field still accepts an explicit null.
 */
package chat.widget.model

data class LiveChatModel(
    val customisation: Customisation? = Customisation(),
    val offline: Offline? = Offline(),
    val online: Online? = Online()
)
