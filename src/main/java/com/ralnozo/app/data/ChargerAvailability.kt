/*
 * Serializable weekly charger time window; every field has a default, so JSON missing any key
 * still decodes.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChargerAvailability(
    val id: Int? = null,
    val day_of_week: Int = 0,
    val start_hour: Int = 0,
    val end_hour: Int = 0,
    val kind: String = "stay",
)
