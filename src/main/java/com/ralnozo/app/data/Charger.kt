/*
 * Holds one charger listing decoded from JSON with kotlinx.serialization, and resolves its
 * position from either flat latitude/longitude fields or a GeoJSON point, preferring the flat
 * fields.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/**
 * Property names are used unchanged as JSON keys; id is the only property without a default, so it
 * is the one key decoding requires.
 */
@Serializable
data class Charger(
    val id: Int,
    val title: String = "",
    val description: String = "",
    val address: String = "",
    val address_approximate: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val power_type: String = "UP_TO_3_5",
    val connector_types: List<String> = listOf("HOME_OUTLET"),
    @Serializable(with = FlexibleDouble::class)
    val power_kw: Double = 0.0,
    val voltage: Int? = null,
    val payment_model: String = "FIXED",
    @Serializable(with = FlexibleDouble::class)
    val price: Double = 0.0,
    val status: String = "ACTIVE",
    val main_photo: ChargerPhoto? = null,
    val host_name: String = "",
    val parking_type: String = "",
    val access_instructions: String = "",
    val booking_phone: String? = null,
    val booking_telegram: String? = null,
    val booking_whatsapp: String? = null,
    val booking_options: List<String> = emptyList(),
    @Serializable(with = FlexibleDouble::class)
    val rating: Double = 0.0,
    val reviews_count: Int = 0,
    val availability: List<ChargerAvailability> = emptyList(),
    val is_favorited: Boolean = false,
    val is_owner: Boolean = false,
    val location: ChargerLocationGeoJson? = null,
    val photos: List<ChargerPhoto> = emptyList(),
    val amenities: List<String> = emptyList(),
) {
    // Falls back to the GeoJSON point, whose coordinates are ordered [lng, lat].
    fun lat(): Double? = latitude ?: location?.coordinates?.getOrNull(1)
    /**
     * Each accessor falls back on its own, so a listing with latitude set but longitude null mixes
     * sources; with longitude null and coordinates [69.2, 41.3] this returns 69.2.
     */
    fun lng(): Double? = longitude ?: location?.coordinates?.getOrNull(0)
}
