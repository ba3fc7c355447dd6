/*
 * Shows one charger's details and lets users request bookings on it. ChargerDetailScreen holds the
 * loaded charger, its availability response, a loading flag and an error text. loadCharger fills
 * these on entry, on retry, and after each favourite toggle or booking attempt.
 * ChargerDetailContent renders the charger and, when its booking options include BOOKING_SITE,
 * passes availability rows, confirmed bookings and blocks to BookingPanel. BookingPanel keeps a
 * selected day among the next 14 and 24 hour flags; the private helpers turn rows and timestamp
 * ranges into per-hour usable, plug, stay-only and blocked sets. Submitting sends one booking per
 * contiguous selected block and then reloads.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.ralnozo.app.R
import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.data.BookingCreate
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.ChargerAvailability
import com.ralnozo.app.data.ChargerAvailabilityResponse
import com.ralnozo.app.data.ChargerBlock
import com.ralnozo.app.data.ConfirmedBookingRange
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.data.User
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.ChipLabel
import com.ralnozo.app.ui.widgets.ErrorView
import com.ralnozo.app.ui.widgets.HourTiles
import com.ralnozo.app.ui.widgets.LoadingView
import com.ralnozo.app.ui.widgets.SectionTitle
import com.ralnozo.app.util.DAY_LABELS
import com.ralnozo.app.util.HourBlock
import com.ralnozo.app.util.connectorTypesLabel
import com.ralnozo.app.util.dayKey
import com.ralnozo.app.util.formatPrice
import com.ralnozo.app.util.mondayIndex
import com.ralnozo.app.util.parkingLabel
import com.ralnozo.app.util.parseIso
import com.ralnozo.app.util.paymentLabel
import com.ralnozo.app.util.powerLabel
import com.ralnozo.app.util.splitBlocks
import com.ralnozo.app.util.toLocalIso
import com.ralnozo.app.util.todayPlusDays
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChargerDetailScreen(nav: NavHostController, chargerId: Int) {
    // Only whether a user is present is used below, to switch between the favourite button and the
    // login prompt.
    val user by SessionHolder.user.collectAsState()
    // Falls back to the default server when no base URL is stored
    val apiBase = remember { ApiClient.tokenStorage?.apiBaseUrl?.trimEnd('/') ?: "https://api.charging.example" }
    // The four holders are created here and passed as MutableState into loadCharger, so the first
    // load, retries and reloads all write the same state and the delegated reads below recompose
    // on each change.
    val chargerState = remember { mutableStateOf<Charger?>(null) }
    val availabilityState = remember { mutableStateOf<ChargerAvailabilityResponse?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf("") }
    val charger by chargerState
    val availabilityResp by availabilityState
    val loading by loadingState
    val error by errorState
    val scope = rememberCoroutineScope()

    // Keyed on chargerId, so opening another charger reruns the load; the coroutine is cancelled
    // when the screen leaves composition.
    LaunchedEffect(chargerId) {
        loadCharger(chargerId, loadingState, errorState, chargerState, availabilityState)
    }

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = "RalnoZo",
                    modifier = Modifier.height(26.dp)
                )
            },
            navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                }
            }
        )
    }) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // The spinner shows only while no charger is held, so a reload after a favourite or a
            // booking keeps the content (and the booking panel's state) on screen.
            if (loading && charger == null) {
                LoadingView()
            } else if (error.isNotEmpty()) {
                // Error is checked after the loading-without-charger case, so a failed reload
                // while a charger is held replaces the content with this view, and BookingPanel's
                // remembered day and hour selection are discarded with it.
                ErrorView(error, onRetry = { scope.launch { loadCharger(chargerId, loadingState, errorState, chargerState, availabilityState) } })
            } else if (charger == null) {
                // No charger and no error: nothing to show
            } else {
                ChargerDetailContent(
                    charger = charger!!, 
                    availabilityResp = availabilityResp, 
                    userLoggedIn = user != null, 
                    nav = nav, 
                    apiBase = apiBase,
                    onReload = {
                        scope.launch { loadCharger(chargerId, loadingState, errorState, chargerState, availabilityState) }
                    }
                )
            }
        }
    }
}

private fun currentUser(userState: State<User?>): User? = userState.value

private fun currentCharger(chargerState: MutableState<Charger?>): Charger? = chargerState.value

private fun setCharger(chargerState: MutableState<Charger?>, charger: Charger?) {
    chargerState.value = charger
}

private fun currentAvailability(
    availabilityState: MutableState<ChargerAvailabilityResponse?>
): ChargerAvailabilityResponse? = availabilityState.value

private fun setAvailability(
    availabilityState: MutableState<ChargerAvailabilityResponse?>,
    response: ChargerAvailabilityResponse?
) {
    availabilityState.value = response
}

private fun setLoading(loadingState: MutableState<Boolean>, value: Boolean) {
    loadingState.value = value
}

private fun isLoading(loadingState: MutableState<Boolean>): Boolean = loadingState.value

private fun currentError(errorState: MutableState<String>): String = errorState.value

private fun setError(errorState: MutableState<String>, message: String) {
    errorState.value = message
}

/**
 * Clears the error before fetching, so a message from an earlier failure does not outlive a
 * successful retry. When getCharger throws, the availability request is skipped and the error text
 * is set. The charger and availability holders keep their earlier values, so a failed reload
 * leaves the old charger in state.
 */
