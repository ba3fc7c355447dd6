package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returning Unit hides the response body from callers.
 */
suspend fun removeFavorite(chargerId: Int) = withContext(Dispatchers.IO) {
    getOrThrow(ApiClient.service.removeFavorite(chargerId))
    Unit
}
