/*
 * Holds one user's profile as decoded by kotlinx.serialization: only id lacks a default, so every
 * other key may be absent from the input. Both rating fields are decoded through FlexibleDouble,
 * and displayName is computed on each read with no backing field, so it is never serialized.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/**
 * Example of displayName: first_name "Ann" with a blank last_name gives "Ann". With both names
 * null and username null, it falls back to email, and to an empty string if email is also null.
 */
@Serializable
data class User(
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
    val avatar_preset: Int? = null,
    val email: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val phone: String? = null,
    val whatsapp: String? = null,
    val avatar: String? = null,
    @Serializable(with = FlexibleDouble::class) val rating: Double = 0.0,
    val bookings_count: Int = 0,
    val is_verified: Boolean = false,
    val phone_verified: Boolean = false,
    val email_verified: Boolean = false,
    val telegram_username: String? = null,
    val telegram_verified: Boolean = false,
    val contact_visibility: String? = null,
    val contact_visibility_options: List<String> = emptyList(),
    @Serializable(with = FlexibleDouble::class) val contact_min_rating: Double = 3.0,
) {
    /** Полное имя: имя + фамилия, либо username, либо email. */
    val displayName: String
        get() = listOfNotNull(first_name, last_name)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { username ?: email ?: "" }
}
