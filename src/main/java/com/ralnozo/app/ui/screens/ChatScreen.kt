/*
 * Shows the chat for one booking: it loads the messages from Repositories every ten seconds, lists
 * them as bubbles placed by sender, and sends new text through Repositories. Compose state holds
 * the message list (null until the first load ends), one error line and the draft text. Both the
 * polling effect and the send handler write the list, and a second effect scrolls to the end
 * whenever the list changes. ScaffoldChat puts a back-button header above the content, and
 * ChatMessageItem compares each sender with the session user's id.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.ChatMessage
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.data.User
import com.ralnozo.app.ui.widgets.LoadingView
import com.ralnozo.app.util.formatTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChatScreen(nav: NavHostController, bookingId: Int) {
    // Recomposes when the session user changes; while it is null, every message counts as the
    // other side's.
    val user by SessionHolder.user.collectAsState()
    val scope = rememberCoroutineScope()
    // Null means the first load has not finished and the screen shows LoadingView; any non-null
    // value shows the list and the input row.
    var messages by remember { mutableStateOf<List<ChatMessage>?>(null) }
    var error by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Poll the chat every 10 seconds; a failure only surfaces before the first successful load.
    LaunchedEffect(bookingId) {
        // The loop has no exit of its own and ends only when the effect's coroutine is cancelled,
        // either because bookingId changes or because the screen leaves composition.
        while (true) {
            try {
                messages = Repositories.getChatMessages(bookingId)
                // A successful poll also clears an error left by a failed send.
                error = ""
            } catch (e: Exception) {
                if (messages == null) {
                    error = e.message ?: "Ошибка загрузки"
                    // An empty list ends the loading view. Because messages is then non-null,
                    // later poll failures leave the error text as it is.
                    messages = emptyList()
                }
            }
            delay(10_000)
        }
    }

    // mutableStateOf compares with equals by default, so a poll that returns an equal list changes
    // neither the state nor this key, and no scroll happens.
    LaunchedEffect(messages) {
        val msgs = messages
        if (!msgs.isNullOrEmpty()) {
            // With 5 messages this scrolls to index 4, the newest one at the bottom.
            listState.animateScrollToItem(msgs.size - 1)
        }
    }

    ScaffoldChat(
        title = "Чат по брони #$bookingId",
        onBack = { nav.popBackStack() },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            if (error.isNotEmpty()) {
                Text(
                    text = error,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            when {
                messages == null -> LoadingView()
                else -> {
                    // weight(1f) gives the list the height left over, which keeps the input row at
                    // the bottom of the screen.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // messages is non-null here because the earlier branch covers null.
                        items(messages!!) { msg -> ChatMessageItem(msg, user) }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Ваше сообщение...") },
                            maxLines = 3,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The draft is copied into body and the field is cleared before the
                        // request. A second tap during the send therefore finds blank text and
                        // returns at once.
                        Button(
                            onClick = {
                                if (text.isBlank()) return@Button
                                val body = text
                                text = ""
                                scope.launch {
                                    try {
                                        val msg = Repositories.sendChatMessage(bookingId, body)
                                        // Shows the server's returned message at once. The next
                                        // poll replaces the whole list with the fetched one.
                                        messages = messages?.plus(msg)
                                    } catch (e: Exception) {
                                        // The captured body goes back into the field, so it can be sent again.
                                        text = body
                                        // Stays visible until the next successful poll clears it.
                                        error = e.message ?: "Ошибка"
                                    }
                                }
                            },
                        ) {
                            Text("➤")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a header row, with a back button and a title weighted to fill the rest of the width,
 * above the given content in a full-size Column.
 */
@Composable
private fun ScaffoldChat(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text("←")
            }
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        content()
    }
}

/** One message: the user's own on the right, the other side's on the left in another colour. */
@Composable
private fun ChatMessageItem(message: ChatMessage, user: User?) {
    // Ownership needs a logged-in user whose id equals the message's sender.
    val mine = user != null && message.sender == user.id
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier
                .widthIn(max = 260.dp)
                .background(
                    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Text(message.text)
            // Shows the creation time in small text, aligned to the bubble's end edge.
            Text(
                formatTime(message.created_at),
                modifier = Modifier.align(Alignment.End),
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
