/*
 * Serializable value pairing a charger number with a date held as a string.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingDayAction(val charger: Int, val date: String)
