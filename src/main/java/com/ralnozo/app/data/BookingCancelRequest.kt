/*
 * Serializable payload holding one reason string, which is empty when not supplied.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingCancelRequest(
    val reason: String = ""
)
