/*
 * Serializable charger block with start, end and reason text; absent fields decode as null or
 * empty.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChargerBlock(
    val id: Int? = null,
    val start_time: String = "",
    val end_time: String = "",
    val reason: String = ""
)
