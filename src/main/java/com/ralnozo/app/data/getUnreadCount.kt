package com.ralnozo.app.data

/**
 * Any failure reports zero unread, so callers cannot tell an error from none.
 */
suspend fun getUnreadCount(): Int = try {
    getOrThrow(ApiClient.service.getUnreadCount()).count
} catch (_: Exception) {
    0
}
