package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the network call on the IO dispatcher, off the caller's thread.
 */
suspend fun getCharger(id: Int): Charger = withContext(Dispatchers.IO) {
    val res = ApiClient.service.getCharger(id)
    getOrThrow(res)
}
