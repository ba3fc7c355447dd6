/*
 * Holds one chat message for kotlinx.serialization; property names serve as the JSON keys as
 * written, and any absent field decodes to its default.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Int = 0,
    val booking: Int = 0,
    val sender: Int = 0,
    val sender_role: String = "GUEST",
    val text: String = "",
    val message_type: String = "TEXT",
    val action_type: String? = null,
    val is_read: Boolean = false,
    val has_pii: Boolean = false,
    val created_at: String = "",
)
