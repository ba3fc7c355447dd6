package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/** Result of a bulk operation: the confirmed, cancelled and skipped entries. */
@Serializable
data class BulkResult(
    val confirmed: List<Int> = emptyList(),
    val cancelled: List<Int> = emptyList(),
    val skipped: List<Int> = emptyList()
)
