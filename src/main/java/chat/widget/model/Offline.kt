/*
 * Groups the offline settings, each section defaulting to its own no-argument instance; unlike
 * Online it also carries a system response.
 */
package chat.widget.model

data class Offline(
    val contact: Contact? = Contact(),
    val email: Email? = Email(),
    val name: Name? = Name(),
    val team: Team? = Team(),
    val query: Query? = Query(),
    val system_response: SystemResponse? = SystemResponse(),
    val welcomemessage: Welcomemessage? = Welcomemessage()
)
