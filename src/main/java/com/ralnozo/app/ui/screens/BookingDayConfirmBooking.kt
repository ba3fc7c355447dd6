package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.Repositories

/**
 * Refreshes through onChanged only after confirmation succeeds; failures go to error instead.
 */
private suspend fun confirmBooking(b: Booking, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        Repositories.confirmBooking(b.id)
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка"
    }
}
