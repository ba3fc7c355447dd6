/*
 * Serializable username and password pair; neither field has a default, so decoding fails when one
 * is missing.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(
    val username: String,
    val password: String,
)
