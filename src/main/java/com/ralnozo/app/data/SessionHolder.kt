/*
 * A process-wide holder that publishes the current user and an OAuth login counter as read-only
 * StateFlows, and all writes go through setUser and notifyOAuthLogin.
 */
package com.ralnozo.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SessionHolder {
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _oauthLoginEvent = MutableStateFlow(0)
    val oauthLoginEvent: StateFlow<Int> = _oauthLoginEvent.asStateFlow()

    fun setUser(u: User?) {
        _user.value = u
    }

    fun notifyOAuthLogin() {
        // Incrementing gives each call a new value, because StateFlow drops a value equal to the
        // current one and collectors would otherwise see only the first login.
        _oauthLoginEvent.value++
    }
}
