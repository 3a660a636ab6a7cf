/*
 * Gson fills each field from the JSON key named in its @SerializedName, and @Expose keeps the
 * field when Gson is set to handle only exposed fields.
 */
package app.chat.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ChatMessage {
    @SerializedName("msg_url")
    @Expose
    val msgUrl: String? = null

    @SerializedName("contenttype")
    @Expose
    val contentType: String? = null

    /**
     * Typed Any? so this key can hold a JSON value of any shape, not only a string.
     */
    @SerializedName("msg")
    @Expose
    val msg: Any? = null

    @SerializedName("action")
    @Expose
    val action: String? = null

    @SerializedName("msg_type")
    @Expose
    val msgType: Int? = null

    @SerializedName("agent_name")
    @Expose
    val agentName: Any? = null

    @SerializedName("agent_profile_img")
    @Expose
    val agentProfileImg: Any? = null

}
