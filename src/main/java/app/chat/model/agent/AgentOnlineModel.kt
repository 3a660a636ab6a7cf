/*
 * Holds two string-keyed maps of string lists plus a status flag, with value-based equals and
 * hashCode over all three.
 */
package app.chat.model.agent

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Each default creates a fresh LinkedHashMap, so instances never share a map. Iteration follows
 * insertion order, but map equality ignores order.
 */
class AgentOnlineModel(val agents: LinkedHashMap<String, ArrayList<String>>? = LinkedHashMap(), val allDepartments: LinkedHashMap<String, ArrayList<String>>? = LinkedHashMap(), val status: Boolean? = false) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AgentOnlineModel) return false

        if (agents != other.agents) return false
        if (allDepartments != other.allDepartments) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        // A null map or a null status adds 0 at its step.
        var result = agents?.hashCode() ?: 0
        result = 31 * result + (allDepartments?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CheckAgentOnlineModel(agents=$agents, allDepartMents=$allDepartments, status=$status)"
    }
}
