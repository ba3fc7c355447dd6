package com.ralnozo.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun uploadChargerPhoto(imageFile: File, comment: String, chargerId: Int): ChargerPhoto =
    withContext(Dispatchers.IO) {
        // If the guessed string doesn't parse, mime is null and the file uploads without a content
        // type.
        val mime = Repositories.guessImageMime(imageFile).toMediaTypeOrNull()
        // The form field is named "image" and keeps the file's own name as the filename.
        val photoPart = MultipartBody.Part.createFormData(
            "image",
            imageFile.name,
            imageFile.asRequestBody(mime)
        )
        // A blank comment is not sent at all
        val commentBody = comment.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull())
        getOrThrow(ApiClient.service.uploadChargerPhoto(chargerId, photoPart, commentBody))
    }
