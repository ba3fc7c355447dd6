/*
 * Serializable request pairing a required action string with an optional message that defaults to
 * null.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatActionRequest(
    val action: String,
    val message: String? = null,
)
