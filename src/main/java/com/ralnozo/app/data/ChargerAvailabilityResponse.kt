/*
 * Serializable response that groups availability windows, confirmed booking ranges and blocked
 * slots; each list is empty when its key is absent.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChargerAvailabilityResponse(
    val availability: List<ChargerAvailability> = emptyList(),
    val confirmed_bookings: List<ConfirmedBookingRange> = emptyList(),
    val blocked_slots: List<ChargerBlock> = emptyList(),
)
