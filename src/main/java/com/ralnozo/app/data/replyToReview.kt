package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The reply text is wrapped in ReviewReply to form the request body.
 */
suspend fun replyToReview(id: Int, reply: String): Review = withContext(Dispatchers.IO) {
    getOrThrow(ApiClient.service.replyToReview(id, ReviewReply(reply)))
}
