package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * The payload is passed through as given, so callers choose the changed fields.
 */
suspend fun updateCharger(id: Int, payload: JsonObject): Charger = withContext(Dispatchers.IO) {
    getOrThrow(ApiClient.service.updateCharger(id, payload))
}
