package com.sylarel.livechat.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.chat.api.ChatRepository
import app.chat.api.ChatViewModel
import app.chat.model.ChatModel
import app.livechat.core.R
import app.livechat.messages.MessageAdapter
import com.google.firebase.firestore.FirebaseFirestore
import com.sylarel.livechat.utils.AppUtils

/**
 * The live chat: the messages, a text field and a send button. A sent text shows at once, is
 * stored in Firestore under the visitor and the gateway is told of it.
 */
class LiveChatActivity : BaseActivity() {
    private val messages = ArrayList<ChatModel>()
    private val firestore = FirebaseFirestore.getInstance()
    private lateinit var messageAdapter: MessageAdapter
    private lateinit var messageList: RecyclerView
    private lateinit var chatViewModel: ChatViewModel
    private lateinit var chatRepository: ChatRepository
    private lateinit var visitorId: String
    private var selectedOption: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_chat)
        title = getString(R.string.chat_title)
        visitorId = getSharedPreferences(PREFS, Context.MODE_PRIVATE).run {
            getString(VISITOR_ID, null) ?: AppUtils.generateUniqueId().also { edit().putString(VISITOR_ID, it).apply() }
        }
        chatViewModel = ViewModelFactory(this)()
        chatRepository = StateModelFactory()
        messageAdapter = MessageAdapter(this, ChatLinkListener(this))
        messageAdapter.setStyle(AGENT_TEXT_COLOR, AGENT_BUBBLE_COLOR, VISITOR_TEXT_COLOR, VISITOR_BUBBLE_COLOR, "")
        messageAdapter.setMessages(messages)
        messageList = findViewById<RecyclerView>(R.id.messages).apply {
            layoutManager = LinearLayoutManager(this@LiveChatActivity)
            adapter = messageAdapter
        }
        registerVisitor()
        findViewById<View>(R.id.send_button).setOnClickListener { send() }
    }

    /** The visitor's document, whose agent_ids the stored messages notify. */
    private fun registerVisitor() {
        val visitor = firestore.collection("users").document(COMPANY_ID).collection("visitors").document(visitorId)
        visitor.get().addOnSuccessListener { snapshot ->
            if (!snapshot.exists()) {
                visitor.set(hashMapOf("agent_ids" to arrayListOf<String>(), "addedon" to System.currentTimeMillis(), "name" to VISITOR_NAME))
            }
        }
    }

    private fun send() {
        val input = findViewById<EditText>(R.id.message_input)
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        input.setText("")
        messages.add(ChatModel(message = "", data = text, dateTime = AppUtils.formatTimestamp()))
        messageAdapter.notifyItemInserted(messages.size - 1)
        messageList.scrollToPosition(messages.size - 1)
        chatRepository.sendMessage(
            firestore, COMPANY_ID, visitorId, System.currentTimeMillis(), text, MSG_TYPE_TEXT,
            null, VISITOR_NAME, TEAM_ID, "", 0L
        )
        chatViewModel.sendChat(COMPANY_ID, visitorId)
    }

    fun setSelectedOption(path: String?) {
        selectedOption = path
    }

    fun openDocument(path: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(path)))
    }

    companion object {
        const val COMPANY_ID = "YOUR_COMPANY_ID"
        const val TEAM_ID = "DEFAULT"
        const val VISITOR_NAME = "Visitor"
        const val MSG_TYPE_TEXT = 1
        private const val PREFS = "live_chat"
        private const val VISITOR_ID = "visitor_id"

        private const val AGENT_TEXT_COLOR = "#212121"
        private const val AGENT_BUBBLE_COLOR = "#EEEEEE"
        private const val VISITOR_TEXT_COLOR = "#FFFFFF"
        private const val VISITOR_BUBBLE_COLOR = "#3899ED"
    }
}
