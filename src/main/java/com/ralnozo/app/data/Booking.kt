/*
 * Holds one booking as decoded with kotlinx.serialization, combining the booking's own times,
 * money and status with details of its charger and guest. Property names keep snake_case so each
 * one matches its serialized key unchanged. Nested session data decodes into SessionInfo, or stays
 * null when absent.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: a missing
 * status becomes "PENDING", a missing charger_payment_model becomes "FIXED", and absent prices
 * become 0.0. The four price fields are decoded by FlexibleDouble rather than the standard Double
 * serializer.
 */
@Serializable
data class Booking(
    val id: Int = 0,
    val charger: Int = 0,
    val guest: Int = 0,
    val status: String = "PENDING",
    val start_time: String = "",
    val end_time: String = "",
    val requested_start_time: String? = null,
    val requested_end_time: String? = null,
    val duration_minutes: Int = 0,
    @Serializable(with = FlexibleDouble::class) val total_price: Double = 0.0,
    @Serializable(with = FlexibleDouble::class) val platform_fee: Double = 0.0,
    @Serializable(with = FlexibleDouble::class) val host_earnings: Double = 0.0,
    val guest_notes: String = "",
    val cancelled_by: String? = null,
    val cancel_reason: String = "",
    val is_paid: Boolean = false,
    val guest_arrived_at: String? = null,
    val created_at: String = "",
    val session: SessionInfo? = null,
    val charger_title: String = "",
    val charger_address: String = "",
    val guest_name: String = "",
    @Serializable(with = FlexibleDouble::class) val charger_price: Double = 0.0,
    val charger_payment_model: String = "FIXED",
    val charger_booking_phone: String? = null,
    val charger_booking_telegram: String? = null,
    val charger_booking_whatsapp: String? = null,
    val guest_phone: String = "",
    val guest_telegram: String = "",
    val guest_email: String = "",
    val is_owner: Boolean = false,
)
