/*
 * Loads the charger list when the screen opens and again on each retry, then shows it in one lazy
 * column under a banner and two navigation buttons. Three states drive it: chargers, error and an
 * attempt counter. Bumping attempt from the error view restarts the load effect. Only one of
 * error, loading, empty or the charger cards is shown, and they are checked in that order.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.ErrorView
import com.ralnozo.app.ui.widgets.LoadingView
import com.ralnozo.app.ui.widgets.SectionTitle

@Composable
fun HomeScreen(nav: NavHostController) {
    // Null while loading or after a failure; error holds the failure's message.
    var chargers by remember { mutableStateOf<List<Charger>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }

    // Keyed on attempt, so it runs on first composition and again on each retry. Clearing error
    // first makes the when below fall through to LoadingView, because chargers is still null after
    // a failure.
    LaunchedEffect(attempt) {
        error = null
        try {
            chargers = Repositories.getChargers(emptyMap())
        } catch (e: Exception) {
            error = e.message ?: "Ошибка загрузки"
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            AppBanner()
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { nav.navigate(Screen.Instructions.route) }) { Text("Инструкция") }
                OutlinedButton(onClick = { nav.navigate(Screen.About.route) }) { Text("О сервисе") }
            }
        }
        item { SectionTitle("Точки зарядки", Modifier.padding(top = 8.dp)) }
        // Copied into locals because delegated state properties cannot be smart cast, and the when
        // needs a non-null list after its null check.
        val list = chargers
        val message = error
        // Error wins over loading. With error set and chargers null, the retry view is shown, not
        // the spinner.
        when {
            message != null -> item { ErrorView(message, onRetry = { attempt++ }) }
            list == null -> item { LoadingView() }
            list.isEmpty() -> item { Text("Точек пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else -> items(list, key = { it.id }) { charger ->
                FavoriteCard(charger = charger, onOpen = { nav.navigate(Screen.ChargerDetail.route(charger.id)) })
            }
        }
    }
}
