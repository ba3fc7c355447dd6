/*
 * Holds one notification decoded via kotlinx.serialization; every property except id has a
 * default, so JSON missing those keys still decodes, with metadata becoming null.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AppNotification(
    val id: Int,
    val title: String = "",
    val message: String = "",
    val notification_type: String = "SYSTEM",
    val channel: String = "IN_APP",
    val is_read: Boolean = false,
    val metadata: JsonObject? = null,
    val created_at: String = "",
)
