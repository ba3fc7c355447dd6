package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.Repositories

/**
 * onChanged runs only once cancellation succeeds; any exception is shown through error.
 */
private suspend fun cancelBooking(b: Booking, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        Repositories.cancelBooking(b.id)
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка"
    }
}
