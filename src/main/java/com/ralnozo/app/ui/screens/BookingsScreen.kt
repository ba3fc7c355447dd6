/*
 * Shows the user's bookings as a month calendar, with the selected day's bookings below it,
 * grouped by charger with hour tiles and action buttons. A LaunchedEffect keyed on a reload
 * counter loads the booking list and caches each charger's weekly availability. Every successful
 * confirm, cancel or bulk action bumps that counter through onChanged, which reloads the whole
 * list. The info and errorState holders are shared between the screen and the suspend action
 * helpers below. Both holders are cleared whenever another day is tapped.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.ChargerAvailability
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.ErrorView
import com.ralnozo.app.ui.widgets.HourLegend
import com.ralnozo.app.ui.widgets.HourTiles
import com.ralnozo.app.ui.widgets.LoadingView
import com.ralnozo.app.ui.widgets.stateColor
import com.ralnozo.app.util.ACTIVE_STATUSES
import com.ralnozo.app.util.DAY_LABELS
import com.ralnozo.app.util.DayState
import com.ralnozo.app.util.HourState
import com.ralnozo.app.util.MONTH_LABELS
import com.ralnozo.app.util.bookingDayKeys
import com.ralnozo.app.util.dayKey
import com.ralnozo.app.util.dayState
import com.ralnozo.app.util.formatDateOnly
import com.ralnozo.app.util.formatPrice
import com.ralnozo.app.util.formatTime
import com.ralnozo.app.util.hourStates
import com.ralnozo.app.util.monthGrid
import com.ralnozo.app.util.todayPlusDays
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Short status names for a day's booking rows. */
private val STATUS_LABELS_SMALL = mapOf(
    "PENDING" to "ожидает",
    "CONFIRMED" to "подтверждено",
    "IN_PROGRESS" to "в процессе",
    "COMPLETED" to "завершено",
    "CANCELLED" to "отменено",
    "EXPIRED" to "истекло",
)

// A day with several chargers takes the strongest of their states, from EMPTY up to FULL.
private val DAY_PRIORITY = listOf(DayState.EMPTY, DayState.CONFIRMED, DayState.PENDING, DayState.FULL)

/**
 * A compact outlined button with small text, used for the bulk actions and for the per-booking
 * actions.
 */
@Composable
private fun OutlinedBtn(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
        Text(text, fontSize = 12.sp)
    }
}

/**
 * PENDING and CONFIRMED reuse the hour-tile colours from stateColor, so a calendar cell matches
 * the tiles shown for that day. FULL uses a fixed colour, and EMPTY uses the theme's
 * surfaceVariant.
 */
@Composable
private fun dayColor(state: DayState): Color = when (state) {
    DayState.EMPTY -> MaterialTheme.colorScheme.surfaceVariant
    DayState.PENDING -> stateColor(HourState.PENDING)
    DayState.CONFIRMED -> stateColor(HourState.CONFIRMED)
    DayState.FULL -> Color(0xFFF87171)
}

/**
 * The user's bookings, as guest and (is_owner) on their own chargers: a month calendar coloured by
 * dayState, then the chosen day's hours and bookings per charger.
 */
