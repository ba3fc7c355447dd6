package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cancels a booking with the given reason. */
suspend fun cancelBooking(id: Int, reason: String): Booking = withContext(Dispatchers.IO) {
    // The reason is passed through unchanged, even when empty; nothing is validated here.
    ApiClient.service.cancelBooking(id, BookingCancelRequest(reason = reason)).getOrThrow()
}
