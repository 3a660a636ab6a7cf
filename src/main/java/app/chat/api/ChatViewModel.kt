/*
 * Sends chat calls to a gateway through one Volley queue and returns each outcome as LiveData:
 * start triggers, end chat, agent-online check, send chat, server date and offline email. Each
 * public method makes a new MutableLiveData, passes it to a nested StringRequest subclass along
 * with the endpoint URL and arguments, queues the request, and returns the LiveData at once. The
 * request's parseNetworkResponse decodes the body on a Volley thread and posts the result. The
 * listeners given to the request only get an empty string, or log the VolleyError. The queue lives
 * in the companion object, so every instance of this class shares it.
 */
package app.chat.api

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.base.config.Endpoints
import app.base.util.JsonUtil
import app.chat.model.DateInUtcModel
import app.chat.model.agent.AgentOnlineModel
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.Date

/**
 * The Context is used only to build the shared queue from its application context. No per-call
 * state is kept here, so repeated calls to one method each get their own LiveData.
 */
class ChatViewModel(private val context: Context) : ViewModel() {

    /** One request queue for the whole app, so its dispatcher threads are started only once. */
    private val queue: RequestQueue
        get() = sharedQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedQueue = it }

    /**
     * clientId is sent as visitorId. The returned LiveData gets the response's boolean "status".
     * If the network call fails, only the error listener runs, so the LiveData never receives a
     * value.
     */
    fun requestStartTriggers(companyUid: String, clientId: String): LiveData<Boolean> {
        val liveData = MutableLiveData<Boolean>()
        val url = Endpoints.GATEWAY_URL + "startTriggers"
        val request = StartTriggersRequest(
            url,
            companyUid, clientId,
            liveData,
            { ignoreStartTriggersResponse(it) },
            { logStartTriggersError(it) })

        queue.add(request)
        return liveData
    }

    fun endChat(
        companyId: String,
        clientId: String,
        agents: List<String>?,
        clientEmail: String?,
        visitorName: String
    ): LiveData<Boolean> {
        val liveData = MutableLiveData<Boolean>()
        val url = Endpoints.GATEWAY_URL + "endChat"
        // Only the second entry of agents is sent. For listOf("a", "b") the field is "b". For a
        // null or one-item list, getOrNull gives null and toString turns it into the text "null".
        val request = EndChatRequest(
            url,
            companyId, clientId,
            agents?.getOrNull(1).toString(),
            clientEmail, visitorName,
            liveData,
            { ignoreEndChatResponse(it) },
            { logEndChatError(it) })

        queue.add(request)
        return liveData
    }

    /**
     * The LiveData type is nullable because the model parsed by JsonUtil is posted as it is,
     * without a null check.
     */
    fun checkOnlineAgent(companyUid: String): LiveData<AgentOnlineModel?> {
        val liveData = MutableLiveData<AgentOnlineModel?>()
        val url = Endpoints.GATEWAY_URL + "checkonlineagent"
        val request = CheckOnlineAgentRequest(url, companyUid, liveData,
            { ignoreCheckOnlineAgentResponse(it) },
            { logCheckOnlineAgentError(it) })

        queue.add(request)
        return liveData
    }

    /**
     * companyId is sent as ownerId and clientId as visitorId. The LiveData gets the response's
     * boolean "status".
     */
    fun sendChat(companyId: String, clientId: String): LiveData<Boolean> {
        val liveData = MutableLiveData<Boolean>()
        val url = Endpoints.GATEWAY_URL + "sendchat"
        val request = SendChatRequest(
            url,
            companyId, clientId,
            liveData,
            { ignoreSendChatResponse(it) },
            { logSendChatError(it) })

        queue.add(request)
        return liveData
    }



    fun fetchServerDate(): LiveData<Long> {
        val liveData = MutableLiveData<Long>()
        val timeInMillis = Date().time
        // The current time in milliseconds gives each call a distinct URL, for example
        // "getserverdate?v=1700000000000". Volley's GET cache is keyed by URL, so an entry stored
        // for an earlier call is not matched.
        val url = Endpoints.GATEWAY_URL + "getserverdate?v=$timeInMillis"
        val request = ServerDateRequest(url, liveData,
            { ignoreServerDateResponse(it) },
            { logServerDateError(it) })

        queue.add(request)
        return liveData
    }

    /**
     * All nine arguments go into the form body under short field names, together with fixed
     * platform fields added by SendEmailRequest. The LiveData gets true whenever a response body
     * is decoded, whatever that body says.
     */
    fun sendEmail(
        ownerEmail: String,
        visitorName: String,
        visitorEmail: String,
        visitorMobile: String,
        companyId: String,
        visitorCountryName: String,
        query: String,
        visitorIp: String,
        companyName: String
    ): LiveData<Boolean> {
        val liveData = MutableLiveData<Boolean>()
        val url = Endpoints.GATEWAY_URL + "sendEmail"
        val request = SendEmailRequest(
            url,
            ownerEmail, visitorName,
            visitorEmail, visitorMobile,
            companyId, visitorCountryName,
            query, visitorIp, companyName,
            liveData,
            { ignoreSendEmailResponse(it) },
            { logSendEmailError(it) })

        queue.add(request)
        return liveData
    }

    /**
     * Each ignore callback is empty because parseNetworkResponse has already posted the result and
     * returns only an empty string. Each log callback writes the VolleyError under the "VOLLEY"
     * tag, and that error never reaches the caller's LiveData.
     */
    private fun ignoreStartTriggersResponse(response: String) {}
    private fun logStartTriggersError(error: VolleyError) {
        Log.e("VOLLEY", "$error")
    }

    private fun ignoreSendEmailResponse(response: String) {}
    private fun logSendEmailError(error: VolleyError) {
        Log.e("VOLLEY", "$error")
    }

    private fun ignoreSendChatResponse(response: String) {}
    private fun logSendChatError(error: VolleyError) {
        Log.e("VOLLEY", "Response>>> $error")
    }

    private fun ignoreServerDateResponse(response: String) {}
    private fun logServerDateError(error: VolleyError) {
        Log.e("VOLLEY", "$error")
    }

    private fun ignoreEndChatResponse(response: String) {}

    private fun logEndChatError(error: VolleyError) {
        Log.e("VOLLEY", "$error")
    }

    private fun ignoreCheckOnlineAgentResponse(response: String) {}
    private fun logCheckOnlineAgentError(error: VolleyError) {
        Log.e("VOLLEY", "$error")
    }

    /**
     * Sends a form-encoded POST that asks whether an agent is online for a company, and posts the
     * parsed AgentOnlineModel.
     */
    class CheckOnlineAgentRequest(
        private val requestUrl: String,
        private val companyId: String,
        private val resultLiveData: MutableLiveData<AgentOnlineModel?>,
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, requestUrl, responseListener, errorListener) {
        override fun getBodyContentType(): String {
            return "Content-Type application/x-www-form-urlencoded"
        }

        /**
         * Replaces Volley's default header map, so the API key from Endpoints and the form
         * Content-Type are the only headers sent.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val apikey = Endpoints.FIREBASE_API_KEY
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            headers["X-API-Key"] = apikey
            return headers
        }

        /**
         * Volley form-encodes this map into the POST body. Besides companyId, the two inactivity
         * fields are always sent with the fixed values shown.
         */
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["companyId"] = companyId
            params["agent_inactive_min"] = "200"
            params["agent_inactive_check"] = "false"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                // The charset comes from the response's Content-Type header. Volley's parseCharset
                // falls back to ISO-8859-1 when the header names none. A null body decodes to an
                // empty string.
                val json = String(response.data ?: ByteArray(0), Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
                Log.e("Response", ">>> $json")
                // Gson serialises the String itself, so the log shows it as a quoted JSON string
                // literal. For example, {"a":1} is logged as "{\"a\":1}".
                Log.e("Response", ">>> ${Gson().toJson(json)}")
                val model = JsonUtil.fromJson(json, AgentOnlineModel::class.java)
                // postValue is used because this method runs on a Volley network thread. It hands
                // the value to the main thread for observers.
                resultLiveData.postValue(model)
            } catch (e: Exception) {

            }
            // If decoding or parsing throws, the empty catch skips postValue, and the success
            // result below is still returned. The listener receives "", with cache metadata parsed
            // from the response headers.
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response))
        }

    }

    /**
     * Sends a form-encoded POST that reports the visitor ended the chat, and posts the response's
     * status flag.
     */
    class EndChatRequest(
        private val requestUrl: String,
        private val companyId: String,
        private val visitorId: String,
        private val agents: String,
        private val clientEmail: String?,
        private val visitorName: String,
        private val resultLiveData: MutableLiveData<Boolean>,
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, requestUrl, responseListener, errorListener) {
        override fun getBodyContentType(): String {
            return "Content-Type application/x-www-form-urlencoded"
        }

        override fun getHeaders(): MutableMap<String, String> {
            val apikey = Endpoints.FIREBASE_API_KEY
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            headers["X-API-Key"] = apikey
            return headers
        }

        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["companyId"] = companyId
            params["visitorId"] = visitorId
            params["type"] = "VISITOR_ENDED_CHAT"
            // The visitor id is sent again as chatId, so both fields always carry the same value.
            params["chatId"] = visitorId
            params["agents"] = agents
            // A null clientEmail is sent as an empty field, not left out of the body.
            params["client_email"] = clientEmail ?: ""
            params["client_name"] = visitorName
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                val json = String(
                    response.data ?: ByteArray(0),
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers))
                )
                val jsonObject = JSONObject(json)
                // optBoolean returns false when "status" is missing or is not a boolean. A reply
                // such as {"ok":true} therefore posts false. Only a body that is not a JSON object
                // skips the post.
                val status = jsonObject.optBoolean("status")
                resultLiveData.postValue(status)
            } catch (e: Exception) {

            }
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    /**
     * Sends a form-encoded POST with the owner and visitor ids, and posts the response's status
     * flag.
     */
    class SendChatRequest(
        private val requestUrl: String,
        private val companyId: String,
        private val visitorId: String,
        private val resultLiveData: MutableLiveData<Boolean>,
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, requestUrl, responseListener, errorListener) {
        override fun getBodyContentType(): String {
            return "Content-Type application/x-www-form-urlencoded"
        }

        override fun getHeaders(): MutableMap<String, String> {
            val apikey = Endpoints.FIREBASE_API_KEY
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            headers["X-API-Key"] = apikey
            return headers
        }

        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["ownerId"] = companyId
            params["visitorId"] = visitorId
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                val json = String(response.data ?: ByteArray(0), Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
                // The raw body is logged at debug level before parsing, so it appears in the log
                // even when JSONObject then throws.
                Log.d("parseNetworkResponse", ">>> $json")
                val jsonObject = JSONObject(json)
                val status = jsonObject.optBoolean("status")
                resultLiveData.postValue(status)
            } catch (e: Exception) {

            }
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    /**
     * Fetches the server's date with a GET. It has no getParams, so no body is sent. Its headers
     * carry only the API key, without a Content-Type.
     */
    class ServerDateRequest(
        private val requestUrl: String,
        private val resultLiveData: MutableLiveData<Long>,
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.GET, requestUrl, responseListener, errorListener) {
        override fun getBodyContentType(): String {
            return "Content-Type application/x-www-form-urlencoded"
        }

        override fun getHeaders(): MutableMap<String, String> {
            val apikey = Endpoints.FIREBASE_API_KEY
            val headers = HashMap<String, String>()
            headers["X-API-Key"] = apikey
            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                val json = String(response.data ?: ByteArray(0), Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
                val model = JsonUtil.fromJson(json, DateInUtcModel::class.java)
                // If JsonUtil yields null, the safe call makes date null too, and that null is
                // posted to the LiveData.
                val date = model?.date
                resultLiveData.postValue(date)
            } catch (e: Exception) {

            }
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    /**
     * Sends a form-encoded POST for an offline inquiry, built from the visitor's details plus
     * fixed platform values, and posts true once a response body decodes.
     */
    class SendEmailRequest(
        private val requestUrl: String,
        private val ownerEmail: String,
        private val visitorName: String,
        private val visitorEmail: String,
        private val visitorMobile: String,
        private val companyId: String,
        private val countryName: String,
        private val inquiry: String,
        private val ip: String,
        private val companyName: String,
        private val resultLiveData: MutableLiveData<Boolean>,
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, requestUrl, responseListener, errorListener) {
        override fun getBodyContentType(): String {
            return "Content-Type application/x-www-form-urlencoded"
        }

        override fun getHeaders(): MutableMap<String, String> {
            val apikey = Endpoints.FIREBASE_API_KEY
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            headers["X-API-Key"] = apikey
            return headers
        }

        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["email"] = ownerEmail
            params["vname"] = visitorName
            params["vemail"] = visitorEmail
            params["vnumber"] = visitorMobile
            params["type"] = "agent_offline_inquiry"
            params["ownerId"] = companyId
            params["vcountry"] = countryName
            params["vos"] = "mobile"
            params["vbrowser"] = "android"
            params["vquery"] = inquiry
            params["vip"] = ip
            params["vsystem"] = "android"
            params["company_name"] = companyName
            params["check"] = "true"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                // The decoded text is discarded. This line can only change the outcome by
                // throwing, for example on an unknown charset name, which skips the post below.
                String(response.data ?: ByteArray(0), Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
                resultLiveData.postValue(true)
            } catch (e: Exception) {

            }
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response))

        }
    }

    /**
     * Sends a form-encoded POST that starts triggers for a visitor, and posts the response's
     * status flag.
     */
    class StartTriggersRequest(
        private val requestUrl: String,
        private val companyId: String,
        private val visitorId: String,
        private val resultLiveData: MutableLiveData<Boolean>,
        responseListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, requestUrl, responseListener, errorListener) {
        override fun getBodyContentType(): String {
            return "Content-Type application/x-www-form-urlencoded"
        }

        override fun getHeaders(): MutableMap<String, String> {
            val apikey = Endpoints.FIREBASE_API_KEY
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            headers["X-API-Key"] = apikey
            return headers
        }

        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["companyId"] = companyId
            params["visitorId"] = visitorId
            // web_url always carries the fixed text "android", not a page address.
            params["web_url"] = "android"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                val json = String(response.data ?: ByteArray(0), Charset.forName(HttpHeaderParser.parseCharset(response.headers)))
                val jsonObject = JSONObject(json)
                val status = jsonObject.optBoolean("status")
                // Posts false when "status" is absent or not a boolean, the same rule as the other
                // status-based requests.
                resultLiveData.postValue(status)
            } catch (e: Exception) {

            }
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    /**
     * sharedQueue stays null until queue is first read. After that, every ChatViewModel instance
     * uses the same RequestQueue.
     */
    companion object {
        private var sharedQueue: RequestQueue? = null
    }
}
