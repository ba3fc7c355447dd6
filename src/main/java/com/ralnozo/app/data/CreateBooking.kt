package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates a booking request. */
suspend fun createBooking(body: BookingCreate): Booking = withContext(Dispatchers.IO) {
    // The body is forwarded as is, with no validation in this function.
    ApiClient.service.createBooking(body).getOrThrow()
}
