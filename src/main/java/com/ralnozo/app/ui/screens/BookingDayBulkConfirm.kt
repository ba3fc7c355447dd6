package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralnozo.app.data.Repositories

private suspend fun bulkConfirm(chargerId: Int, dateKey: String, onChanged: () -> Unit, info: MutableState<String?>, error: MutableState<String?>) {
    try {
        val res = Repositories.bulkConfirm(chargerId, dateKey)
        // The skipped part appears only when non-empty: 3 confirmed, 0 skipped shows just the
        // confirmed count.
        info.value = "Согласовано: ${res.confirmed.size}" +
            if (res.skipped.isNotEmpty()) ", пропущено: ${res.skipped.size}" else ""
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка"
    }
}
