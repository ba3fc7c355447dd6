package com.ralnozo.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as PlugShareApp
        if (app.tokenStorage.accessToken != null) {
            SessionHolder.user = app.tokenStorage.loadUser()
        }
        handleOAuthIntent(intent)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleOAuthIntent(intent)
    }

    private fun handleOAuthIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "ralnozo" || data.host != "oauth") return
        val access = data.getQueryParameter("access_token") ?: return
        val refresh = data.getQueryParameter("refresh_token") ?: return
        val app = application as PlugShareApp
        app.tokenStorage.accessToken = access
        app.tokenStorage.refreshToken = refresh
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Repositories.refreshProfile()
            } catch (_: Exception) {
                // A failed profile refresh does not block the login notification
            }
            SessionHolder.notifyOAuthLogin()
        }
    }
}
