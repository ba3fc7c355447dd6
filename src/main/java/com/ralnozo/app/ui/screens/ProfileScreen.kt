/*
 * Shows the signed-in user's profile from SessionHolder, lets them edit contact fields and who may
 * see their contacts, and saves everything with one Repositories.updateProfile call. The edit
 * fields are local states keyed on the current user object, so a new user value resets them. The
 * visibility checklist edits the same options list and rating text through
 * VisibilityOptionsContent. A shared status line reports save results and Telegram-code failures.
 * The Telegram section goes from a prompt, to fetching a code into tgBinding, to
 * ProfileTelegramSteps, which receives that same state.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.ralnozo.app.data.ProfileUpdate
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.data.TelegramCodeResponse
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.SectionTitle
import com.ralnozo.app.util.DEFAULT_VISIBILITY_OPTIONS
import com.ralnozo.app.util.VISIBILITY_FILTER_OPTIONS
import com.ralnozo.app.util.contactVisibilityText
import com.ralnozo.app.util.formatMinRating
import com.ralnozo.app.util.visibilitySummary

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The caller owns both states. Edits here change its list and value directly.
 */
private class VisibilityOptionsContent(
    private val visibilityOptions: SnapshotStateList<String>,
    private val minRating: MutableState<String>
) : @Composable () -> Unit {
    /**
     * Draws an explanatory line, then one checkbox row per entry of VISIBILITY_FILTER_OPTIONS,
     * plus the rating field under RATING_ABOVE while it is checked. It reads and writes only the
     * two states passed in and holds no state of its own, so it can be rebuilt without losing
     * edits.
     */
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                "Контакты будут видны пользователям, которые соответствуют хотя бы одному из условий:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            // Rows follow the iteration order of VISIBILITY_FILTER_OPTIONS.
            for ((key, label) in VISIBILITY_FILTER_OPTIONS) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tapping anywhere on the row toggles the same list the checkbox
                            // edits. The contains check keeps a key from being added twice.
                            if (visibilityOptions.contains(key)) visibilityOptions.remove(key)
                            else visibilityOptions.add(key)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checked state is read from the shared list, so a row click and a checkbox
                    // tap always agree.
                    Checkbox(
                        checked = visibilityOptions.contains(key),
                        onCheckedChange = { checked ->
                            if (checked) visibilityOptions.add(key)
                            else visibilityOptions.remove(key)
                        }
                    )
                    Text(label, fontSize = 13.sp)
                }
                // The rating field appears only while RATING_ABOVE is selected. Unchecking hides
                // it but leaves minRating's text in place, and the text is stored exactly as
                // typed, without parsing.
                if (key == "RATING_ABOVE" && visibilityOptions.contains(key)) {
                    OutlinedTextField(
                        value = minRating.value,
                        onValueChange = { minRating.value = it },
                        label = { Text("Минимальный рейтинг") },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth(0.5f)
                            .padding(start = 16.dp, bottom = 8.dp)
                    )
                }
            }
        }
    }
}

// Contact visibility modes; any mode other than ALL and NONE counts as the filter.
private val VISIBILITY_MODES = listOf("ALL" to "Всем", "NONE" to "Никому", "FILTER" to "По фильтру")

