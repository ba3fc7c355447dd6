package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.Repositories

internal suspend fun cancelBookingAction(booking: Booking, onChanged: () -> Unit, errTarget: MutableState<String?>) {
    try {
        // onChanged runs only if cancelBooking returns; a failure sets errTarget instead.
        Repositories.cancelBooking(booking.id)
        onChanged()
    } catch (e: Exception) {
        // Exceptions without a message show the fixed fallback text.
        errTarget.value = e.message ?: "Ошибка отмены"
    }
}
