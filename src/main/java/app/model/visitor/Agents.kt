/*
 * Wraps a single AgentInfo, which defaults to a fresh empty instance rather than null.
 */
package app.model.visitor

data class Agents(
        var agents: AgentInfo? = AgentInfo()
)
