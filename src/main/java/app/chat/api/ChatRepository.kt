/*
 * Reads and writes a chat service's Firestore data under users/{company}, and each public method
 * returns a LiveData that a success listener fills later. A sent message takes three steps:
 * sendMessage writes a chat_data entry, setMessageIntoLiveDb reads the visitor's agent_ids, and
 * addNotifications writes a Notifications document and then bumps per-agent counters on the
 * visitor document. The read methods turn a document's map into JSON with Gson and parse it into a
 * model through JsonUtil. Failures are never posted, so on failure the LiveData stays without a
 * value, and a null FirebaseFirestore makes every method return an empty LiveData.
 */
package app.chat.api

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.base.util.JsonUtil
import app.chat.model.bot.LiveChatBotModel
import app.chat.core.feedback.FeedbackModel
import app.model.team.TeamModel
import chat.widget.model.LiveChatModel
import com.sylarel.livechat.utils.AppUtils
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Holds no state of its own: the Firestore instance and every id come in as arguments, so calls
 * need no set order beyond the chain that sendMessage starts.
 */
class ChatRepository :ViewModel(){
    
    /**
     * Second step after a message is stored: it reads the visitor document so the notification can
     * list that visitor's agents. If the read fails, no notification is written.
     */
    private fun setMessageIntoLiveDb(firebaseDatabase: FirebaseFirestore?, companyId:String,visitorId:String, addedon:Long, visitor_email:String?, visitor_name:String, incoming:Int?,department_id:String, msg:String) {

        firebaseDatabase?.collection("users")?.document(companyId)?.collection("visitors")?.document(visitorId)?.get()?.addOnSuccessListener { documentSnapshot ->
            val map = documentSnapshot?.getData()
            // A visitor document without "agent_ids", or no document at all, gives a null list.
            val clientList = map?.get("agent_ids") as? ArrayList<String>
            // The LiveData that addNotifications returns is dropped here, so the caller of
            // sendMessage never sees whether the notification was written.
            addNotifications(firebaseDatabase,companyId, addedon, visitor_name,visitor_email,clientList, incoming, 2,department_id,msg,visitorId)
        }
    }

    fun addNotifications(
        firebaseDatabase: FirebaseFirestore?,
        companyUid: String,
        addedon: Long,
        visitorName: String,
        visitor_email: String?,
        clientList:ArrayList<String>?,
        msg_type: Int?,
        incoming: Int?,
        department_id:String?,
        msg:String?,
        visitorId: String?
    ): LiveData<Void> {
        // Gets null on success because set yields Void, so observers learn only that the write
        // finished.
        val response = MutableLiveData<Void>()

        val agent_received = ArrayList<String>()

        val notificationId = "LIVE" + AppUtils.generateUniqueId()

        // agent_received starts empty, client_email becomes "" when no email is known, and
        // "agents" may be null when the visitor had no agent_ids.
        val map : HashMap<String, Any?> = hashMapOf(
            "addedon" to addedon,
            "agent_end" to "New chat",
            "agent_received" to agent_received,
            "agents" to clientList,
            "alias" to companyUid,
            "chatId" to "LIVE" + AppUtils.generateUniqueId(),
            "client_email" to (visitor_email ?: ""),
            "client_name" to visitorName,
            "incoming" to incoming,
            "msg" to msg,
            "msg_type" to msg_type,
            "team_id" to department_id
        )

        // Counter updates start only after the notification document is stored. On failure the
        // listener just logs and the LiveData is never posted.
        firebaseDatabase?.collection("users")?.document(companyUid)?.collection("Notifications")?.document(notificationId)?.set(map)?.addOnSuccessListener { x ->
               response.postValue(x)

               try {
                   // bump each agent's counter on the visitor document
                   val docRef = firebaseDatabase?.collection("users")?.document(companyUid)?.collection("visitors")?.document(visitorId ?: "")
                   // A null clientList throws at !! and the empty catch absorbs it, so the
                   // notification stays written but no counter moves. The try only covers starting
                   // the updates, not their asynchronous results.
                   for (agent in clientList!!) {
                       // Each agent id is used as a field name on the visitor document and is
                       // raised atomically by 1, so two messages to agents ["a1"] leave field a1
                       // two higher.
                       docRef?.update(agent, FieldValue.increment(1L))
                   }
               } catch (e: Exception) {

               }
        }?.addOnFailureListener { e ->
            Log.d("failure", "addNotifications: failure   >> "+e)
        }
        return response
    }

    fun endChatConversation(firebaseDatabase: FirebaseFirestore?, companyUid:String, clientId:String, addedon:Long): LiveData<String> {
        val response = MutableLiveData<String>()
        // A system entry with no agent attached, which the chat shows as the visitor's own
        // end-of-chat message.
        val map: HashMap<String, Any?> = hashMapOf(
            "action" to "VISITOR_END_CHAT",
            "addedon" to addedon,
            "agent_id" to null,
            "agent_profile_img" to null,
            "msg" to "You ended the chat",
            "msg_type" to 6
        )

        // Posts "" once the entry is stored; the value carries no data, only the signal.
        firebaseDatabase?.collection("users")?.document(companyUid)?.collection("visitors")?.document(clientId)?.collection("chat_data")?.document("LIVE" + AppUtils.generateUniqueId())?.set(map)?.addOnSuccessListener { response.postValue("") }
        return response
    }


