package com.ralnozo.app.data

import kotlinx.serialization.Serializable

/** Одна страница списка: next == null на последней. */
@Serializable
data class Page<T>(
    val count: Int = 0,
    val next: String? = null,
    val previous: String? = null,
    val results: List<T> = emptyList(),
)
