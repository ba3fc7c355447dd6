package com.ralnozo.app.data

/**
 * Null means the lookup failed for any reason, not that no version exists.
 */
suspend fun getVersionInfo(): VersionInfo? = try {
    getOrThrow(ApiClient.service.versionInfo())
} catch (_: Exception) {
    null
}
