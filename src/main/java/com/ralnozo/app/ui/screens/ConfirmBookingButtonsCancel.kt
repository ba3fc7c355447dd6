package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.Repositories

/**
 * onChanged runs only after cancellation succeeds; errors are reported through error.
 */
private suspend fun cancel(b: Booking, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        Repositories.cancelBooking(b.id)
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка"
    }
}
