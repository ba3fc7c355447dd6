package com.ralnozo.app.data

/**
 * Only the HTTP status decides; thrown errors count as unhealthy and the body is ignored.
 */
suspend fun healthCheck(): Boolean = try {
    ApiClient.service.health().isSuccessful
} catch (_: Exception) {
    false
}
