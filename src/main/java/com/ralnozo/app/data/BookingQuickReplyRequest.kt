/*
 * Serializable request with an action string and an optional message that defaults to null.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingQuickReplyRequest(val action: String, val message: String? = null)
