/*
 * Wraps one required refresh string; decoding fails if that field is absent.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refresh: String,
)
