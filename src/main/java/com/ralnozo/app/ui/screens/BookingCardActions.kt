package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnozo.app.data.Booking
import com.ralnozo.app.util.formatTime

import kotlinx.coroutines.CoroutineScope

// Блок быстрых ответов после того, как пользователь подъехал.
@Composable
internal fun BookingCardActions(booking: Booking, scope: CoroutineScope) {
    Column(Modifier.padding(8.dp)) {
        val arr = formatTime(booking.guest_arrived_at)
        Text("Пользователь подъехал в $arr. Быстрый ответ:", color = Color(0xFF1D4ED8), fontSize = 12.sp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each chip pairs a code with its label, and all six share this booking's id and
            // scope. Keep each code matched to the label showing the same delay, e.g. IN_60 with
            // "1 час".
            QuickReplyChip("GOING", "🚶 Я иду", booking.id, scope)
            QuickReplyChip("IN_5", "⏱ 5 мин", booking.id, scope)
            QuickReplyChip("IN_10", "⏱ 10 мин", booking.id, scope)
        }
        // The second row of three holds the longer delays, 20 to 60 minutes, with the same 4 dp
        // gaps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            QuickReplyChip("IN_20", "⏱ 20 мин", booking.id, scope)
            QuickReplyChip("IN_30", "⏱ 30 мин", booking.id, scope)
            QuickReplyChip("IN_60", "⏱ 1 час", booking.id, scope)
        }
    }
}
