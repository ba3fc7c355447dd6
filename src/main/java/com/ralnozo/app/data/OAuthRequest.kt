/*
 * Serializable payload carrying one required token, which has no default value.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OAuthRequest(
    val token: String
)
