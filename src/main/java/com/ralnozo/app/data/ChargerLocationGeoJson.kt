/*
 * Serializable location with an optional type tag and coordinate numbers, empty when absent.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChargerLocationGeoJson(
    val type: String? = null,
    val coordinates: List<Double> = emptyList()
)