@Composable
fun BookingsScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    // This stays null until the first load succeeds, and null is what shows LoadingView. A later
    // reload keeps the previous list on screen while it runs.
    var bookings by remember { mutableStateOf<List<Booking>?>(null) }
    // Maps a charger id to its weekly availability. Entries persist across reloads, so a charger
    // with an entry, even an empty one left by a failed fetch, is not fetched again.
    var availability by remember { mutableStateOf<Map<Int, List<ChargerAvailability>>>(emptyMap()) }
    var loadError by remember { mutableStateOf("") }
    // Incrementing this restarts the LaunchedEffect below. Its only writers are onChanged and the
    // retry button.
    var reload by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf(todayPlusDays(0)) }
    var year by remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.YEAR)) }
    // The month is zero-based, like Calendar.MONTH: 0 is the first entry of MONTH_LABELS and 11
    // the last.
    var month by remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.MONTH)) }
    // Errors from the action helpers are kept apart from loadError, so a failed action leaves the
    // loaded list visible.
    val errorState = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val onChanged: () -> Unit = { reload++ }

    // Runs on first composition and again whenever reload changes; a newer run cancels one still
    // in progress.
    LaunchedEffect(reload) {
        // Cleared first, so a retry after a failed first load shows LoadingView rather than the
        // old error.
        loadError = ""
        try {
            val list = Repositories.getBookings(emptyMap())
            // Each charger's weekly hours are fetched once; a failure counts as no published hours.
            availability = availability + list.map { it.charger }.distinct().filter { it !in availability }
                .associateWith { runCatching { Repositories.getAvailability(it).availability }.getOrDefault(emptyList()) }
            // Assigned after the availability map, so the new list is never composed without its
            // chargers' hours.
            bookings = list
        } catch (e: Exception) {
            loadError = e.message ?: "Ошибка загрузки"
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("📅 Мои брони", style = MaterialTheme.typography.titleLarge)
            BackButton(nav)
        }
        val list = bookings
        when {
            // An error takes precedence over data, so a failed reload hides a list that was
            // already shown.
            loadError.isNotEmpty() -> ErrorView(loadError, { reload++ })
            list == null -> LoadingView()
            else -> {
                // Built once per composition; the calendar colours, the day filter and the hour
                // tiles all read this map.
                val byCharger = list.groupBy { it.charger }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Going back from month 0 wraps to 11 of the previous year, and the › button
                    // wraps from 11 to 0 of the next year.
                    TextButton(onClick = { if (month == 0) { month = 11; year-- } else month-- }) { Text("‹") }
                    Text("${MONTH_LABELS[month]} $year", fontWeight = FontWeight.Medium)
                    TextButton(onClick = { if (month == 11) { month = 0; year++ } else month++ }) { Text("›") }
                }
                Row(Modifier.fillMaxWidth()) {
                    DAY_LABELS.forEach { Text(it, Modifier.weight(1f), fontSize = 11.sp, textAlign = TextAlign.Center) }
                }
                // Null cells from monthGrid become empty spacers. chunked(7) cuts the cells into
                // week rows of at most seven, laid out under the DAY_LABELS header.
                monthGrid(year, month).chunked(7).forEach { week ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        week.forEach { d ->
                            if (d == null) Spacer(Modifier.weight(1f)) else {
                                // Each charger's dayState for this date is computed, and the state
                                // with the highest index in DAY_PRIORITY wins. For example, one
                                // charger EMPTY and another PENDING gives PENDING. With no
                                // bookings, maxByOrNull returns null and the cell is EMPTY.
                                val state = byCharger.map { (id, bs) -> dayState(d, bs, availability[id]) }
                                    .maxByOrNull { DAY_PRIORITY.indexOf(it) } ?: DayState.EMPTY
                                val shape = RoundedCornerShape(6.dp)
                                // The cell's test tag is its day key. The label is the key's last
                                // two characters with leading zeros stripped, so a key ending in
                                // "07" shows "7". A tap selects the day and clears both messages.
                                Box(
                                    Modifier.weight(1f).height(32.dp).testTag(dayKey(d))
                                        .background(dayColor(state), shape)
                                        .then(if (dayKey(d) == dayKey(selected)) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, shape) else Modifier)
                                        .clickable { selected = d; info.value = null; errorState.value = null },
                                    contentAlignment = Alignment.Center,
                                ) { Text(dayKey(d).takeLast(2).trimStart('0'), fontSize = 12.sp) }
                            }
                        }
                    }
                }
                // This key selects the day's bookings and is also the date sent by both bulk
                // actions.
                val key = dayKey(selected)
                Text(formatDateOnly(selected), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                info.value?.let { Text(it, color = Color(0xFF16A34A), fontSize = 13.sp) }
                errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // A booking is kept when this key is among its bookingDayKeys. Chargers left with
                // no bookings are dropped, so an empty map means nothing is booked that day.
                val day = byCharger.mapValues { (_, bs) -> bs.filter { key in bookingDayKeys(it) } }.filterValues { it.isNotEmpty() }
                if (day.isEmpty()) Text("Нет броней на этот день", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                day.forEach { (chargerId, bs) ->
                    Text(bs.first().charger_title, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 10.dp))
                    // The tiles are read-only: nothing is active and clicks do nothing. hourStates
                    // receives all of the charger's bookings, not only the ones filtered for this
                    // day.
                    HourTiles(active = List(24) { false }, states = hourStates(selected, byCharger.getValue(chargerId), availability[chargerId]), onHourClick = {})
                    HourLegend()
                    // The owner settles the whole day on this charger at once.
                    if (bs.first().is_owner) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Both bulk actions run in the screen's scope. On success they write a
                        // summary to info and reload through onChanged.
                        OutlinedBtn("Подтвердить все") { scope.launch { bulkConfirm(chargerId, key, onChanged, info, errorState) } }
                        OutlinedBtn("Отменить все") { scope.launch { bulkCancel(chargerId, key, onChanged, info, errorState) } }
                    }
                    // A booking in an active status is tinted with its status's tile colour at 35%
                    // alpha. HourState.valueOf throws for a name that is not an HourState, so
                    // every entry of ACTIVE_STATUSES must also be one. Tapping a row opens the
                    // booking detail.
                    bs.forEach { b ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).clickable { nav.navigate(Screen.BookingDetail.route(b.id)) },
                            shape = RoundedCornerShape(10.dp),
                            color = if (b.status in ACTIVE_STATUSES) stateColor(HourState.valueOf(b.status)).copy(alpha = 0.35f)
                                else MaterialTheme.colorScheme.surfaceVariant,
                        ) { BookingDayItemContent(b, Color(0xFF111827), scope, onChanged, nav, errorState).invoke() }
                    }
                }
            }
        }
    }
}

