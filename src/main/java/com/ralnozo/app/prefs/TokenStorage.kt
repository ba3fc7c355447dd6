package com.ralnozo.app.prefs

interface TokenStorage {
    var accessToken: String?
    var refreshToken: String?
    var cachedUserJson: String?
    var apiBaseUrl: String
    fun saveUser(user: com.ralnozo.app.data.User)
    fun loadUser(): com.ralnozo.app.data.User?
    fun clear()
    companion object {
        // Used when no base URL has been stored yet.
        const val DEFAULT_URL = "https://backend.example"
    }
}
