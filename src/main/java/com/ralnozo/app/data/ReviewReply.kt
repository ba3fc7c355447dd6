/*
 * Serializable wrapper carrying one reply string through kotlinx.serialization.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable data class ReviewReply(
    val reply: String
)
