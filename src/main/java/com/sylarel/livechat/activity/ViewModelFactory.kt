/*
 * Creates a new ChatViewModel tied to the given chat activity on every invocation.
 */
package com.sylarel.livechat.activity

import app.chat.api.ChatViewModel

class ViewModelFactory(private val activity: LiveChatActivity) : () -> ChatViewModel {
    override fun invoke(): ChatViewModel = ChatViewModel(activity)
}
