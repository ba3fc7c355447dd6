package com.ralnozo.app.data

/**
 * Any failure, network or parsing, falls back to the built-in default comment options.
 */
suspend fun getPublicPhotoCommentOptions(): List<String> = try {
    getOrThrow(ApiClient.service.publicConfig()).photo_comment_options
} catch (_: Exception) {
    Repositories.DEFAULT_PHOTO_COMMENTS
}
