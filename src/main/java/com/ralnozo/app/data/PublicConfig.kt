/*
 * Holds serializable public settings; absent fields decode to an empty string or list.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicConfig(
    val yandex_maps_api_key: String = "",
    val photo_comment_options: List<String> = emptyList(),
)
