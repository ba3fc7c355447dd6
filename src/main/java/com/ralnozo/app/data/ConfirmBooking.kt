package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confirms a booking with the granted time window. */
suspend fun confirmBooking(id: Int, startTime: String, endTime: String): Booking = withContext(Dispatchers.IO) {
    // Nothing here checks that startTime precedes endTime; both strings go as given.
    ApiClient.service.confirmBooking(id, BookingConfirmRequest(startTime, endTime)).getOrThrow()
}
