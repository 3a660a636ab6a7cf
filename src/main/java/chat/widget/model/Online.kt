/*
 * Groups the online settings with the same sections as Offline except the system response, each
 * defaulting to a fresh instance.
 */
package chat.widget.model

data class Online(
    val contact: Contact? = Contact(),
    val email: Email? = Email(),
    val name: Name? = Name(),
    val team: Team? = Team(),
    val query: Query? = Query(),
    val welcomemessage: Welcomemessage? = Welcomemessage()
)