/**
 * Called through invoke(): the Compose compiler does not make an instance of a class implementing a
 * composable function type usable as a composable lambda slot.
 */
private class BookingDayItemContent(
    private val booking: Booking,
    private val fg: Color,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val nav: NavHostController,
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

/**
 * Refreshes through onChanged only after confirmation succeeds; failures go to error instead.
 */
private suspend fun confirmBooking(b: Booking, onChanged: () -> Unit, error: MutableState<String?>) {
    try {
        // The reload runs only if this call returns without throwing.
        Repositories.confirmBooking(b.id)
        onChanged()
    } catch (e: Exception) {
        error.value = e.message ?: "Ошибка"
    }
}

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

/**
 * Confirms one charger's bookings for the given day key in one request. The sizes of the confirmed
 * and skipped lists in the response form the info text.
 */
private suspend fun bulkConfirm(chargerId: Int, dateKey: String, onChanged: () -> Unit, info: MutableState<String?>, error: MutableState<String?>) {
    try {
        val res = Repositories.bulkConfirm(chargerId, dateKey)
        // The skipped part appears only when non-empty: 3 confirmed, 0 skipped shows just the
        // confirmed count.
        info.value = "Согласовано: ${res.confirmed.size}" +
            if (res.skipped.isNotEmpty()) ", пропущено: ${res.skipped.size}" else ""
        onChanged()
    } catch (e: Exception) {
        // On failure info keeps any earlier summary, and only errorState is set.
        error.value = e.message ?: "Ошибка"
    }
}

/**
 * Cancels one charger's bookings for the given day key in one request. The sizes of the cancelled
 * and skipped lists become the info text, and the list reloads afterwards.
 */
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

@Composable
private fun BackButton(nav: NavHostController) {
    // Pops the current destination; the Boolean result of popBackStack is ignored.
    TextButton(onClick = { nav.popBackStack() }) {
        Text("Закрыть")
    }
}
