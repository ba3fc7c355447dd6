/*
 * Defines the contract for token, cached-user and base-URL storage, with DEFAULT_URL as the
 * base-URL fallback.
 */
package com.ralnozo.app.prefs

import com.ralnozo.app.data.User

interface TokenStorage {
    var accessToken: String?
    var refreshToken: String?
    var cachedUserJson: String?
    var apiBaseUrl: String
    fun saveUser(user: User)
    fun loadUser(): User?
    fun clear()
    companion object {
        const val DEFAULT_URL = "https://backend.example"
    }
}
