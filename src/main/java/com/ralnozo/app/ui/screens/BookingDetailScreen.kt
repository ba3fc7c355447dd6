package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.widgets.ErrorView
import com.ralnozo.app.ui.widgets.LoadingView
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingDetailScreen(nav: NavHostController, bookingId: Int) {
    val scope = rememberCoroutineScope()
    var booking by remember { mutableStateOf<Booking?>(null) }
    // Empty means no error; this is what the when tests.
    var error by remember { mutableStateOf("") }

    // Loads the booking; on failure the message is shown instead of the card
    suspend fun load() {
        // Clearing the error first lets the when fall back to the previous card, or to LoadingView
        // while booking is still null.
        error = ""
        try { booking = Repositories.getBooking(bookingId) }
        catch (e: Exception) { error = e.message ?: "Ошибка загрузки" }
    }

    // Keyed on bookingId, so a new id triggers a fresh load and the running one is cancelled.
    LaunchedEffect(bookingId) { load() }

    Scaffold(topBar = {
        TopAppBar(title = { Text("📋 Детали бронирования") },
            navigationIcon = { TextButton(onClick = { nav.popBackStack() }) { Text("‹") } })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            when {
                // Error is checked before booking, so a failed reload replaces a card that was
                // already loaded. Retry reruns load in the screen's scope.
                error.isNotEmpty() -> ErrorView(error, { scope.launch { load() } }, Modifier.size(500.dp, 200.dp))
                booking == null -> LoadingView()
                else -> BookingCard(booking!!, nav, scope, { scope.launch { load() } })
            }
        }
    }
}
