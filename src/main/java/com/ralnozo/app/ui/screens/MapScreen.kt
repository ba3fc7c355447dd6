/*
 * Loads the charger list once when the screen enters composition, tracking loading and error
 * state, then shows a spinner, an error message or the map. The map gets a tile URL built from the
 * stored API base address, and tapping a charger opens its detail route.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.LeafletMap
import com.ralnozo.app.ui.widgets.LoadingView

@Composable
fun MapScreen(nav: NavHostController) {
    var chargers by remember { mutableStateOf<List<Charger>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }

    // Прокси-URL фона карты с API-сервера. Базовый адрес берётся из
    // токен-сторейджа.
    val tileProxyUrl = remember {
        val base = ApiClient.tokenStorage?.apiBaseUrl?.trimEnd('/') ?: "https://ralnozo.example"
        "$base/api/v1/maps/tile/"
    }

    // The Unit key runs the load once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        loading = true
        error = ""
        try {
            chargers = Repositories.getChargers(emptyMap())
        } catch (e: Exception) {
            error = e.message ?: "Ошибка загрузки"
        } finally {
            loading = false
        }
    }

    when {
        // The spinner and the error text appear only while no chargers are held.
        loading && chargers.isEmpty() -> LoadingView(Modifier.fillMaxSize())
        error.isNotEmpty() && chargers.isEmpty() -> Text(error, Modifier.fillMaxSize().padding(16.dp), MaterialTheme.colorScheme.error)
        else -> LeafletMap(
            Modifier.fillMaxSize(),
            chargers,
            tileProxyUrl,
            { id -> nav.navigate(Screen.ChargerDetail.route(id)) },
        )
    }
}
