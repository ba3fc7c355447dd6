package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the server to change the time window of a booking. */
suspend fun adjustBooking(id: Int, startTime: String, endTime: String): Booking = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher, so callers may call this from the main thread.
    ApiClient.service.adjustBooking(id, BookingAdjustRequest(startTime, endTime)).getOrThrow()
}
