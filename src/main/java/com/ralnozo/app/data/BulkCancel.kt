package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cancels the bookings on one charger for one day. */
suspend fun bulkCancel(charger: Int, date: String): BulkResult = withContext(Dispatchers.IO) {
    // Named arguments keep charger and date from being swapped inside BookingDayAction.
    ApiClient.service.bulkCancel(BookingDayAction(charger = charger, date = date)).getOrThrow()
}
