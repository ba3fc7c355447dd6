/*
 * Creates the shared token storage at process start and hands it to ApiClient before any request,
 * while also exposing the application instance through a companion singleton.
 */
package com.ralnozo.app

import android.app.Application
import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.prefs.PrefTokenStorage
import com.ralnozo.app.prefs.TokenStorage

class PlugShareApp : Application() {

    lateinit var tokenStorage: TokenStorage

    override fun onCreate() {
        super.onCreate()
        instance = this
        tokenStorage = PrefTokenStorage(this)
        ApiClient.tokenStorage = tokenStorage
    }

    companion object {
        lateinit var instance: PlugShareApp
            private set
    }
}
