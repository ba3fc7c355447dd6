/*
 * Provides the create and edit screens for a charger, both built on one ChargerForm that keeps
 * every editable value in a ChargerFormState. The state is seeded from a Charger, which is a
 * default one with id 0 when creating. On submit, payload() serialises the state into the JSON
 * object that the repository calls take, turning the weekly hour grids into day and hour slots.
 * Create posts the charger, then uploads the photos queued before it existed and deletes their
 * local files. Edit loads the charger by id, updates it in place and can delete it after a
 * confirmation dialog. Errors from the photo section and from submit share the form's error line.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.ErrorView
import com.ralnozo.app.ui.widgets.HourTiles
import com.ralnozo.app.ui.widgets.LeafletMap
import com.ralnozo.app.ui.widgets.LoadingView
import com.ralnozo.app.ui.widgets.SectionTitle
import com.ralnozo.app.util.DAY_LABELS
import com.ralnozo.app.util.connectorLabel
import com.ralnozo.app.util.parkingLabel
import com.ralnozo.app.util.paymentLabel
import com.ralnozo.app.util.powerLabel
import com.ralnozo.app.util.splitBlocks
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Codes offered as chips in this order. The chosen code is what gets sent, and powerLabel,
 * connectorLabel, paymentLabel and parkingLabel turn it into chip text.
 */
private val POWER_TYPES = listOf("UP_TO_3_5", "UP_TO_7", "UP_TO_22", "UP_TO_50")
private val CONNECTOR_TYPES = listOf("TYPE2", "CCS", "CCS2", "CHADEMO", "GBT_AC", "GBT_DC", "HOME_OUTLET")
private val PAYMENT_MODELS = listOf("FREE", "FIXED", "HOURLY")
private val PARKING_TYPES = listOf("PUBLIC", "PRIVATE")
/**
 * Each pair is a code sent in booking_options and the label of its chip.
 */
private val BOOKING_OPTIONS = listOf(
    "BOOKING_SITE" to "Бронь в приложении",
    "PHONE" to "Телефон",
    "TG_WHATSAPP" to "Telegram / WhatsApp",
)

/** Поля точки зарядки, которые правит владелец; новая точка берёт значения по умолчанию из [Charger]. */
private class ChargerFormState(c: Charger) {
    var title by mutableStateOf(c.title)
    var description by mutableStateOf(c.description)
    var address by mutableStateOf(c.address)
    var addressApproximate by mutableStateOf(c.address_approximate)
    // A lat/lng pair exists only when both coordinates are present. Otherwise it is null, and
    // payload sends JSON null for latitude and longitude.
    var location by mutableStateOf(c.lat()?.let { lat -> c.lng()?.let { lng -> lat to lng } })
    var powerType by mutableStateOf(c.power_type)
    // Connectors are kept as a set, so toggling a chip adds or removes a code once and duplicates
    // from the server collapse.
    var connectors by mutableStateOf(c.connector_types.toSet())
    var paymentModel by mutableStateOf(c.payment_model)
    // The price is edited as text. 0.0 shows as an empty field, a whole number drops its fraction
    // (250.0 becomes "250"), and any other value keeps Double.toString (99.5 becomes "99.5").
    var price by mutableStateOf(if (c.price == 0.0) "" else if (c.price % 1.0 == 0.0) c.price.toLong().toString() else c.price.toString())
    var parkingType by mutableStateOf(c.parking_type)
    var accessInstructions by mutableStateOf(c.access_instructions)
    var bookingOptions by mutableStateOf(c.booking_options.toSet())
    // Missing contacts become empty strings, which payload then sends as empty strings rather than
    // null.
    var phone by mutableStateOf(c.booking_phone ?: "")
    var telegram by mutableStateOf(c.booking_telegram ?: "")
    var whatsapp by mutableStateOf(c.booking_whatsapp ?: "")

    // Часы по дням недели (0 = Пн): часы зарядки (plug) и стоянки (stay).
    val plug = List(7) { d -> hoursOf(c, d, plug = true) }
    // The lists are snapshot-state lists, so flipping one hour recomposes the tiles without
    // replacing the list.
    val stay = List(7) { d -> hoursOf(c, d, plug = false) }

