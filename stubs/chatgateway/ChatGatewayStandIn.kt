// Stand-in for the chat gateway, the maker's server that the live chat calls over HTTP (it can't
// be had here). A small local server that answers startTriggers, endChat, checkonlineagent,
// sendchat, getserverdate and sendEmail from what it is sent and from its own state. Runs and
// tests start it on this machine and point Endpoints.GATEWAY_URL (system property
// chat.gateway.url) at it.
package chatgateway

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class ChatGatewayStandIn {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()

    /** Each call received: its name and its form fields. */
    val received: MutableList<Pair<String, Map<String, String>>> = Collections.synchronizedList(mutableListOf())

    /** Online agents by company, then by department. */
    private val onlineAgents = mutableMapOf<String, LinkedHashMap<String, ArrayList<String>>>()
    private val startedVisitors = mutableSetOf<Pair<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply {
        server.start()
        System.setProperty("chat.gateway.url", url)
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("chat.gateway.url")
    }

    @Synchronized
    fun agentOnline(companyId: String, department: String, agentId: String) {
        onlineAgents.getOrPut(companyId) { LinkedHashMap() }.getOrPut(department) { ArrayList() }.add(agentId)
    }

    private fun answer(exchange: HttpExchange) {
        val call = exchange.requestURI.path.trimStart('/')
        val form = formOf(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        received.add(call to form)
        val body: Any? = synchronized(this) {
            when (call) {
                "startTriggers" -> status(form.has("companyId", "visitorId")).also {
                    if (it["status"] == true) startedVisitors.add(form.getValue("companyId") to form.getValue("visitorId"))
                }
                "endChat" -> status(form["type"] == "VISITOR_ENDED_CHAT" && form.has("companyId", "visitorId"))
                "sendchat" -> status(form.has("ownerId", "visitorId"))
                "checkonlineagent" -> form["companyId"]?.let { company ->
                    val agents = onlineAgents[company] ?: LinkedHashMap()
                    mapOf("agents" to agents, "allDepartments" to agents, "status" to agents.isNotEmpty())
                }
                "getserverdate" -> mapOf("date" to System.currentTimeMillis())
                "sendEmail" -> if (form.has("email", "vquery", "ownerId")) status(true) else null
                else -> null
            }
        }
        val bytes = (if (body == null) """{"error":"bad request"}""" else gson.toJson(body)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 400 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun status(ok: Boolean) = mapOf("status" to ok)

    private fun Map<String, String>.has(vararg keys: String) = keys.all { !this[it].isNullOrEmpty() }

    private fun formOf(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}
