/*
 * Shows a single booking and lets either side act on it. BookingDetailScreen fetches the booking
 * by id through Repositories and shows an error view, a loading view or BookingCard. The card
 * chooses its buttons from is_owner, status and guest_arrived_at. Each button runs a suspend call
 * on the screen's coroutine scope. On success it calls onChanged, which re-runs load so the card
 * redraws from fresh data; on failure the message goes into the card's own error state, shown at
 * its bottom.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.ChipLabel
import com.ralnozo.app.ui.widgets.ErrorView
import com.ralnozo.app.ui.widgets.LoadingView
import com.ralnozo.app.util.ACTIVE_STATUSES
import com.ralnozo.app.util.formatDateTime
import com.ralnozo.app.util.formatPrice
import com.ralnozo.app.util.formatTime
import com.ralnozo.app.util.statusLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingDetailScreen(nav: NavHostController, bookingId: Int) {
    // The scope belongs to this composition, so loads and button actions started on it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null means no booking has loaded yet, which selects LoadingView.
    var booking by remember { mutableStateOf<Booking?>(null) }
    // An empty string means no error; any other value wins over the booking in the when below.
    var error by remember { mutableStateOf("") }

    // Loads the booking; on failure the message is shown instead of the card
    suspend fun load() {
        // Clearing first lets a retry fall back to the previous card, or to LoadingView if nothing
        // has loaded yet, instead of keeping the old message.
        error = ""
        try { booking = Repositories.getBooking(bookingId) }
        catch (e: Exception) { error = e.message ?: "Ошибка загрузки" }
    }

    // Keyed on bookingId, so the load runs on first composition and again whenever the id changes.
    LaunchedEffect(bookingId) { load() }

    Scaffold(topBar = {
        TopAppBar(title = { Text("📋 Детали бронирования") },
            navigationIcon = { TextButton(onClick = { nav.popBackStack() }) { Text("‹") } })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            when {
                // Error is checked first, so a failed reload hides a card that loaded earlier;
                // retry re-runs the same load.
                error.isNotEmpty() -> ErrorView(error, { scope.launch { load() } }, Modifier.size(500.dp, 200.dp))
                booking == null -> LoadingView()
                else -> BookingCard(booking!!, nav, scope, { scope.launch { load() } })
            }
        }
    }
}

/**
 * The booking's card: charger, status, times, price, the other side's contacts, the actions that fit
 * the user's side (is_owner) and the status, and the chat link.
 */
