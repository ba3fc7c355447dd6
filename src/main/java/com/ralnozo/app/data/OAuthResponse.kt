/*
 * Serializable token payload: missing access is empty, refresh null, user User(0).
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OAuthResponse(
    val access: String = "",
    val refresh: String? = null,
    val user: User = User(0)
)