    // Hour h is on when some availability entry of the matching kind and day covers it, with
    // start_hour inclusive and end_hour exclusive. For example, a plug entry from 9 to 12 on day 0
    // turns on hours 9, 10 and 11. Any kind other than "plug" counts as stay.
    private fun hoursOf(c: Charger, day: Int, plug: Boolean) = mutableStateListOf<Boolean>().apply {
        for (h in 0 until 24) add(c.availability.any {
            (it.kind == "plug") == plug && it.day_of_week == day && it.start_hour <= h && h < it.end_hour
        })
    }

    // Builds the request body from the current values, with text fields trimmed. splitBlocks turns
    // each day's 24 flags into blocks with a start and an end. Days run from 0 to 6, and within a
    // day the plug slots come before the stay slots.
    fun payload(): JsonObject {
        val availability = (0 until 7).flatMap { d ->
            splitBlocks(plug[d]).map { slot(d, it.start, it.end, "plug") } +
                splitBlocks(stay[d]).map { slot(d, it.start, it.end, "stay") }
        }
        // A comma is accepted as decimal separator, so "12,5" is sent as 12.5, and an empty field
        // is sent as 0.
        val priceText = price.trim().replace(',', '.')
        return JsonObject(
            mapOf(
                "title" to JsonPrimitive(title.trim()),
                "description" to JsonPrimitive(description.trim()),
                "address" to JsonPrimitive(address.trim()),
                "address_approximate" to JsonPrimitive(addressApproximate),
                "latitude" to JsonPrimitive(location?.first),
                "longitude" to JsonPrimitive(location?.second),
                "power_type" to JsonPrimitive(powerType),
                "connector_types" to JsonArray(connectors.map { JsonPrimitive(it) }),
                "payment_model" to JsonPrimitive(paymentModel),
                // Неразобранная цена уходит как есть: её отклоняет сервер.
                "price" to (priceText.ifEmpty { "0" }.toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(priceText)),
                "parking_type" to JsonPrimitive(parkingType),
                "access_instructions" to JsonPrimitive(accessInstructions.trim()),
                "booking_options" to JsonArray(bookingOptions.map { JsonPrimitive(it) }),
                "booking_phone" to JsonPrimitive(phone.trim()),
                "booking_telegram" to JsonPrimitive(telegram.trim()),
                "booking_whatsapp" to JsonPrimitive(whatsapp.trim()),
                "availability" to JsonArray(availability),
            ),
        )
    }

    // One availability entry, in the same shape that hoursOf reads back.
    private fun slot(day: Int, start: Int, end: Int, kind: String): JsonElement = JsonObject(
        mapOf(
            "day_of_week" to JsonPrimitive(day),
            "start_hour" to JsonPrimitive(start),
            "end_hour" to JsonPrimitive(end),
            "kind" to JsonPrimitive(kind),
        ),
    )
}

/** Новая точка: форма, затем загрузка отложенных фото и карточка созданной точки. */
@Composable
fun ChargerCreateScreen(nav: NavHostController) {
    // The user is collected as state, so a sign-in recomposes this screen straight into the form.
    val user by SessionHolder.user.collectAsState()
    // Without a user only a sign-in prompt is shown, and the early return skips the form and its
    // state.
    if (user == null) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Войдите, чтобы добавить точку зарядки")
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = { nav.navigate(Screen.Login.route) }) { Text("Войти →") }
        }
        return
    }
    // Photos picked before the charger exists arrive here from ChargerPhotosSection, which gets a
    // null id, and are uploaded inside onSubmit.
    var pending by remember { mutableStateOf<List<PendingPhoto>>(emptyList()) }
    ChargerForm(
        nav = nav,
        heading = "Новая точка",
        charger = Charger(id = 0),
        submitLabel = "Создать точку",
        photos = { onError -> ChargerPhotosSection(null, emptyList(), { pending = it }, onError) },
        onSubmit = { payload ->
            val created = Repositories.createCharger(payload)
            for (p in pending) {
                // Uploads run one at a time against the new id, and each local file is deleted
                // only after its upload returns.
                Repositories.uploadChargerPhoto(created.id, p.file, p.comment)
                p.file.delete()
            }
            nav.navigate(Screen.ChargerDetail.route(created.id)) { popUpTo(Screen.Home.route) }
        },
    )
}

