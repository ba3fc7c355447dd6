package com.ralnozo.app.data

/**
 * Failures propagate to the caller, unlike the fallback-returning helpers here.
 */
suspend fun getPublicConfig(): PublicConfig = getOrThrow(ApiClient.service.publicConfig())
