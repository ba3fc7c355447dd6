/*
 * Shows the reviews for one charger above a form for adding a new one. The list, rating, draft
 * text and error message are state keyed on chargerId, and a LaunchedEffect with the same key
 * loads the list. The send button launches submitReview in this screen's coroutine scope and hands
 * it these same holders, so its results show up here on recomposition.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.Review

import kotlinx.coroutines.launch

@Composable
fun ReviewsScreen(
    chargerId: Int,
) {
    // Keying remember on chargerId gives each charger fresh holders, so reviews and drafts from a
    // previous charger are dropped.
    val reviews = remember(chargerId) { mutableStateOf(emptyList<Review>()) }
    // The rating starts at 5; the buttons below keep it within 1..5.
    val ratingInput = remember(chargerId) { mutableStateOf(5) }
    val textInput = remember(chargerId) { mutableStateOf("") }
    val error = remember(chargerId) { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    LaunchedEffect(chargerId) {
        // If loading throws, runCatching keeps the current list, which is empty on first load,
        // instead of failing the effect.
        reviews.value = runCatching { Repositories.getReviews(chargerId) }.getOrDefault(reviews.value)
    }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("Отзывы", fontWeight = FontWeight.Bold, fontSize = 18.sp)

        // With heightIn the list grows with its content up to 240 dp and scrolls beyond that,
        // keeping the form below it on screen.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 240.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Rows are keyed by review id so they keep their identity when the list is replaced;
            // LazyColumn requires these keys to be unique.
            items(reviews.value, key = { it.id }) { review ->
                ReviewItem(review)
            }
        }

        Spacer(Modifier.height(8.dp))

        Text("Оставить отзыв", fontWeight = FontWeight.Medium, fontSize = 14.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each press moves the rating by one and stops at the bound, e.g. minus from 2 gives
            // 1, and pressing again leaves 1.
            IconButton(onClick = { if (ratingInput.value > 1) ratingInput.value -= 1 }) { Text("-") }
            Text("Рейтинг: ${ratingInput.value}/5")
            IconButton(onClick = { if (ratingInput.value < 5) ratingInput.value += 1 }) { Text("+") }
        }

        OutlinedTextField(
            value = textInput.value,
            onValueChange = { textInput.value = it },
            label = { Text("Текст отзыва") },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            minLines = 3,
        )

        // The error line appears only while the message has non-whitespace text.
        if (!error.value.isNullOrBlank()) {
            Text(
                error.value.orEmpty(),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        Button(
            modifier = Modifier.padding(top = 8.dp),
            onClick = {
                error.value = ""
                scope.launch {
                    submitReview(chargerId, ratingInput, textInput, reviews, error)
                }
            },
        ) {
            Text("Отправить отзыв")
        }
    }
}