@Composable
fun BookingCard(booking: Booking, nav: NavHostController, scope: CoroutineScope, onChanged: () -> Unit) {
    // This error is separate from the screen's load error. It stays on the card while the card
    // keeps its place in composition, including across reloads that pass a new booking.
    val error = remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(booking.charger_title, style = MaterialTheme.typography.titleMedium)
        if (booking.charger_address.isNotBlank()) {
            Text(booking.charger_address, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChipLabel(statusLabel(booking.status), MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
            Text("#${booking.id}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The start shows date and time, while the end is formatted with formatTime only.
        Text("${formatDateTime(booking.start_time)} – ${formatTime(booking.end_time)}")
        Text(formatPrice(booking.total_price), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
        // The owner sees the guest's contacts, the guest the charger's booking contacts.
        val contacts = if (booking.is_owner) listOf(
            "Гость" to booking.guest_name.ifBlank { booking.guest_email },
            "Телефон" to booking.guest_phone,
            "Telegram" to booking.guest_telegram,
        ) else listOf(
            "Телефон" to booking.charger_booking_phone,
            "Telegram" to booking.charger_booking_telegram,
            "WhatsApp" to booking.charger_booking_whatsapp,
        )
        // Pairs with a null or blank value are skipped. For example, a guest with no Telegram
        // shows only the guest and phone lines, and the guest line falls back to the email when
        // the name is blank.
        contacts.forEach { (k, v) -> if (!v.isNullOrBlank()) Text("$k: $v", fontSize = 13.sp) }
        if (booking.guest_notes.isNotBlank()) Text("Комментарий: ${booking.guest_notes}", fontSize = 13.sp)
        if (booking.cancel_reason.isNotBlank()) Text("Причина отмены: ${booking.cancel_reason}", fontSize = 13.sp)
        // Confirm and decline are offered only to the owner while the booking is PENDING.
        if (booking.is_owner && booking.status == "PENDING") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { scope.launch { confirm(booking, onChanged, error) } }) { Text("Подтвердить") }
                OutlinedButton(onClick = { scope.launch { cancel(booking, onChanged, error) } }) { Text("Отклонить") }
            }
        }
        // Only the guest sees their own arrival time; the owner sees it inside BookingCardActions
        // instead.
        if (!booking.is_owner && booking.guest_arrived_at != null) {
            Text("Вы подъехали в ${formatTime(booking.guest_arrived_at)}", fontSize = 13.sp)
        }
        // The button disappears once a reload brings back a non-null guest_arrived_at, and the
        // line above shows the time in its place.
        if (!booking.is_owner && booking.status == "CONFIRMED" && booking.guest_arrived_at == null) {
            Button(onClick = {
                scope.launch {
                    try {
                        Repositories.arrive(booking.id)
                        onChanged()
                    } catch (e: Exception) {
                        error.value = e.message ?: "Ошибка"
                    }
                }
            }) { Text("Я подъехал") }
        }
        // Quick replies appear only for the owner, only after the guest has arrived, and only
        // while the status is in ACTIVE_STATUSES.
        if (booking.is_owner && booking.guest_arrived_at != null && booking.status in ACTIVE_STATUSES) {
            BookingCardActions(booking, scope)
        }
        // Either side may cancel an active booking; the owner declines a pending one above.
        if (booking.status in ACTIVE_STATUSES && !(booking.is_owner && booking.status == "PENDING")) {
            OutlinedButton(onClick = { scope.launch { cancelBookingAction(booking, onChanged, error) } }) { Text("Отменить бронь") }
        }
        TextButton(onClick = { nav.navigate(Screen.Chat.route(booking.id)) }) { Text("💬 Чат по брони") }
        // Shows the latest failure message from confirm, decline, arrive or cancel.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** A quick reply to the arrived guest, worded by the server from its code; a sent one is ticked. */
@Composable
private fun QuickReplyChip(code: String, label: String, bookingId: Int, scope: CoroutineScope) {
    // Each chip keeps its own flag. A failed send sets it back to false, so a chip that was ticked
    // loses its tick if a resend fails.
    var sent by remember { mutableStateOf(false) }
    SuggestionChip(
        onClick = { scope.launch { sent = runCatching { Repositories.quickReply(bookingId, code, "") }.isSuccess } },
        label = { Text(if (sent) "✓ $label" else label, fontSize = 11.sp) },
    )
}

/**
 * On success, onChanged triggers the screen's reload. On failure, the message is written into the
 * card's error state and the booking is left as shown.
 */
private suspend fun confirm(b: Booking, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        Repositories.confirmBooking(b.id)
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка подтверждения"
    }
}

/**
 * Backs the owner's decline button. It makes the same call as cancelBookingAction but uses a
 * different fallback message.
 */
private suspend fun cancel(b: Booking, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        Repositories.cancelBooking(b.id)
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка"
    }
}

/**
 * Backs the cancel button that either side sees. errTarget is the card's error state, which
 * receives the exception message or the fallback text.
 */
internal suspend fun cancelBookingAction(booking: Booking, onChanged: () -> Unit, errTarget: MutableState<String?>) {
    try {
        Repositories.cancelBooking(booking.id)
        onChanged()
    } catch (e: Exception) {
        errTarget.value = e.message ?: "Ошибка отмены"
    }
}

// Блок быстрых ответов после того, как пользователь подъехал.
@Composable
internal fun BookingCardActions(booking: Booking, scope: CoroutineScope) {
    // Six chips are laid out in two rows of three. Each chip sends its own code and tracks its own
    // sent flag.
    Column(Modifier.padding(8.dp)) {
        // The caller shows this block only when guest_arrived_at is non-null.
        val arr = formatTime(booking.guest_arrived_at)
        Text("Пользователь подъехал в $arr. Быстрый ответ:", color = Color(0xFF1D4ED8), fontSize = 12.sp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            QuickReplyChip("GOING", "🚶 Я иду", booking.id, scope)
            QuickReplyChip("IN_5", "⏱ 5 мин", booking.id, scope)
            QuickReplyChip("IN_10", "⏱ 10 мин", booking.id, scope)
        }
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
