package com.ralnozo.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

/** Фото в очереди загрузки с собственным комментарием. */
class PendingPhoto(val file: File, initialComment: String) {
    /**
     * Backed by Compose state, so editing the comment recomposes whatever reads it.
     */
    var comment by mutableStateOf(initialComment)
}
