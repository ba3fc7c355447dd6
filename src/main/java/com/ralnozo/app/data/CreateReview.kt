package com.ralnozo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Leaves a review with a rating for a charger. */
suspend fun createReview(charger: Int, rating: Int, text: String): Review = withContext(Dispatchers.IO) {
    // Rating is not range-checked here; it reaches the server exactly as given.
    ApiClient.service.createReview(ReviewCreate(charger = charger, rating = rating, text = text)).getOrThrow()
}