private suspend fun loadCharger(
    chargerId: Int,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    charger: MutableState<Charger?>,
    availabilityResp: MutableState<ChargerAvailabilityResponse?>
) {
    setLoading(loading, true)
    setError(error, "")
    try {
        // The charger is stored before the availability request suspends. Content, including
        // BookingPanel, can therefore compose once with a null availability response before the
        // second result arrives.
        setCharger(charger, Repositories.getCharger(chargerId))
        // A failed availability request only leaves the availability empty.
        setAvailability(availabilityResp, runCatching { Repositories.getAvailability(chargerId) }.getOrNull())
    } catch (e: Exception) {
        // Exceptions without a message get a fixed fallback text, so the error view never receives
        // an empty string that would hide it.
        setError(error, e.message ?: "Ошибка загрузки")
    } finally {
        // Runs on success, on failure and on cancellation, so the flag never stays set after a
        // load ends.
        setLoading(loading, false)
    }
}

// Body of the charger detail screen: header, chips, description, photos, access notes,
// host line, contact options, action buttons and the booking panel.
@Composable
private fun ChargerDetailContent(
    charger: Charger,
    availabilityResp: ChargerAvailabilityResponse?,
    userLoggedIn: Boolean,
    nav: NavHostController,
    onReload: () -> Unit,
    apiBase: String,
) {
    // Favourite toggles run in this scope, which belongs to the content's place in composition.
    val scope = rememberCoroutineScope()
    // Reassigned to the latest charger on every recomposition. The button's click handler reads it
    // at tap time, not as captured when the button was composed.
    var localCharger by remember { mutableStateOf(charger) }
    localCharger = charger
    Column(
        Modifier
            .padding(16.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(charger.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // An approximate address gets a suffix rather than being hidden.
                Text(charger.address + if (charger.address_approximate) " (приблизительно)" else "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The FREE payment model shows a fixed label instead of a formatted price. The
                // payment-model label under the price is added only for non-free chargers.
                Text(
                    if (charger.payment_model == "FREE") "Бесплатно" else formatPrice(charger.price),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                if (charger.payment_model != "FREE") {
                    Text(paymentLabel(charger.payment_model), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Power and connector chips always show; the parking chip is dropped when parking_type
            // is empty.
            ChipLabel(powerLabel(charger.power_type), Color(0xFFEFF6FF), Color(0xFF1D4ED8))
            ChipLabel(connectorTypesLabel(charger.connector_types), Color(0xFFF0FDF4), Color(0xFF15803D))
            if (charger.parking_type.isNotEmpty()) ChipLabel(parkingLabel(charger.parking_type), Color(0xFFFFF7ED), Color(0xFFC2410C))
        }

        if (charger.description.isNotEmpty()) {
            SectionTitle("Описание", Modifier.padding(top = 16.dp))
            Text(charger.description, modifier = Modifier.padding(top = 4.dp))
        }

        if (charger.photos.isNotEmpty()) {
            SectionTitle("Фотографии", Modifier.padding(top = 16.dp))
            charger.photos.forEach { photo ->
                Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    // Each photo path is passed with apiBase to absoluteMediaUrl; the photo
                    // comment doubles as the content description, with a generic fallback when it
                    // is empty.
                    AsyncImage(
                        model = absoluteMediaUrl(photo.image, apiBase),
                        contentDescription = photo.comment.ifEmpty { "Фото точки зарядки" },
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth
                    )
                    if (photo.comment.isNotEmpty()) Text(photo.comment, modifier = Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }

        if (charger.access_instructions.isNotEmpty()) {
            SectionTitle("Инструкция по доступу", Modifier.padding(top = 16.dp))
            Text(charger.access_instructions, modifier = Modifier.padding(top = 4.dp))
        }

        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Владелец: ${charger.host_name}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Text("★ ${charger.rating}", color = Color(0xFFB45309), fontSize = 13.sp)
            // Tapping the review count opens the Reviews route for this charger id.
            Text("${charger.reviews_count} отзывов", modifier = Modifier.clickable { nav.navigate(Screen.Reviews.route(charger.id)) }, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        }

        // The contact box needs both an enabled option (PHONE or TG_WHATSAPP) and at least one
        // non-blank contact. Each chip then also needs its own option and value: the phone under
        // PHONE, Telegram and WhatsApp under TG_WHATSAPP.
        val hasContacts = !charger.booking_phone.isNullOrBlank() || !charger.booking_telegram.isNullOrBlank() || !charger.booking_whatsapp.isNullOrBlank()
        if ((charger.booking_options.contains("PHONE") || charger.booking_options.contains("TG_WHATSAPP")) && hasContacts) {
            Surface(Modifier.fillMaxWidth().padding(top = 16.dp), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
                Column(Modifier.padding(12.dp)) {
                    Text("Способы связи", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        if (charger.booking_options.contains("PHONE")) charger.booking_phone?.takeIf { it.isNotBlank() }?.let { ChipLabel("📞 $it", Color.White, MaterialTheme.colorScheme.primary) }
                        if (charger.booking_options.contains("TG_WHATSAPP")) charger.booking_telegram?.takeIf { it.isNotBlank() }?.let { ChipLabel("✈️ $it", Color.White, MaterialTheme.colorScheme.primary) }
                        if (charger.booking_options.contains("TG_WHATSAPP")) charger.booking_whatsapp?.takeIf { it.isNotBlank() }?.let { ChipLabel("💬 $it", Color.White, Color(0xFF15803D)) }
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (userLoggedIn) {
                // wasFavorited is read before launching, so the request direction matches the
                // label the user tapped, even if a reload changes localCharger meanwhile.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        val wasFavorited = localCharger.is_favorited
                        scope.launch { toggleFavorite(wasFavorited, charger, onReload) }
                    }
                ) { Text(if (localCharger.is_favorited) "♥ В избранном" else "♡ В избранное") }
            } else {
                // Signed-out users see a login button where the favourite toggle would be.
                Button(modifier = Modifier.weight(1f), onClick = { nav.navigate(Screen.Login.route) }) { Text("Войти, чтобы записаться") }
            }
            // The edit button depends only on is_owner, alongside either branch above.
            if (charger.is_owner) {
                OutlinedButton(onClick = { nav.navigate(Screen.ChargerEdit.route(charger.id)) }) { Text("Править") }
            }
        }

        // With no availability response, the three lists are empty. Every day then has no runs,
        // and every hour counts as usable in isHourUsable.
        if (charger.booking_options.contains("BOOKING_SITE")) {
            BookingPanel(
                charger = charger,
                isOwner = charger.is_owner,
                userLoggedIn = userLoggedIn,
                availability = availabilityResp?.availability.orEmpty(),
                confirmed = availabilityResp?.confirmed_bookings.orEmpty(),
                blocked = availabilityResp?.blocked_slots.orEmpty(),
                nav = nav,
                onBooked = onReload,
            )
        }
    }
}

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
    // Booking submissions run in this panel's scope.
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the 14 dates stay fixed to the day the panel was first composed.
    val days = remember { (0 until 14).map { todayPlusDays(it) } }
    // Picks the first of the 14 days that hasAvailableHours accepts, else today. It is remembered
    // once, so availability arriving after the first composition does not move it. With empty
    // lists, every day counts as open, which picks today.
    val selectedDayState = remember {
        mutableStateOf(days.firstOrNull { hasAvailableHours(it, availability, confirmed) } ?: days.first())
    }
    // One flag per hour of the selected day, indexed 0–23. A snapshot list, so toggling a flag
    // recomposes the tiles and the derived blocks below.
    val selectedHours = remember { mutableStateListOf<Boolean>().apply { repeat(24) { add(false) } } }
    val errorState = remember { mutableStateOf("") }
    val successState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }

    // When any row has kind "plug", only those rows define where a booking may start; otherwise
    // all rows do.
    val hasPlugRows = availability.any { it.kind == "plug" }
    // The selected day's key is the date handed to toLocalIso when bookings are sent.
    val dayKeySelected = dayKey(selectedDayState.value)
    // Recomputed on each composition from the current lists and selected day, one entry per hour.
    val disabled = (0 until 24).map { !isHourUsable(availability, confirmed, blocked, selectedDayState.value, it) }

    // Block ends are exclusive hours, as the (end - start) durations here and in submitBooking
    // assume.
    val blocks = splitBlocks(selectedHours)
    val totalHours = blocks.sumOf { it.end - it.start }
    val isFree = charger.payment_model == "FREE"
    // Example: blocks 9–11 and 14–15 give totalHours 3. FIXED at price 500 estimates 500 × 2
    // blocks = 1000; any other non-free model at price 200 gives 200 × 3 = 600.
    val estimate = if (isFree) 0.0 else if (charger.payment_model == "FIXED") charger.price * blocks.size else charger.price * totalHours

    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            SectionTitle("Бронирование")
            // Owners only get a notice; the panel stays fully usable for them.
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
                // The first row shows days 0–6, the second row days 7–13, each tile taking equal
                // width.
                for (d in days.take(7)) {
                    val isSel = d == selectedDayState.value
                    // A day tile is clickable only if at least one hour passes isHourUsable;
                    // otherwise it is drawn dimmed.
                    val has = hasUsableHours(availability, confirmed, blocked, d)
                    // Remembered per date. Switching days clears all 24 flags and both messages,
                    // so a selection never carries over to another day.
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
                // Same tile logic as the first row, for days 7–13.
                for (d in days.drop(7)) {
                    val isSel = d == selectedDayState.value
                    val has = hasUsableHours(availability, confirmed, blocked, d)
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
            run {
                val dow = mondayIndex(selectedDayState.value)
                // Example: plug hours {8, 9, 10, 14} collapse to "08:00–11:00, 14:00–15:00"; each
                // window's end is the last hour plus one.
                val plugSet = plugHoursFor(hasPlugRows, availability, dow).sorted()
                if (plugSet.isNotEmpty()) {
                    val windows = mutableListOf<String>()
                    var s = plugSet.first()
                    var e = plugSet.first()
                    for (h in plugSet.drop(1)) {
                        // A consecutive hour extends the current window; a gap closes it and
                        // starts a new one.
                        if (h == e + 1) e = h
                        else { windows.add("%02d:00–%02d:00".format(s, e + 1)); s = h; e = h }
                    }
                    // Closes the last open window, which the loop never adds itself.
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
                // Stay hours come from every row of the day regardless of kind. Without plug rows,
                // plug equals stay, so no hour is marked continue-only.
                val stay = stayHoursFor(availability, dow)
                // Часы, где можно только стоять, но не начинать зарядку.
                val roadDisplay = (0 until 24).map { h -> h in stay && h !in plug }
                // One flag per hour that overlaps an owner block, ignoring availability and
                // confirmed bookings.
                val manualBlocked = blockedForDay(blocked, selectedDayState.value)
                // Keyed only on the plug inputs; the selected day is read from state at tap time,
                // so a day switch needs no new lambda.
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
                        // Example: plug hours 18–20. Tapping 21 alone does nothing; after 20 is
                        // selected, 21 can be added. A selected hour can always be deselected,
                        // even if that splits a block in two.
                        if (startsHere || selectedHours[h]) {
                            selectedHours[h] = !selectedHours[h]
                        }
                    }
                }
                HourTiles(
                    active = selectedHours,
                    disabled = disabled,
                    continueOnly = roadDisplay,
                    blocked = manualBlocked,
                    onHourClick = onTapHour,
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

            // Errors come from a failed submit; both messages are cleared when switching days.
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
            // Shows each block with its exclusive end, e.g. "9:00–11:00" for hours 9 and 10.
            if (blocks.isNotEmpty()) {
                Text(
                    "Выбрано: ${blocks.joinToString(", ") { "${it.start}:00–${it.end}:00" }}",
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 12.sp
                )
            }

            // Disabled while a submit is in flight or nothing is selected.
            val canBook = !sendingState.value && blocks.isNotEmpty()
            // dayKeySelected is a key, so the lambda is rebuilt when the day changes and books the
            // day on screen. The hour flags are read when submitBooking runs.
            val onBook: () -> Unit = remember(userLoggedIn, nav, scope, charger, dayKeySelected, onBooked) {
                {
                    if (!userLoggedIn) {
                        nav.navigate(Screen.Login.route)
                    } else {
                        // Set before launching so the button disables at once. The success text is
                        // not cleared here, only the error.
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
                // The label reads the sending flag itself, so it switches to the sending text as
                // soon as the flag changes.
                bookButtonContent(blocks, isFree, estimate, sendingState)
            }
        }
    }
}

// Adds or removes the favourite according to the state the user saw when tapping, then reloads
// the charger so the button shows the server's state.
private suspend fun toggleFavorite(wasFavorited: Boolean, charger: Charger, onReload: () -> Unit) {
    try {
        // A failure is swallowed here and does not reach the user as an error message.
        if (wasFavorited) Repositories.removeFavorite(charger.id) else Repositories.addFavorite(charger.id)
    } catch (_: Exception) {
        // The reload below shows the state the server kept.
    }
    // onReload launches its own coroutine in the screen scope and is not awaited here.
    onReload()
}

// Sends one booking per contiguous block of the selected hours on the given day. On success the
// selection is cleared, so the booked hours show as taken after the reload.
private suspend fun submitBooking(
    selectedHours: MutableList<Boolean>,
    charger: Charger,
    dayKey: String,
    onBooked: () -> Unit,
    success: MutableState<String>,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        // One request per block, in order. If a later block fails, earlier ones stay sent, the
        // selection is kept and the error text is shown.
        for (block in splitBlocks(selectedHours)) {
            // Example: block 9–11 sends start hour 9, end hour 11 and duration (11 - 9) × 60 = 120
            // minutes.
            Repositories.createBooking(
                BookingCreate(
                    charger = charger.id,
                    start_time = toLocalIso(dayKey, block.start),
                    end_time = toLocalIso(dayKey, block.end),
                    duration_minutes = (block.end - block.start) * 60,
                )
            )
        }
        // Cleared only after every block succeeded.
        for (i in 0 until 24) selectedHours[i] = false
        success.value = "Запрос на бронирование отправлен владельцу. Статус — на странице «Бронирования»."
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось забронировать"
    }
    // Runs after both success and failure, so the button re-enables and the charger and
    // availability reload either way.
    sending.value = false
    onBooked()
}

// Day tile: weekday above the day of the month.
@Composable
private fun dayTileContent(day: Date, isSelected: Boolean) {
    val color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    // Uses a default-zone Calendar, as the hour helpers below do.
    val dayOfMonth = Calendar.getInstance().apply { time = day }.get(Calendar.DAY_OF_MONTH)
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The weekday label is DAY_LABELS at the day's mondayIndex position.
        Text(DAY_LABELS[mondayIndex(day)], color = color, fontSize = 10.sp)
        Text(dayOfMonth.toString(), color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun bookButtonContent(blocks: List<HourBlock>, isFree: Boolean, estimate: Double, sending: MutableState<Boolean>) {
    Text(
        when {
            // Sending takes precedence; free chargers and empty selections show no price.
            sending.value -> "Отправка…"
            blocks.isEmpty() || isFree -> "Забронировать"
            else -> "Забронировать · ${formatPrice(estimate)}"
        }
    )
}

// Hours covered on the given weekday. If the charger has plug rows, only rows
// of kind "plug" count; otherwise every availability row for that day applies.
private fun plugHoursFor(
    hasPlugRows: Boolean,
    availability: List<ChargerAvailability>,
    dow: Int
): Set<Int> {
    // Each row covers start_hour up to but not including end_hour: a row 8–11 adds {8, 9, 10}.
    // Overlapping rows merge in the set.
    val out = mutableSetOf<Int>()
    if (!hasPlugRows) {
        availability.filter { it.day_of_week == dow }
            .forEach { for (h in it.start_hour until it.end_hour) out.add(h) }
    } else {
        availability.filter { it.kind == "plug" && it.day_of_week == dow }
            .forEach { for (h in it.start_hour until it.end_hour) out.add(h) }
    }
    return out
}
/**
 * Hours covered by any row of the given weekday, whatever its kind, using the same exclusive end.
 */
private fun stayHoursFor(availability: List<ChargerAvailability>, dow: Int): Set<Int> {
    val out = mutableSetOf<Int>()
    availability.filter { it.day_of_week == dow }
        .forEach { for (h in it.start_hour until it.end_hour) out.add(h) }
    return out
}

// An hour is usable when it falls inside one of the day's availability runs
// (or the day has no runs at all) and overlaps no confirmed booking or block.
private fun isHourUsable(
    availability: List<ChargerAvailability>,
    confirmed: List<ConfirmedBookingRange>,
    blocked: List<ChargerBlock>,
    day: Date,
    hour: Int
): Boolean {
    val dow = mondayIndex(day)
    val runs = availability.filter { it.day_of_week == dow }
    // Containment is start_hour <= hour < end_hour, so a run 8–11 accepts hour 10 and rejects 11.
    if (runs.isNotEmpty() && runs.none { hour < it.end_hour && it.start_hour <= hour }) return false
    // Build a Date for hr H
    val cal = Calendar.getInstance().apply { time = day; set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    val start = cal.time
    val end = Date(start.time + 3600_000)
    val overlapsConfirmed = confirmed.any { b ->
        val bs = parseIso(b.start_time)
        val be = parseIso(b.end_time)
        // The overlap test is strict: a booking 10:00–12:00 makes hours 10 and 11 unusable but
        // leaves 12 usable. Timestamps that parseIso returns as null are ignored.
        bs != null && be != null && bs < end && be > start
    }
    if (overlapsConfirmed) return false
    // Owner blocks use the same strict overlap test as confirmed bookings.
    return blocked.none { bl ->
        val bs = parseIso(bl.start_time)
        val be = parseIso(bl.end_time)
        bs != null && be != null && bs < end && be > start
    }
}

private fun blockedForDay(blocked: List<ChargerBlock>, day: Date): List<Boolean> {
    // One Calendar is reused, with only the hour changed per step; cal.time yields a new Date each
    // time, so earlier starts are unaffected.
    val cal = Calendar.getInstance().apply { time = day; set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    return (0 until 24).map { h ->
        cal.set(Calendar.HOUR_OF_DAY, h)
        val start = cal.time
        val end = Date(start.time + 3600_000)
        blocked.any { bl ->
            val bs = parseIso(bl.start_time)
            val be = parseIso(bl.end_time)
            bs != null && be != null && bs < end && be > start
        }
    }
}

private fun hasUsableHours(
    availability: List<ChargerAvailability>,
    confirmed: List<ConfirmedBookingRange>,
    blocked: List<ChargerBlock>,
    day: Date
): Boolean {
    // Stops at the first usable hour. The worst case is 24 calls, each reparsing every booking and
    // block timestamp.
    for (h in 0..23) {
        if (isHourUsable(availability, confirmed, blocked, day, h)) return true
    }
    return false
}

// A day with no availability runs counts as open; otherwise at least one run
// must span a non-empty range of hours.
private fun hasAvailableHours(
    day: Date,
    availability: List<ChargerAvailability>,
    confirmed: List<ConfirmedBookingRange>
): Boolean {
    val dow = mondayIndex(day)
    val runs = availability.filter { it.day_of_week == dow }
    // A weekday with no rows counts as open, matching isHourUsable's treatment of days without
    // runs.
    if (runs.isEmpty()) return true
    // A row whose start_hour is not below its end_hour covers no hours and does not count.
    return runs.any { it.start_hour < it.end_hour }
}
