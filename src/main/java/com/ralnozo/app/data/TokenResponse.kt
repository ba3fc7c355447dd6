/*
 * Serializable token pair: a missing access field decodes as an empty string, a missing refresh
 * field as null.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val access: String = "",
    val refresh: String? = null,
)
