/*
 * Sends a review and writes the outcome into the caller's state holders: success clears the draft
 * and error and reloads the list, while a failed send keeps the draft for another try.
 */
package com.ralnozo.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.Review

internal suspend fun submitReview(
    chargerId: Int,
    rating: MutableState<Int>,
    text: MutableState<String>,
    reviews: MutableState<List<Review>>,
    error: MutableState<String>,
) {
    try {
        Repositories.createReview(chargerId, rating.value, text.value)
        text.value = ""
        // Keep the current list if reloading fails
        reviews.value = runCatching { Repositories.getReviews(chargerId) }.getOrNull() ?: reviews.value
        error.value = ""
    } catch (e: Exception) {
        // An exception without a message falls back to a fixed generic text.
        error.value = e.message ?: "Ошибка"
    }
}