@Composable
fun ProfileScreen(nav: NavHostController) {
    // collectAsState keeps this in step with SessionHolder.user, and null selects the signed-out
    // layout below.
    val user by SessionHolder.user.collectAsState()
    val scope = rememberCoroutineScope()
    // Null until a binding code is fetched. Once it is set, and while Telegram is not verified,
    // tgSteps replaces the fetch button.
    val tgBinding = remember { mutableStateOf<TelegramCodeResponse?>(null) }
    // Rebuilt only if the coroutine scope changes, and it gets the same tgBinding object this
    // screen writes to.
    val tgSteps = remember(scope) { ProfileTelegramSteps(scope, tgBinding) }
    // One message line for save results and Telegram code errors. It is cleared by any field edit
    // and at the start of each save.
    var status by remember { mutableStateOf("") }

    // A fresh profile each time the screen opens.
    LaunchedEffect(Unit) { Repositories.refreshProfile() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Профиль", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        val u = user
        if (u == null) {
            Text("Войдите, чтобы бронировать точки и управлять своими.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { nav.navigate(Screen.Login.route) }) { Text("Войти") }
                OutlinedButton(onClick = { nav.navigate(Screen.Register.route) }) { Text("Регистрация") }
            }
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(u.displayName, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    u.email?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                    // The Russian locale gives a comma decimal, so a rating of 4.0 prints as
                    // "4,0".
                    Text("Рейтинг: ${String.format(Locale("ru"), "%.1f", u.rating)} · Бронирований: ${u.bookings_count}", fontSize = 13.sp)
                    // Each flag puts "✓ " or "✕ " before its label, and the labels are joined with
                    // two spaces, e.g. "✓ Проверен  ✕ Email".
                    Text(
                        listOf(
                            "Проверен" to u.is_verified, "Email" to u.email_verified,
                            "Телефон" to u.phone_verified, "Telegram" to u.telegram_verified
                        ).joinToString("  ") { (label, ok) -> (if (ok) "✓ " else "✕ ") + label },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }

            // Keyed on the user, so the fields start again from each new profile the server gives.
            val firstName = remember(u) { mutableStateOf(u.first_name ?: "") }
            val lastName = remember(u) { mutableStateOf(u.last_name ?: "") }
            val nickname = remember(u) { mutableStateOf(u.nickname ?: "") }
            val phone = remember(u) { mutableStateOf(u.phone ?: "") }
            val whatsapp = remember(u) { mutableStateOf(u.whatsapp ?: "") }
            val telegram = remember(u) { mutableStateOf(u.telegram_username ?: "") }
            // Kept as the raw string from the profile. Any value other than ALL or NONE is treated
            // as the filter mode below.
            var mode by remember(u) { mutableStateOf(u.contact_visibility) }
            // A snapshot list copy, so checkbox toggles recompose the screen and stay local until
            // saved.
            val options = remember(u) { u.contact_visibility_options.toMutableStateList() }
            val minRating = remember(u) { mutableStateOf(formatMinRating(u.contact_min_rating)) }
            // Remembered on the two state objects, which change only when u changes. Because they
            // are passed in, edits inside land straight in options and minRating.
            val filterContent = remember(options, minRating) { VisibilityOptionsContent(options, minRating) }
            // A comma is accepted as the decimal separator, so "4,5" gives 4.5. Empty or
            // unparsable text gives null. The summaries then fall back to the stored
            // u.contact_min_rating, while the update below is built with null.
            val rating = minRating.value.replace(',', '.').toDoubleOrNull()

            Spacer(Modifier.height(12.dp))
            SectionTitle("Личные данные")
            for ((label, state) in listOf(
                "Имя" to firstName, "Фамилия" to lastName, "Никнейм" to nickname,
                "Телефон" to phone, "WhatsApp" to whatsapp, "Telegram username" to telegram
            )) {
                // Each field writes its own state and clears status, so an old "Сохранено"
                // disappears once editing resumes.
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it; status = "" },
                    label = { Text(label) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Spacer(Modifier.height(12.dp))
            SectionTitle("Кому видны контакты")
            for ((key, label) in VISIBILITY_MODES) {
                // FILTER is selected for any mode that is neither ALL nor NONE, so "FILTER" or any
                // other string marks the third button.
                val selected = if (key == "FILTER") mode != "ALL" && mode != "NONE" else mode == key
                Row(
                    Modifier.fillMaxWidth().selectable(selected) {
                        // Switching to ALL or NONE leaves options as they are. Coming back to
                        // FILTER shows them again, and the save sends them whatever the mode.
                        mode = key
                        // The filter starts from every condition when none is chosen yet.
                        if (key == "FILTER" && options.isEmpty()) options.addAll(DEFAULT_VISIBILITY_OPTIONS)
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null, so the row's selectable modifier alone handles the tap.
                    RadioButton(selected = selected, onClick = null)
                    Text(label, Modifier.padding(start = 8.dp))
                }
            }
            // Calls the remembered instance's invoke, under the same condition that marks the
            // FILTER radio as selected.
            if (mode != "ALL" && mode != "NONE") filterContent()
            // Both texts use the typed rating when it parses and the stored one otherwise, so they
            // follow edits before saving.
            Text(
                "Контакты видны: ${visibilitySummary(mode, options, rating ?: u.contact_min_rating)}",
                fontWeight = FontWeight.Medium,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            Text(
                contactVisibilityText(mode, options, rating ?: u.contact_min_rating),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )

            // Reads every state at tap time. Text fields are trimmed, so a cleared field is sent
            // as an empty string, not null.
            Button(
                onClick = {
                    status = ""
                    val update = ProfileUpdate(
                        first_name = firstName.value.trim(),
                        last_name = lastName.value.trim(),
                        nickname = nickname.value.trim(),
                        phone = phone.value.trim(),
                        whatsapp = whatsapp.value.trim(),
                        telegram_username = telegram.value.trim(),
                        contact_visibility = mode,
                        contact_visibility_options = options.toList(),
                        contact_min_rating = rating,
                    )
                    scope.launch {
                        // The value of the try expression becomes the status: "Сохранено" after a
                        // successful call, otherwise the exception message or the fallback text.
                        status = try {
                            Repositories.updateProfile(update)
                            "Сохранено"
                        } catch (e: Exception) {
                            e.message ?: "Ошибка сохранения"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
            ) { Text("Сохранить") }
            // Shown under the Save button whatever set it, including Telegram code errors.
            if (status.isNotEmpty()) Text(status, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

            Spacer(Modifier.height(12.dp))
            SectionTitle("Telegram")
            // Once verified, the saved username is shown, or just the label when it is null.
            if (u.telegram_verified) {
                Text("Telegram привязан" + (u.telegram_username?.let { ": $it" } ?: ""), fontSize = 14.sp)
            } else if (tgBinding.value == null) {
                Text("Привяжите Telegram, чтобы получать уведомления о бронях.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                OutlinedButton(onClick = {
                    scope.launch {
                        try {
                            // On success tgBinding becomes non-null, and the next recomposition
                            // swaps this button for tgSteps. On failure the message goes to the
                            // shared status line above the Telegram section.
                            tgBinding.value = Repositories.generateTelegramCode()
                        } catch (e: Exception) {
                            status = e.message ?: "Не удалось получить код"
                        }
                    }
                }, modifier = Modifier.padding(top = 8.dp)) { Text("Получить код привязки") }
            } else {
                tgSteps()
            }
        }

        Spacer(Modifier.height(12.dp))
        // Favorites and Logout need a user, while Settings, About and Instructions are shown
        // either way.
        if (u != null) ProfileLink("Избранное") { nav.navigate(Screen.Favorites.route) }
        ProfileLink("Настройки") { nav.navigate(Screen.Settings.route) }
        ProfileLink("О сервисе") { nav.navigate(Screen.About.route) }
        ProfileLink("Инструкция") { nav.navigate(Screen.Instructions.route) }
        if (u != null) {
            // Called directly in the click handler rather than in a coroutine, so logout cannot be
            // a suspending function.
            OutlinedButton(onClick = { Repositories.logout() }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                Text("Выйти", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * The full-width Text inside makes the label start at the left edge of the button instead of
 * sitting centered.
 */
@Composable
private fun ProfileLink(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, Modifier.fillMaxWidth())
    }
}
