/*
 * Serializable status payload whose missing fields decode to "ok" or empty strings.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String = "ok",
    val version: String = "",
    val tenant: String = ""
)
