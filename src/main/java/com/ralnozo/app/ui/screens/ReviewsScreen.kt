/*
 * Shows the reviews for one charger and, for a signed-in user, a form to post a new one. Reviews
 * are fetched per chargerId into a nullable list: null means still loading and shows LoadingView,
 * and a failed fetch becomes an empty list. A submit calls Repositories.createReview and then
 * refetches the whole list so the new review appears. Any exception on that path is shown as text
 * under the form. The form is shown only while SessionHolder holds a user.
 */
package com.ralnozo.app.ui.screens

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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.Review
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.ui.widgets.LoadingView
import kotlinx.coroutines.launch

@Composable
fun ReviewsScreen(nav: NavHostController, chargerId: Int) {
    val user by SessionHolder.user.collectAsState()
    val scope = rememberCoroutineScope()
    var reviews by remember { mutableStateOf<List<Review>?>(null) }
    // Defaults to five stars and is not reset after a submit, so the next review starts from the
    // last chosen rating.
    var rating by remember { mutableStateOf(5) }
    var text by remember { mutableStateOf("") }
    // An empty string means no error, which is why the message below the form is drawn only when
    // this is non-empty.
    var error by remember { mutableStateOf("") }

    // Keyed on chargerId so the fetch reruns when the charger changes. reviews is not set back to
    // null first, so the previous list stays on screen until the new result arrives.
    LaunchedEffect(chargerId) {
        reviews = try { Repositories.getReviews(chargerId) } catch (_: Exception) { emptyList() }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text("Отзывы", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { nav.popBackStack() }) { Text("← Назад") }
        }
        Spacer(Modifier.height(12.dp))
        // A local val is needed so the null check can smart-cast; the delegated state property
        // cannot be smart-cast.
        val list = reviews
        if (list == null) LoadingView() else {
            // weight(1f) gives the list the leftover height, which keeps the form pinned below it.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list.size) { i -> ReviewItem(list[i]) }
            }
            if (user != null) {
                Column(Modifier.padding(top = 8.dp)) {
                    Text("Оставить отзыв", fontWeight = FontWeight.Medium, fontSize = 13.sp)
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Star i is filled when i is at most rating; with rating 3, stars 1 to 3
                        // are filled and stars 4 and 5 are outlined.
                        for (i in 1..5) {
                            TextButton(onClick = { rating = i }) {
                                Text(if (i <= rating) "★" else "☆", fontSize = 18.sp, color = if (i <= rating) Color(0xFFB45309) else MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                    OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Ваш отзыв") })
                    // The button is enabled only for non-blank text, so a whitespace-only review
                    // cannot be sent.
                    Button(onClick = {
                        scope.launch {
                            try {
                                Repositories.createReview(chargerId, rating, text)
                                // The draft is cleared only after createReview returns. A failed
                                // submit keeps the typed text.
                                text = ""
                                error = ""
                                // If createReview succeeds but this refetch throws, the draft is
                                // already cleared and the old list stays, with the error shown.
                                reviews = Repositories.getReviews(chargerId)
                            } catch (e: Exception) {
                                // An exception with a null message falls back to a fixed label.
                                error = e.message ?: "Ошибка"
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), enabled = text.isNotBlank()) { Text("Отправить") }
                    if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        }
    }
}
