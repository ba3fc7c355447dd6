/*
 * A serializable new-review payload with no defaults, so decoding requires all three fields.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewCreate(
    val charger: Int,
    val rating: Int,
    val text: String
)
