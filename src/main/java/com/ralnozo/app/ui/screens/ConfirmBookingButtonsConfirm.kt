package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.Repositories

/**
 * Refresh runs only on success; an exception without a message shows fixed fallback text.
 */
private suspend fun confirm(b: Booking, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        Repositories.confirmBooking(b.id)
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка подтверждения"
    }
}
