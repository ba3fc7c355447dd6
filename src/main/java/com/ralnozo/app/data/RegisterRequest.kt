/*
 * Serializable sign-up fields where only phone may be omitted, defaulting to empty.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val phone: String = "",
    val username: String,
)
