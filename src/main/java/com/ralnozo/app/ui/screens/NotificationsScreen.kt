/*
 * Shows the signed-in user's notification feed and lets them mark entries as read. The composable
 * reads the session user first; without one it shows a login prompt and returns before any polling
 * is set up. With a user, an effect calls load every 30 seconds, and load writes the remembered
 * notifications and error state that the list below renders. Tapping an unread item or the
 * read-all action runs a repository call in the screen's coroutine scope, then reloads so the list
 * reflects the server. Helper functions map the type to an emoji and read the booking id from
 * metadata for the chat button.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.AppNotification
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.LoadingView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** Тип уведомления → эмодзи. */
private fun typeIcon(type: String): String = when (type) {
    "BOOKING_NEW" -> "🆕"
    "BOOKING_CONFIRMED" -> "✅"
    "BOOKING_CANCELLED" -> "❌"
    "SESSION_START" -> "⚡"
    "PAYMENT" -> "💰"
    "HOST_REPLY" -> "💬"
    "BOOKING_ARRIVED" -> "🚗"
    "REVIEW" -> "⭐"
    "SESSION_END" -> "🔌"
    "PAYOUT" -> "🏦"
    else -> "🔔"
}

/** booking_id из metadata (может прийти числом или строкой). */
private fun bookingIdOf(n: AppNotification): Int? {
    val obj = n.metadata ?: return null
    val el = obj["booking_id"] ?: return null
    // JsonPrimitive.content is the unquoted text, so both 42 and "42" give 42. An object or array
    // goes through toString, which starts with a brace or bracket, so it yields null, as does
    // "4.2".
    return if (el is JsonPrimitive) el.content.toIntOrNull() else el.toString().toIntOrNull()
}

/**
 * Checks the metadata "type" key, not notification_type. toString of a JSON string keeps its
 * quotes, so they are stripped before comparing. Missing metadata or key gives null, which is
 * never equal, so the result is false.
 */
private fun isChatNotification(n: AppNotification): Boolean =
    (n.metadata?.get("type")?.toString()?.removeSurrounding("\"")) == "BOOKING_CHAT"

/** Экран уведомлений. Опрос каждые 30 с; тап → пометить прочитанным. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(nav: NavHostController) {
    val user by SessionHolder.user.collectAsState()
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet and shows the spinner. An empty list means loaded with no
    // items.
    var notifications by remember { mutableStateOf<List<AppNotification>?>(null) }
    var error by remember { mutableStateOf("") }

    suspend fun load() {
        // A failed request keeps the list already on screen; before the first load it ends the
        // spinner with an empty list, and the empty state shows the error.
        notifications = try { Repositories.getNotifications().also { error = "" } } catch (e: Exception) {
            error = e.message ?: "Ошибка загрузки"
            notifications ?: emptyList()
        }
    }

    // Returning here also skips the LaunchedEffect below. While signed out nothing is polled, and
    // signing out removes the effect from composition, which cancels its loop.
    if (user == null) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Войдите, чтобы посмотреть уведомления")
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = { nav.navigate(Screen.Login.route) }) { Text("Войти →") }
        }
        return
    }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so recomposition does not restart it. The loop ends only when the effect
        // leaves composition and cancels the delay. Loads started by taps can run at the same
        // time, and whichever finishes last sets the list.
        while (true) { load(); delay(30_000) }
    }

    // The read-all action swallows a markAllRead failure through runCatching but still reloads, so
    // the screen shows the server's real read state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("🔔 Уведомления") },
                navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Text("‹") } },
                actions = {
                    TextButton(onClick = {
                        scope.launch { runCatching { Repositories.markAllRead() }; load() }
                    }) { Text("Прочитать все") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Copied into a val because a delegated var cannot be smart-cast after the null check.
            val list = notifications
            when {
                list == null -> LoadingView()
                list.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(48.dp))
                    // The error text only appears when there are no items. With items on screen, a
                    // failed poll leaves them unchanged and shows no message.
                    Text(error.ifEmpty { "Пока нет уведомлений" }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> for (n in list) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                            // Read items have no tap action. A markRead failure is ignored, and
                            // the reload shows whether the item actually changed.
                            if (!n.is_read) scope.launch {
                                runCatching { Repositories.markRead(n.id) }
                                load()
                            }
                        },
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = if (n.is_read) 0.dp else 2.dp,
                    ) {
                        Row(Modifier.padding(12.dp)) {
                            Text(typeIcon(n.notification_type), style = MaterialTheme.typography.titleLarge)
                            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Unread items are marked three ways: a bold title, the dot
                                    // drawn next to it and a tonal elevation of 2.dp instead of
                                    // 0.dp.
                                    Text(n.title, fontWeight = if (n.is_read) FontWeight.Normal else FontWeight.Bold,
                                        modifier = Modifier.weight(1f))
                                    if (!n.is_read) Box(
                                        Modifier.size(8.dp).clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.primary),
                                    )
                                }
                                Text(n.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                // Кнопка «Написать в чат» для уведомлений о чате.
                                if (isChatNotification(n)) {
                                    // The button needs both the BOOKING_CHAT marker and a
                                    // parseable booking id. If either is missing, nothing is
                                    // drawn.
                                    bookingIdOf(n)?.let { bid ->
                                        TextButton(onClick = { nav.navigate(Screen.Chat.route(bid)) }) { Text("💬 Написать в чат") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