/** Правка своей точки: поля через updateCharger, фото сразу через ChargerPhotosSection, удаление точки. */
@Composable
fun ChargerEditScreen(nav: NavHostController, id: Int) {
    // Null while loading and after a failed load or delete, in which case the when below shows
    // ErrorView or LoadingView.
    var charger by remember { mutableStateOf<Charger?>(null) }
    var error by remember { mutableStateOf("") }
    var attempt by remember { mutableIntStateOf(0) }
    var confirmDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on id and attempt, so opening another charger or pressing retry reloads it.
    LaunchedEffect(id, attempt) {
        error = ""
        try {
            charger = Repositories.getCharger(id)
        } catch (e: Exception) {
            error = e.message ?: "Ошибка загрузки"
        }
    }

    val c = charger
    when {
        // In edit mode the photo section gets the real id, the current photos and a no-op in place
        // of the pending queue. Submit updates the charger, then returns to the previous screen.
        c != null -> ChargerForm(
            nav = nav,
            heading = "Редактирование точки",
            charger = c,
            submitLabel = "Сохранить",
            photos = { onError -> ChargerPhotosSection(c.id, c.photos, {}, onError) },
            onSubmit = { payload ->
                Repositories.updateCharger(c.id, payload)
                nav.popBackStack()
            },
            onDelete = { confirmDelete = true },
        )
        error.isNotEmpty() -> ErrorView(error, onRetry = { attempt++ })
        else -> LoadingView(Modifier.fillMaxSize())
    }

    // The dialog is closed before the delete request starts.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить точку?") },
            text = { Text("Точка, её фото и расписание будут удалены.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch(Dispatchers.Main) {
                        try {
                            Repositories.deleteCharger(id)
                            // Returns to Home and keeps Home itself on the stack.
                            nav.popBackStack(Screen.Home.route, inclusive = false)
                        } catch (e: Exception) {
                            error = e.message ?: "Не удалось удалить точку"
                            // Clearing the charger makes the when above show ErrorView with this
                            // message, and its retry reloads the charger.
                            charger = null
                        }
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}

/**
 * Shared body for both screens. The form state is remembered per charger object, so a freshly
 * loaded Charger resets every field. Any exception thrown by onSubmit becomes the error line.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ChargerForm(
    nav: NavHostController,
    heading: String,
    charger: Charger,
    submitLabel: String,
    photos: @Composable (onError: (String) -> Unit) -> Unit,
    onSubmit: suspend (JsonObject) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    val form = remember(charger) { ChargerFormState(charger) }
    var error by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var day by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Trailing slashes are trimmed, so the tile path joins the base URL with exactly one slash.
    val tileProxyUrl = remember { "${Repositories.apiBaseUrl().trimEnd('/')}/api/v1/maps/tile/" }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(heading) },
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Text("‹") } },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Field("Название", form.title) { form.title = it }
            Field("Описание", form.description, singleLine = false) { form.description = it }
            Field("Адрес", form.address) { form.address = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(form.addressApproximate, onCheckedChange = { form.addressApproximate = it })
                Text("Адрес приблизительный")
            }

            SectionTitle("Место на карте", Modifier.padding(top = 12.dp))
            // In pick mode a tap on the map stores the picked coordinates in form.location, which
            // goes into the payload.
            LeafletMap(
                modifier = Modifier.fillMaxWidth().height(220.dp).padding(top = 4.dp),
                tileProxyUrl = tileProxyUrl,
                pickMode = true,
                initialLocation = form.location,
                onLocationPicked = { lat, lng -> form.location = lat to lng },
            )
            // Locale.US keeps a dot as decimal separator whatever the device locale. Five decimals
            // are shown, so 37.6173 appears as 37.61730.
            Text(
                form.location?.let { (lat, lng) -> String.format(Locale.US, "Координаты: %.5f, %.5f", lat, lng) }
                    ?: "Нажмите на карту, чтобы отметить точку",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            SectionTitle("Мощность", Modifier.padding(top = 12.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Power, payment and parking are single-choice, so a tap replaces the value.
                // Connectors and booking options below toggle membership in a set.
                POWER_TYPES.forEach { t -> Choice(powerLabel(t), form.powerType == t) { form.powerType = t } }
            }
            SectionTitle("Разъёмы", Modifier.padding(top = 12.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CONNECTOR_TYPES.forEach { t ->
                    Choice(connectorLabel(t), t in form.connectors) {
                        form.connectors = if (t in form.connectors) form.connectors - t else form.connectors + t
                    }
                }
            }
            SectionTitle("Оплата", Modifier.padding(top = 12.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PAYMENT_MODELS.forEach { t -> Choice(paymentLabel(t), form.paymentModel == t) { form.paymentModel = t } }
            }
            // The field is hidden for FREE, but its text is kept and the price is still sent.
            if (form.paymentModel != "FREE") {
                Field("Цена, ₽ ${paymentLabel(form.paymentModel)}", form.price) { form.price = it }
            }
            SectionTitle("Парковка", Modifier.padding(top = 12.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PARKING_TYPES.forEach { t -> Choice(parkingLabel(t), form.parkingType == t) { form.parkingType = t } }
            }
            Field("Инструкция по доступу", form.accessInstructions, singleLine = false) { form.accessInstructions = it }

            SectionTitle("Способы брони", Modifier.padding(top = 12.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                BOOKING_OPTIONS.forEach { (key, label) ->
                    Choice(label, key in form.bookingOptions) {
                        form.bookingOptions = if (key in form.bookingOptions) form.bookingOptions - key else form.bookingOptions + key
                    }
                }
            }
            // These fields appear only while their option is on, but their text is kept and sent
            // either way.
            if ("PHONE" in form.bookingOptions) Field("Телефон для брони", form.phone) { form.phone = it }
            if ("TG_WHATSAPP" in form.bookingOptions) {
                Field("Telegram", form.telegram) { form.telegram = it }
                Field("WhatsApp", form.whatsapp) { form.whatsapp = it }
            }

            SectionTitle("Расписание на неделю", Modifier.padding(top = 12.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The day index picks which of the seven plug and stay lists the tiles below edit.
                DAY_LABELS.forEachIndexed { i, label -> Choice(label, day == i) { day = i } }
            }
            // A click flips that hour's flag in place in the selected day's list.
            HourTiles(
                active = form.plug[day],
                onHourClick = { h -> form.plug[day][h] = !form.plug[day][h] },
                label = "Часы зарядки",
            )
            HourTiles(
                active = form.stay[day],
                onHourClick = { h -> form.stay[day][h] = !form.stay[day][h] },
                label = "Часы стоянки",
                modifier = Modifier.padding(top = 8.dp),
            )

            // The photo section reports its failures through the same error line as submit.
            photos { error = it }

            if (error.isNotEmpty()) {
                Text(error, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = {
                    // On the main thread: navigation must not run where the network call resumed.
                    scope.launch(Dispatchers.Main) {
                        // saving disables the button while the request runs, and the old error is
                        // cleared.
                        saving = true
                        error = ""
                        try {
                            onSubmit(form.payload())
                        } catch (e: Exception) {
                            error = e.message ?: "Не удалось сохранить"
                        } finally {
                            // Reset in finally, so the button comes back after success, failure or
                            // cancellation.
                            saving = false
                        }
                    }
                },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text(if (saving) "Сохранение..." else submitLabel) }
            // Only the edit screen passes onDelete, so the create screen shows no delete button.
            if (onDelete != null) {
                OutlinedButton(onClick = onDelete, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("Удалить точку", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
