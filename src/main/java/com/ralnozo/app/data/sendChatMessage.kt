package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The text is wrapped in ChatSendRequest; the created message is returned.
 */
suspend fun sendChatMessage(bookingId: Int, text: String): ChatMessage = withContext(Dispatchers.IO) {
    getOrThrow(ApiClient.service.sendChatMessage(bookingId, ChatSendRequest(text)))
}
