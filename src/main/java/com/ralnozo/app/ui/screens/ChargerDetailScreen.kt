package com.ralnozo.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralnozo.app.R
import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.ChargerAvailabilityResponse
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.ui.widgets.ErrorView
import com.ralnozo.app.ui.widgets.LoadingView
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChargerDetailScreen(nav: NavHostController, chargerId: Int) {
    // Collected as state so the content recomposes when the user logs in or out.
    val user by SessionHolder.user.collectAsState()
    // Falls back to the default server when no base URL is stored
    val apiBase = remember { ApiClient.tokenStorage?.getApiBaseUrl()?.trimEnd('/') ?: "https://api.charging.example" }
    // Plain holders rather than `by remember` delegates, because loadCharger needs the
    // MutableState objects themselves to write loading, error and results back.
    val chargerState = remember { mutableStateOf<Charger?>(null) }
    val availabilityState = remember { mutableStateOf<ChargerAvailabilityResponse?>(null) }
    // Starts true so the first frame shows LoadingView instead of the empty no-charger branch.
    val loadingState = remember { mutableStateOf(true) }
    // An empty message means no error; the error branch tests isNotEmpty.
    val errorState = remember { mutableStateOf("") }
    val charger by chargerState
    val availabilityResp by availabilityState
    val loading by loadingState
    val error by errorState
    val scope = rememberCoroutineScope()

    // Keyed on chargerId, so a new id restarts the load and leaving the screen cancels it.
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
            // Loading is checked first, so while it is true neither the error nor the charger is
            // shown.
            if (loading) {
                LoadingView()
            } else if (error.isNotEmpty()) {
                // onRetry is not a suspend lambda, so the reload runs in the screen's coroutine
                // scope, which is cancelled when the screen leaves composition.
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
