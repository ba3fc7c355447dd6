package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralnozo.app.data.Repositories

private suspend fun bulkCancel(chargerId: Int, dateKey: String, onChanged: () -> Unit, info: MutableState<String?>, error: MutableState<String?>) {
    try {
        val res = Repositories.bulkCancel(chargerId, dateKey)
        // The skipped count is appended only when non-empty, so 2 cancelled and 1 skipped shows
        // both counts.
        info.value = "Отменено: ${res.cancelled.size}" +
            if (res.skipped.isNotEmpty()) ", пропущено: ${res.skipped.size}" else ""
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка"
    }
}
