package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteCharger(id: Int) {
    // Runs the network call on the IO dispatcher, off the caller's thread.
    withContext(Dispatchers.IO) {
        val res = ApiClient.service.deleteCharger(id)
        getOrThrow(res)
    }
}
