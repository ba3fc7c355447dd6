package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getBookings(params: Map<String, String>): List<Booking> = withContext(Dispatchers.IO) {
    // Adding the pair overrides any page_size already in params, so every request asks for 200.
    val firstPage = ApiClient.service.getBookings(params + ("page_size" to "200"))
    val resp = getOrThrow(firstPage)
    // A null next returns the first page alone, with no further requests.
    if (resp.next == null) return@withContext resp.results
    // remaining pages are fetched starting from page 2
    resp.results + Repositories.fetchMoreBookings(params, 2)
}
