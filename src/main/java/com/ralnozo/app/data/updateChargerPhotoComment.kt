package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

suspend fun updateChargerPhotoComment(comment: String, chargerId: Int, photoId: Int): ChargerPhoto =
    withContext(Dispatchers.IO) {
        // Only the comment field is sent. The argument order differs from the service call's
        // IDs-first order.
        val body = JsonObject(
            mapOf("comment" to JsonPrimitive(comment))
        )
        getOrThrow(ApiClient.service.updateChargerPhoto(chargerId, photoId, body))
    }
