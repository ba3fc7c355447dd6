/*
 * Holds a single count, which is zero when the field is absent.
 */
package com.ralnozo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCount(val count: Int = 0)
