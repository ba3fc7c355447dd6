package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Marks arrival for a booking. */
suspend fun arrive(id: Int): Booking = withContext(Dispatchers.IO) {
    // Only the id is sent; the booking returned by the server is passed back.
    ApiClient.service.arrive(id).getOrThrow()
}
