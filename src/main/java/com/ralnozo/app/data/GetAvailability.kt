package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the network call on the IO dispatcher, off the caller's thread.
 */
suspend fun getAvailability(chargerId: Int): ChargerAvailabilityResponse = withContext(Dispatchers.IO) {
    val res = ApiClient.service.getChargerAvailability(chargerId)
    getOrThrow(res)
}
