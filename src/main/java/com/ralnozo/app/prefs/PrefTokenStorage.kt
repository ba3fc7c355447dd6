/*
 * Persists the auth tokens, a JSON-encoded user and the API base URL in a private
 * SharedPreferences file named "auth", with each property reading or writing a single key
 * directly. Writes use apply(), so they reach disk in the background but are visible to later
 * reads right away. saveUser and loadUser go through cachedUserJson.
 */
package com.ralnozo.app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.ralnozo.app.data.User
import kotlinx.serialization.json.Json

class PrefTokenStorage(context: Context) : TokenStorage {
    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    /**
     * With ignoreUnknownKeys, cached JSON that has fields User does not declare still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(value) = prefs.edit().putString("access_token", value).apply()
    override var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(value) = prefs.edit().putString("refresh_token", value).apply()
    override var cachedUserJson: String?
        get() = prefs.getString("user_json", null)
        set(value) = prefs.edit().putString("user_json", value).apply()
    override var apiBaseUrl: String
        get() = prefs.getString("api_base_url", TokenStorage.DEFAULT_URL) ?: TokenStorage.DEFAULT_URL
        set(value) = prefs.edit().putString("api_base_url", value.trimEnd('/')).apply()

    override fun saveUser(user: User) { cachedUserJson = json.encodeToString(User.serializer(), user) }
    /**
     * Returns null when nothing is cached or the stored JSON fails to decode.
     */
    override fun loadUser(): User? = try { cachedUserJson?.let { json.decodeFromString(User.serializer(), it) } } catch(_:Exception){null}
    /**
     * apiBaseUrl is left as it is, so the chosen server outlives sign-out.
     */
    override fun clear() { accessToken = null; refreshToken = null; cachedUserJson = null }
}
