package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** Posts a charger listing; returns the created charger. */
suspend fun createCharger(payload: JsonObject): Charger = withContext(Dispatchers.IO) {
    // An untyped JsonObject is sent, so its field names must match what the server expects.
    ApiClient.service.createCharger(payload).getOrThrow()
}
