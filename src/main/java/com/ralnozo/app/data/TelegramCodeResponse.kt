/*
 * Serializable reply carrying a verification code and bot username; absent fields decode to empty
 * strings and 600.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramCodeResponse(
    val verification_code: String = "",
    val bot_username: String = "",
    val expires_in: Int = 600,
)
