/*
 * Serializable session record whose fields are all nullable with null defaults, so payloads
 * missing any key still decode, and the snake_case property names are the serialized keys.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable data class SessionInfo(
    val id: Int? = null,
    val started_at: String? = null,
    val ended_at: String? = null,
    val actual_duration_minutes: Int? = null,
    @Serializable(with = FlexibleDouble::class)
    val final_price: Double? = null
)
