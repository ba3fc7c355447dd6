/*
 * Serializable body carrying only text, which has no default, so it must always be given.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendRequest(
    val text: String,
)
