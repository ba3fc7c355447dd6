package com.ralnozo.app.data

/**
 * Returns only the results of this single request, sized at 200 per page.
 */
suspend fun getFavorites(): List<Favorite> =
        getOrThrow(ApiClient.service.getFavorites(mapOf("page_size" to "200"))).results
