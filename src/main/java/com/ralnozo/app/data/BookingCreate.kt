/*
 * Serializable booking payload: snake_case property names serve as serialized keys, and only
 * guest_notes may be omitted.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingCreate(
    val charger: Int,
    val start_time: String,
    val end_time: String,
    val duration_minutes: Int,
    val guest_notes: String? = null
)
