/*
 * Serializable payload with optional start and end time strings, both null when absent.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingConfirmRequest(
    val start_time: String? = null,
    val end_time: String? = null
)
