package com.ralnozo.app.data

import com.ralnozo.app.prefs.TokenStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

object Repositories {

    suspend fun login(email: String, password: String): User = withContext(Dispatchers.IO) {
        // Throws if ApiClient has no token storage set.
        val tokenStorage: TokenStorage = ApiClient.tokenStorage!!
        val response = getOrThrow(ApiClient.service.login(TokenRequest(email = email, password = password)))
        tokenStorage.accessToken = response.access
        // A missing refresh token leaves the previously stored one in place.
        response.refresh?.let { tokenStorage.refreshToken = it }

        // Tokens are already saved here, so if this call fails they stay stored while no user is
        // saved.
        val profile = getOrThrow(ApiClient.service.getProfile())
        tokenStorage.saveUser(profile)
        SessionHolder.setUser(profile)
        profile
    }

    suspend fun markAllRead(): JsonObject = withContext(Dispatchers.IO) {
        getOrThrow(ApiClient.service.markAllRead())
    }

    suspend fun markRead(id: Int): AppNotification = withContext(Dispatchers.IO) {
        getOrThrow(ApiClient.service.markRead(id))
    }

    suspend fun oauthLogin(provider: String, token: String): User = withContext(Dispatchers.IO) {
        val tokenStorage: TokenStorage = ApiClient.tokenStorage!!
        val response = when (provider) {
            "google" -> getOrThrow(ApiClient.service.googleOAuth(OAuthRequest(token = token)))
            "yandex" -> getOrThrow(ApiClient.service.yandexOAuth(OAuthRequest(token = token)))
            else -> throw ApiException(400, "Неизвестный OAuth провайдер: $provider")
        }
        tokenStorage.accessToken = response.access
        response.refresh?.let { tokenStorage.refreshToken = it }
        val user = response.user
        tokenStorage.saveUser(user)
        SessionHolder.setUser(user)
        user
    }

    suspend fun quickReply(id: Int, action: String, message: String): JsonObject = withContext(Dispatchers.IO) {
        getOrThrow(ApiClient.service.quickReply(id, BookingQuickReplyRequest(action = action, message = message)))
    }

    suspend fun refreshProfile(force: Boolean): User? = withContext(Dispatchers.IO) {
        val tokenStorage: TokenStorage = ApiClient.tokenStorage!!
        if (tokenStorage.accessToken == null) {
            SessionHolder.setUser(null)
            return@withContext null
        }

        try {
            val profile = getOrThrow(ApiClient.service.getProfile())
            tokenStorage.saveUser(profile)
            SessionHolder.setUser(profile)
            profile
        } catch (e: Exception) {
            // Without force, the cached user is published first so the session keeps showing
            // someone; a 401 below still clears it.
            if (!force) {
                SessionHolder.setUser(tokenStorage.loadUser())
            }
            // An unauthorized response means the stored session is no longer valid
            if (e is ApiException && e.code == 401) {
                tokenStorage.clear()
                SessionHolder.setUser(null)
                null
            } else {
                // Failures other than 401 keep the session's current user, falling back to the
                // stored copy; with force and an empty session this returns the cached user
                // without publishing it.
                SessionHolder.user.value ?: tokenStorage.loadUser()
            }
        }
    }

    suspend fun register(email: String, password: String, phone: String, username: String): JsonObject = withContext(Dispatchers.IO) {
        getOrThrow(ApiClient.service.register(RegisterRequest(email, password, phone, username)))
    }
}
