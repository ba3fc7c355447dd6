/*
 * Carries required start_time and end_time strings; decoding fails if either key is absent.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingAdjustRequest(
    val start_time: String,
    val end_time: String,
)
