package com.ralnozo.app.data

/**
 * Returns only the results of this single request, sized at 200 per page.
 */
suspend fun getNotifications(): List<AppNotification> =
        getOrThrow(ApiClient.service.getNotifications(mapOf("page_size" to "200"))).results
