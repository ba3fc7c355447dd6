package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateProfile(update: ProfileUpdate): User = withContext(Dispatchers.IO) {
    // Read before the request, so missing storage fails without contacting the server.
    val storage = ApiClient.tokenStorage!!
    val u = getOrThrow(ApiClient.service.updateProfile(update))
    storage.saveUser(u)
    SessionHolder.setUser(u)
    u
}
