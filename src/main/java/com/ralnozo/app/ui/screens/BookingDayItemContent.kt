package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralnozo.app.data.Booking
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.util.formatPrice
import com.ralnozo.app.util.formatTime
import kotlinx.coroutines.launch

/**
 * Implementing a composable function type lets an instance be passed wherever a composable lambda
 * slot is expected.
 */
private class BookingDayItemContent(
    private val booking: Booking,
    private val fg: Color,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onChanged: () -> Unit,
    private val nav: androidx.navigation.NavHostController,
    private val errorState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(10.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    // A status missing from STATUS_LABELS_SMALL is shown as its raw code rather
                    // than dropped.
                    Text(
                        "#${booking.id} · ${formatTime(booking.start_time)}–${formatTime(booking.end_time)} · ${STATUS_LABELS_SMALL[booking.status] ?: booking.status}",
                        color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    )
                    // A blank or whitespace-only guest name falls back to the guest email.
                    Text(
                        "${booking.guest_name.ifBlank { booking.guest_email }} · ${formatPrice(booking.total_price)}",
                        color = fg.copy(alpha = 0.8f), fontSize = 12.sp,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (booking.status == "PENDING") {
                    // The suspend call runs in the caller's scope, so it is cancelled together
                    // with that scope.
                    Button(
                        onClick = { scope.launch { confirmBooking(booking, onChanged, errorState) } },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                    ) { Text("Подтвердить", fontSize = 12.sp) }
                }
                // Cancel is offered only for these three statuses, so a PENDING booking shows both
                // Confirm and Cancel, and any other status shows only Contact.
                if (booking.status in listOf("PENDING", "CONFIRMED", "IN_PROGRESS")) {
                    OutlinedBtn("Отменить") {
                        scope.launch { cancelBooking(booking, onChanged, errorState) }
                    }
                }
                OutlinedBtn("Связаться") {
                    // The chat route is keyed by the booking id.
                    nav.navigate(Screen.Chat.route(booking.id))
                }
            }
        }
    }
}
