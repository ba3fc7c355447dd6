/*
 * Shows the user's favorite chargers as a list of cards and lets them open a charger's detail
 * screen or go back. On first composition a one-shot effect loads the favorites, then fetches each
 * charger separately and pairs it with its id. The resulting list drives three UI states: loading
 * while it is null, a message when it is empty, and otherwise a scrollable list of FavoriteCard
 * rows whose click navigates to the detail route for that id.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.Charger

import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.nav.Screen
import com.ralnozo.app.ui.widgets.LoadingView
import com.ralnozo.app.util.formatPrice

@Composable
fun FavoritesScreen(nav: NavHostController) {
    // Null means not loaded yet, which is kept apart from an empty list meaning nothing to show or
    // a failed load.
    var chargers by remember { mutableStateOf<List<Pair<Int, Charger>>?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition and recompositions do not
    // refetch.
    LaunchedEffect(Unit) {
        try {
            // Each charger fetch is caught on its own, and mapNotNull drops the nulls, so with
            // three favorites and one failed fetch two cards appear.
            val favs = Repositories.getFavorites()
            // Need charger titles; fetch each
            chargers = favs.mapNotNull { f ->
                try { f.charger to Repositories.getCharger(f.charger) } catch (_: Throwable) { null }
            }
        } catch (_: Exception) {
            // If the favorites request itself fails, the empty message is shown instead of leaving
            // the loader spinning.
            chargers = emptyList()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Избранное", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { nav.popBackStack() }) { Text("Назад") }
        }
        Spacer(Modifier.height(12.dp))
        // Copied into a local val so the null and empty checks smart-cast on a stable value rather
        // than the delegated state.
        val list = chargers
        if (list == null) {
            LoadingView()
        } else if (list.isEmpty()) {
            Text("Нет избранных точек", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The id in each pair comes from the favorite record and builds the detail route.
                items(list) { (id, charger) ->
                    FavoriteCard(charger = charger, onOpen = {
                        nav.navigate(Screen.ChargerDetail.route(id))
                    })
                }
            }
        }
    }
}

/**
 * Renders one clickable card with title, address and either the free label (when payment_model is
 * exactly "FREE") or the formatted price.
 */
@Composable
internal fun FavoriteCard(charger: Charger, onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(charger.title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(charger.address, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text(
                if (charger.payment_model == "FREE") "Бесплатно" else formatPrice(charger.price),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }
    }
}
