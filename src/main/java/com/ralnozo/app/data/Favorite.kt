/*
 * Serializable record pairing a charger number and title with its own id.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to 0, an empty string or null.
 */
@Serializable
data class Favorite(
    val id: Int = 0,
    val charger: Int = 0,
    val charger_title: String = "",
    val created_at: String? = null,
)
