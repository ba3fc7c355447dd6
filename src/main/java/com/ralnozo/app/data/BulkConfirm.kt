package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confirms the bookings on one charger for one day. */
suspend fun bulkConfirm(charger: Int, date: String): BulkResult = withContext(Dispatchers.IO) {
    // Same day-action body as bulkCancel; only the service call differs.
    ApiClient.service.bulkConfirm(BookingDayAction(charger = charger, date = date)).getOrThrow()
}
