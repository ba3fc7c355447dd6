package com.ralnozo.app.data

suspend fun getReviews(chargerId: Int?): List<Review> {
    val params = mutableMapOf("page_size" to "200")
    // A null chargerId omits the filter, so reviews are not narrowed to one charger.
    if (chargerId != null) params["charger"] = chargerId.toString()
    return getOrThrow(ApiClient.service.getReviews(params)).results
}
