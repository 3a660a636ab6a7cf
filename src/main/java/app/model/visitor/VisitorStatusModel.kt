/*
 * Mutable snapshot of one visitor's chat state, nesting Agents (which wraps AgentInfo) and
 * GeoDetails beside flat client, agent, department, page and timing fields. Generated equals and
 * hashCode compare every property, nested objects and lists included, while copy() is shallow, so
 * a copy shares its Agents, GeoDetails and list instances with the original.
 */
package app.model.visitor

/**
 * Every property is nullable yet defaults to a non-null value (empty strings, zeros, emptyList()
 * and fresh nested instances), so a no-argument construction holds no nulls, though null may still
 * be assigned later. Lists are read-only, so changing one means assigning a new list.
 */
data class VisitorStatusModel(
        var ipv4: String? = "",
        var pageUrlA: List<String>? = emptyList(),
        var addedon: Long? = 0,
        var agentEnd: String? = "",
        var agentIds: List<String>? = emptyList(),
        var agentLeave: List<String>? = emptyList(),
        var agentStart: String? = "",
        var agentTokens: String? = "",
        var agents: Agents? = Agents(),
        var bgColor: String? = "",
        var botId: String? = "",
        var browser: String? = "",
        var chatResponseTime: Int? = 0,
        var clientCompanysize: String? = "",
        var clientData: String? = "",
        var clientDescription: String? = "",
        var clientEmail: String? = "",
        var clientId: String? = "",
        var clientLocation: String? = "",
        var clientName: String? = "",
        var clientPhone: String? = "",
        var clientStatus: String? = "",
        var clientToken: String? = "",
        var country: String? = "",
        var currentPageUrl: String? = "",
        var departmentResolved: String? = "",
        var departmentStart: String? = "",
        var departmentUsed: String? = "",
        var frontReadCount: Int? = 0,
        var geoDetails: GeoDetails? = GeoDetails(),
        var incoming: Int? = 0,
        var ip: String? = "",
        var isChatend: Int? = 0,
        var lastChat: Long? = 0,
        var latestMsg: String? = "",
        var messageToShow: String? = "",
        var onlineUpdated: String? = "",
        var operating: String? = "",
        var picktime: Long? = 0,
        var startUrl: String? = "",
        var status: Int? = 0,
        var system: String? = "",
        var totalCount: Int? = 0,
        var updatedon: Long? = 0,
        var visitorEmail: String? = "",
        var visitorLastSeen: Long? = 0,
        var visitorStatus: String? = "",
        var visitorTimezone: String? = ""
)