    fun getChatTemplate(firebaseDatabase: FirebaseFirestore?, userId: String, templateId: String): LiveData<LiveChatModel> {
        val response = MutableLiveData<LiveChatModel>()

        val chat_template_db = firebaseDatabase?.collection("users")?.document(userId)?.collection("chatbots")?.document(templateId)?.collection("editedBots")?.document("template")
        Log.d("getFireStoreLiveDbData", "getFireStoreLiveDbData: "+chat_template_db)

        // If the document does not exist, getData returns null and what reaches the LiveData
        // depends on how JsonUtil parses the JSON text "null".
        chat_template_db?.get()?.addOnSuccessListener { documentSnapshot ->
            response.postValue(
                JsonUtil.fromJson(
                    Gson().toJson(documentSnapshot!!.getData()),
                    LiveChatModel::class.java
                )
            )
        }
        return response
    }

    fun getChatBot(firebaseDatabase: FirebaseFirestore?, userId: String): LiveData<LiveChatBotModel> {
        val response = MutableLiveData<LiveChatBotModel>()
        firebaseDatabase?.collection("users")?.document(userId)?.get()
            ?.addOnSuccessListener { documentSnapshot -> response.postValue(
                JsonUtil.fromJson(GsonBuilder().serializeNulls().create().toJson(documentSnapshot!!.getData()),
                    LiveChatBotModel::class.java)
            )
            }
        return response
    }

    fun getFeedback(firebaseDatabase: FirebaseFirestore?, userId:String, templateId:String): LiveData<FeedbackModel> {
        val response = MutableLiveData<FeedbackModel>()

        firebaseDatabase?.collection("users")?.document(userId)?.collection("chatbots")?.document(templateId)?.get()
            ?.addOnSuccessListener { documentSnapshot -> response.postValue(
                JsonUtil.fromJson(Gson().toJson(documentSnapshot!!.getData()),
                    FeedbackModel::class.java)
            ) }
        return response
    }

    fun getDepartments(firebaseDatabase: FirebaseFirestore?, userId:String, all_conceirge_ids: HashMap<String, ArrayList<String>>?, online: ArrayList<String>): LiveData<ArrayList<TeamModel>> {
        val response = MutableLiveData<ArrayList<TeamModel>>()

        // Sorting by name happens on the server, and the filtering below keeps that order.
        firebaseDatabase?.collection("users")?.document(userId)?.collection("departments")?.orderBy("name")?.get()
            ?.addOnSuccessListener {
                    documentSnapshots ->
                val departs = ArrayList<TeamModel>()
                for (doc in documentSnapshots.getDocuments()) {
                    val data_model = TeamModel()
                    data_model.id = doc.getId()
                    // Keeps only departments whose id is a key of all_conceirge_ids, so a null map
                    // yields an empty list.
                    if (all_conceirge_ids != null && all_conceirge_ids.containsKey(data_model.id)) {
                        val map: Map<String, Any>? =
                            doc.getData()
                        data_model.description = map?.get("description") as? String
                        data_model.addedon = map?.get("addedon") as? Long
                        data_model.updatedon = map?.get("updatedon") as? Long
                        // The "All agents" department is shown as "Any" with a blank status, and
                        // it keeps the position it sorted to under its stored name.
                        if (map?.get("name") as? String == "All agents") {
                            data_model.name = "Any"
                            data_model.status = ""
                        } else {
                            data_model.name = map?.get("name") as? String
                        }
                        departs.add(data_model)
                    }
                }

                // A second pass tags every department except id "DEFAULT": with online =
                // ["sales"], "Sales" becomes "Sales (online)" and "Support" becomes "Support
                // (offline)".
                for (i in 0 until departs.size) {
                    val model = departs[i]
                    if (model.id != "DEFAULT") {
                        if (online.contains(model.id)) {
                            model.name = model.name + " (online)"
                        } else {
                            model.name = model.name + " (offline)"
                        }
                    }
                }
                response.postValue(departs)
            }

        return response
    }


    fun sendMessage(
        firebaseDatabase: FirebaseFirestore?,
        companyUid: String,
        clientId: String,
        addedon: Long,
        text: String,
        msg_type: Int?,
        visitor_email: String?,
        visitorName: String,
        teamId: String,
        file: String,
        fileSize: Long
    ): LiveData<Void> {

        val response = MutableLiveData<Void>()

        // msg_url and filesize are written on every message, including plain text.
        val map :HashMap<String, Any?> = hashMapOf(
            "addedon" to addedon,
            "agent_id" to null,
            "agent_profile_img" to null,
            "msg" to text,
            "msg_type" to msg_type,
            "msg_url" to file,
            "filesize" to fileSize)
        // The notification chain starts only once the chat_data entry is stored, and the response
        // is posted right after starting it, without waiting for the notification.
        firebaseDatabase?.collection("users")?.document(companyUid)?.collection("visitors")?.document(clientId)?.collection("chat_data")?.document("LIVE" + AppUtils.generateUniqueId())?.set(map)?.addOnSuccessListener { aVoid ->
            setMessageIntoLiveDb(firebaseDatabase,companyUid, clientId, addedon, visitor_email, visitorName, msg_type, teamId, text)
            response.postValue(aVoid) }

        return response
    }
}
