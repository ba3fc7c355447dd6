/*
 * Serializable charger photo record; every field has a default, so keys absent from decoded input
 * fall back to them.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChargerPhoto(
    val id: Int? = null,
    val image: String? = null,
    val comment: String = "",
    val order: Int = 0,
    val is_main: Boolean = false,
)
