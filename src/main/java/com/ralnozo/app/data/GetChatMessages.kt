package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getChatMessages(bookingId: Int): List<ChatMessage> = withContext(Dispatchers.IO) {
    // Asks for 200 messages, and only this one page's results are returned.
    val res = ApiClient.service.getChatMessages(bookingId, mapOf("page_size" to "200"))
    val resp = getOrThrow(res)
    resp.results
}
