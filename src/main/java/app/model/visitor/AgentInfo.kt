/*
 * Mutable record of one agent's contact and profile strings, each nullable and defaulting to
 * empty.
 */
package app.model.visitor

data class AgentInfo(
        var agentShort: String? = "",
        var alias: String? = "",
        var email: String? = "",
        var name: String? = "",
        var profileImg: String? = ""
)
