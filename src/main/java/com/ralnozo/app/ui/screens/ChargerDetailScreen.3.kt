package com.ralnozo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.ChargerAvailability
import com.ralnozo.app.data.ChargerBlock
import com.ralnozo.app.data.ConfirmedBookingRange
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.HourTiles
import com.ralnozo.app.ui.widgets.SectionTitle
import com.ralnozo.app.util.dayKey
import com.ralnozo.app.util.mondayIndex
import com.ralnozo.app.util.splitBlocks
import com.ralnozo.app.util.todayPlusDays
import kotlinx.coroutines.launch

// ---------- Встроенное бронирование на карточке ----------

@Composable
private fun BookingPanel(
    charger: Charger,
    isOwner: Boolean,
    userLoggedIn: Boolean,
    availability: List<ChargerAvailability>,
    confirmed: List<ConfirmedBookingRange>,
    blocked: List<ChargerBlock>,
    nav: NavHostController,
    onBooked: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // The 14 dates are computed once and kept for the life of this panel, so they do not roll
    // forward past midnight while the screen stays open. Index 0 is today.
    val days = remember { (0 until 14).map { todayPlusDays(it) } }
    val selectedDayState = remember {
        // Preselects the first of the 14 days that has bookable hours. If none has any, it falls
        // back to today.
        mutableStateOf(days.firstOrNull { hasAvailableHours(it, availability, confirmed) } ?: days.first())
    }
    // Holds one flag per hour (0–23) of the selected day. It is a state list so that toggling an
    // hour recomposes the tiles.
    val selectedHours = remember { mutableStateListOf<Boolean>().apply { repeat(24) { add(false) } } }
    val errorState = remember { mutableStateOf("") }
    val successState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }

    val hasPlugRows = availability.any { it.kind == "plug" }
    val dayKeySelected = dayKey(selectedDayState.value)
    val disabled = (0 until 24).map { !isHourUsable(availability, confirmed, blocked, selectedDayState.value, it) }

    // A block's end is exclusive, as both the hour sum and the label treat it. For example,
    // selecting hours 10, 11 and 15 gives blocks 10–12 and 15–16, so totalHours is 3.
    val blocks = splitBlocks(selectedHours)
    val totalHours = blocks.sumOf { it.end - it.start }
    val isFree = charger.payment_model == "FREE"
    // FIXED charges once per contiguous block, and other paid models charge per hour. With price
    // 100 and the blocks above, FIXED gives 200 and the per-hour models give 300.
    val estimate = if (isFree) 0.0 else if (charger.payment_model == "FIXED") charger.price * blocks.size else charger.price * totalHours

    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            SectionTitle("Бронирование")
            if (isOwner) {
                Text(
                    "Вы владелец этой зарядки. Пользователи отправляют вам запросы на бронирование, которые вы подтверждаете на странице «Бронирования».",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.primary, fontSize = 12.sp
                )
            }
            Text(
                "Дата — ближайшие 2 недели",
                modifier = Modifier.padding(top = 12.dp), fontSize = 13.sp
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The first row shows days 0–6 and the second row shows days 7–13. A tile is
                // clickable only when that day has usable hours.
                for (d in days.take(7)) {
                    val isSel = d == selectedDayState.value
                    val has = hasAvailableHoursLocal(availability, confirmed, blocked, d)
                    // Switching day clears the hour flags and both messages, because the flags
                    // index hours of the previously selected day.
                    val onClick = remember(d) {
                        {
                            selectedDayState.value = d
                            for (i in 0 until 24) selectedHours[i] = false
                            errorState.value = ""; successState.value = ""
                        }
                    }
                    Surface(
                        modifier = Modifier.weight(1f).height(48.dp)
                            .clickable(enabled = has, onClick = onClick),
                        shape = MaterialTheme.shapes.small,
                        color = when {
                            isSel -> MaterialTheme.colorScheme.primary
                            has -> MaterialTheme.colorScheme.surfaceVariant
                            else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                        }
                    ) { dayTileContent(d, isSel) }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (d in days.drop(7)) {
                    val isSel = d == selectedDayState.value
                    val has = hasAvailableHoursLocal(availability, confirmed, blocked, d)
                    val onClick = remember(d) {
                        {
                            selectedDayState.value = d
                            for (i in 0 until 24) selectedHours[i] = false
                            errorState.value = ""; successState.value = ""
                        }
                    }
                    Surface(
                        modifier = Modifier.weight(1f).height(48.dp)
                            .clickable(enabled = has, onClick = onClick),
                        shape = MaterialTheme.shapes.small,
                        color = when {
                            isSel -> MaterialTheme.colorScheme.primary
                            has -> MaterialTheme.colorScheme.surfaceVariant
                            else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                        }
                    ) { dayTileContent(d, isSel) }
                }
            }
            Text(
                "Нажмите на час, чтобы выбрать. Серые часы недоступны или заняты.",
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
            )
            // Collapses the sorted start hours into contiguous windows. For example, [8, 9, 10,
            // 14] becomes "08:00–11:00, 14:00–15:00". Each printed end is the last hour + 1, so
            // hour 23 prints as 24:00.
            run {
                val dow = mondayIndex(selectedDayState.value)
                val plugSet = plugHoursFor(hasPlugRows, availability, dow).sorted()
                if (plugSet.isNotEmpty()) {
                    val windows = mutableListOf<String>()
                    var s = plugSet.first()
                    var e = plugSet.first()
                    for (h in plugSet.drop(1)) {
                        if (h == e + 1) e = h
                        else { windows.add("%02d:00–%02d:00".format(s, e + 1)); s = h; e = h }
                    }
                    windows.add("%02d:00–%02d:00".format(s, e + 1))
                    Text(
                        "Начать бронь можно в часы: ${windows.joinToString(", ")}.",
                        modifier = Modifier.padding(top = 2.dp),
                        color = Color(0xFF4338CA), fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            run {
                val dow = mondayIndex(selectedDayState.value)
                val plug = plugHoursFor(hasPlugRows, availability, dow)
                val stay = stayHoursFor(availability, dow)
                // Часы, где можно только стоять, но не начинать зарядку.
                val roadDisplay = (0 until 24).map { h -> h in stay && h !in plug }
                val manualBlocked = blockedForDay(blocked, selectedDayState.value)
                // Reads the selected day at tap time, so a day change needs no remember key. The h
                // > 0 and h < 23 guards keep neighbour lookups inside 0–23.
                val onTapHour = remember(hasPlugRows, availability) {
                    { h: Int ->
                        val d = selectedDayState.value
                        val dowH = mondayIndex(d)
                        val onPlug = h in plugHoursFor(hasPlugRows, availability, dowH)
                        // Старт брони — только там, где можно ЗАРЯЖАТЬ (плашка кабеля).
                        // В остальных часах разрешаем лишь расширять уже начатый
                        // интервал соседним часом или снимать выбор.
                        val startsHere =
                            onPlug ||
                                    (h > 0 && selectedHours[h - 1]) ||
                                    (h < 23 && selectedHours[h + 1])
                        // Deselecting is always allowed. Selecting requires a plug hour or an
                        // already selected neighbour, so a selection can only grow outward from a
                        // charging hour.
                        if (startsHere || selectedHours[h]) {
                            selectedHours[h] = !selectedHours[h]
                        }
                    }
                }
                HourTiles(
                    selected = selectedHours,
                    disabled = disabled,
                    availableCharge = roadDisplay,
                    availableStay = manualBlocked,
                    onClick = onTapHour,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            // Пояснение к тёмным часам — это ручная блокировка владельца.
            if (blockedForDay(blocked, selectedDayState.value).any { it }) {
                Text(
                    "Тёмные часы — владелец установил ручную блокировку, в них забронироваться нельзя.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
                )
            }
            Text(
                "⚠️ Обязательно обсудите с владельцем время окончания зарядки и что делать после: куда положить кабель и зарядное устройство — особенно ночью, когда владелец не сможет подойти.",
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFF92400E), fontSize = 11.sp
            )

            val errorText = errorState.value
            if (errorText.isNotEmpty()) {
                Text(errorText, modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
            val successText = successState.value
            if (successText.isNotEmpty()) {
                Text(successText, modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFF15803D), fontSize = 13.sp)
            }
            if (blocks.isNotEmpty()) {
                Text(
                    "Выбрано: ${blocks.joinToString(", ") { "${it.start}:00–${it.end}:00" }}",
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 12.sp
                )
            }

            // Booking needs at least one selected block and no request in flight.
            val canBook = !sendingState.value && blocks.isNotEmpty()
            // The keys include dayKeySelected, so the lambda is rebuilt when the day changes and
            // submits for the day currently shown. selectedHours is passed as the live list, so it
            // carries the selection at the moment of the tap.
            val onBook: () -> Unit = remember(userLoggedIn, nav, scope, charger, dayKeySelected, onBooked) {
                {
                    // A guest is sent to login and no request is made. The selection remains in
                    // this panel's state.
                    if (!userLoggedIn) {
                        nav.navigate(Screen.Login.route)
                    } else {
                        // The sending flag is raised before the coroutine starts, so canBook turns
                        // false on the next recomposition and a second tap cannot send a duplicate
                        // request.
                        sendingState.value = true
                        errorState.value = ""
                        scope.launch {
                            submitBooking(selectedHours, charger, dayKeySelected, onBooked, successState, errorState, sendingState)
                        }
                    }
                }
            }
            Button(
                onClick = onBook,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = canBook
            ) {
                bookButtonContent(blocks, isFree, estimate, sendingState)
            }
        }
    }
}
