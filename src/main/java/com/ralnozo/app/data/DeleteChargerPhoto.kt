package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteChargerPhoto(chargerId: Int, photoId: Int) {
    // Runs the network call on the IO dispatcher, off the caller's thread.
    withContext(Dispatchers.IO) {
        val res = ApiClient.service.deleteChargerPhoto(chargerId, photoId)
        getOrThrow(res)
    }
}
