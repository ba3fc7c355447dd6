package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

suspend fun sberOAuth(code: String): User = withContext(Dispatchers.IO) {
    // Fails with a null-pointer error before any request if tokenStorage is unset.
    val storage = ApiClient.tokenStorage!!
    val resp = getOrThrow(ApiClient.service.sberOAuth(JsonObject(mapOf("code" to JsonPrimitive(code)))))
    storage.setAccessToken(resp.access)
    // The refresh token is optional; when absent, the stored one is left unchanged.
    resp.refresh?.let { storage.setRefreshToken(it) }
    storage.saveUser(resp.user)
    SessionHolder.setUser(resp.user)
    resp.user
}
