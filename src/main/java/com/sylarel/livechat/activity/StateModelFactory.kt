/*
 * Returns a new ChatRepository each time this function object is invoked.
 */
package com.sylarel.livechat.activity

import app.chat.api.ChatRepository

object StateModelFactory : () -> ChatRepository {
    override fun invoke(): ChatRepository = ChatRepository()
}
