package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/** Поля профиля, которые меняет пользователь; null не отправляется. */
@Serializable
data class ProfileUpdate(
    val first_name: String? = null,
    val last_name: String? = null,
    val nickname: String? = null,
    val phone: String? = null,
    val whatsapp: String? = null,
    val telegram_username: String? = null,
    val contact_visibility: String? = null,
    val contact_visibility_options: List<String>? = null,
    val contact_min_rating: Double? = null,
)
