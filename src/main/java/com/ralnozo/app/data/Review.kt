/*
 * A serializable review record: every property has a default, so fields missing from decoded input
 * take these values.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Review(
    val id: Int = 0,
    val charger: Int = 0,
    val author: Int = 0,
    val author_name: String = "",
    val rating: Int = 5,
    val text: String = "",
    val reply: String? = null,
    val replied_at: String? = null,
    val is_approved: Boolean = true,
    val created_at: String = ""
)
