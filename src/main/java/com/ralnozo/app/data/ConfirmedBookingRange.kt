package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/**
 * A confirmed booking reduced to its time window.
 *
 * All fields have defaults, so absent keys fall back to them.
 */
@Serializable
data class ConfirmedBookingRange(
    val id: Int? = null,
    val start_time: String = "",
    val end_time: String = "",
)
