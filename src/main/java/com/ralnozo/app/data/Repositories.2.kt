package com.ralnozo.app.data

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Все сетевые вызовы.
 *
 * Соглашения:
 *  - Все suspend-fun выполняются на Dispatchers.IO (вызывающий код может быть на любом потоке).
 */
object Repositories {

    // ────────── Auth ──────────

    suspend fun login(email: String, password: String): User = withContext(Dispatchers.IO) {
        val body = mapOf("email" to email, "password" to password)
        val resp = ApiClient.service.login(body)
        // The session user is set only once data is present. A response without data throws with
        // its HTTP code instead.
        val data = resp.data ?: throw ApiException(resp.code(), resp.errorText())
        // refreshProfile() without force returns this cached user and makes no request.
        SessionHolder.user = data.user
        data.user
    }

    suspend fun register(email: String, password: String, phone: String, username: String): JsonObject =
        withContext(Dispatchers.IO) {
            // Blank phone or username is sent as null. Registration does not touch SessionHolder.
            ApiClient.service.register(RegisterRequest(email, password, phone.ifBlank { null }, username.ifBlank { null }))
        }

    suspend fun oauthLogin(provider: String, token: String): User = withContext(Dispatchers.IO) {
        val data = ApiClient.service.oauthLogin(OAuthRequest(provider, null, token)).data
            ?: throw ApiException(500, "Нет данных")
        SessionHolder.user = data.user
        data.user
    }

    suspend fun sberOAuth(code: String): User = withContext(Dispatchers.IO) {
        val data = ApiClient.service.sberOAuth(SberOAuthRequest(code)).data
            ?: throw ApiException(500, "Нет данных")
        SessionHolder.user = data.user
        data.user
    }

    suspend fun getPublicConfig(): PublicConfig = withContext(Dispatchers.IO) {
        ApiClient.service.publicConfig()
    }

    fun logout() {
        // Tokens are cleared before the user. If tokenStorage is null, only the user is reset. No
        // request is made to the server.
        ApiClient.tokenStorage?.clear()
        SessionHolder.user = null
    }

    // ────────── Profile ──────────

    suspend fun refreshProfile(force: Boolean = false): User = withContext(Dispatchers.IO) {
        // без force возвращаем уже загруженного пользователя
        if (!force) SessionHolder.user?.let { return@withContext it }
        // Reached only with force or when no user is cached. The cache is overwritten with the
        // fresh profile.
        val out = ApiClient.service.getProfile()
        SessionHolder.user = out
        out
    }

    suspend fun updateProfile(update: ProfileUpdate): User = withContext(Dispatchers.IO) {
        val out = ApiClient.service.updateProfile(update)
        SessionHolder.user = out
        out
    }

    suspend fun generateTelegramCode(): TelegramCodeResponse = withContext(Dispatchers.IO) {
        ApiClient.service.generateTelegramCode()
    }

    // ────────── Chargers ──────────

    suspend fun getChargers(params: Map<String, String>): List<Charger> = withContext(Dispatchers.IO) {
        val resp = ApiClient.service.getChargers(params)
        val body = resp.body() ?: return@withContext emptyList()
        if (body.next == null) return@withContext body.results
        // Only the first page is requested with the caller's params as given. Later pages start at
        // 2 and add page and page_size=200. If the first response is not successful, body() is
        // null and the result is an empty list rather than an exception.
        body.results + fetchMoreChargers(params, 2)
    }

    private suspend fun fetchMoreChargers(params: Map<String, String>, page: Int): List<Charger> {
        // Pages 2..20 are fetched at most, so there are up to 19 extra requests. At 200 per page
        // that is at most 3800 items beyond the first page.
        if (page > 20) return emptyList() // защита от бесконечной пагинации
        // Map "+" lets the right side win, so any caller-supplied page or page_size is replaced
        // here. The original params are passed down unchanged to the next page.
        val p = params + mapOf("page" to page.toString(), "page_size" to "200")
        val resp = ApiClient.service.getChargers(p)
        // A failed later page ends the chain quietly and keeps the pages already collected.
        if (!resp.isSuccessful) return emptyList()
        val body = resp.body() ?: return emptyList()
        return if (body.next == null) body.results else body.results + fetchMoreChargers(params, page + 1)
    }

    suspend fun getCharger(id: Int): Charger = withContext(Dispatchers.IO) {
        ApiClient.service.getCharger(id)
    }

    suspend fun createCharger(payload: JsonObject): Charger = withContext(Dispatchers.IO) {
        ApiClient.service.createCharger(payload)
    }

    suspend fun updateCharger(id: Int, payload: JsonObject): Charger = withContext(Dispatchers.IO) {
        ApiClient.service.updateCharger(id, payload)
    }

    suspend fun deleteCharger(id: Int) {
        withContext(Dispatchers.IO) {
            ApiClient.service.deleteCharger(id)
        }
    }

    suspend fun getPublicPhotoCommentOptions(): List<String> = withContext(Dispatchers.IO) {
        // Any failure falls back to the defaults. A successful but empty or all-blank list returns
        // an empty list, not the defaults.
        runCatching { ApiClient.service.photoCommentOptions() }
            .map { list -> list.map { it.comment }.filter { it.isNotBlank() } }
            .getOrElse { DEFAULT_PHOTO_COMMENTS }
    }

    /**
     * Fallback for getPublicPhotoCommentOptions when the options request fails.
     */
    val DEFAULT_PHOTO_COMMENTS = listOf("Парковочное место", "Розетки", "Место подключения", "Вход/въезд")

    suspend fun uploadChargerPhoto(chargerId: Int, imageFile: File, comment: String): ChargerPhoto =
        withContext(Dispatchers.IO) {
            // The type comes from the file extension only. For example, "photo.JPG" or a file with
            // no extension becomes image/jpeg.
            val ct = guessImageMime(imageFile).toMediaTypeOrNull()
            val part = MultipartBody.Part.createFormData(
                "image", imageFile.name, imageFile.asRequestBody(ct)
            )
            // A blank comment is sent as null.
            ApiClient.service.uploadChargerPhoto(chargerId, part, comment.takeIf { it.isNotBlank() })
        }

    suspend fun updateChargerPhotoComment(chargerId: Int, photoId: Int, comment: String): ChargerPhoto =
        withContext(Dispatchers.IO) {
            ApiClient.service.updatePhotoComment(chargerId, photoId, PhotoCommentUpdate(comment))
        }

    suspend fun deleteChargerPhoto(chargerId: Int, photoId: Int) {
        withContext(Dispatchers.IO) {
            ApiClient.service.deletePhoto(chargerId, photoId)
        }
    }

    suspend fun getAvailability(chargerId: Int): ChargerAvailabilityResponse = withContext(Dispatchers.IO) {
        ApiClient.service.getAvailability(chargerId)
    }

    // ────────── Favorites ──────────

    suspend fun getFavorites(): List<Favorite> = withContext(Dispatchers.IO) {
        ApiClient.service.getFavorites().results
    }

    suspend fun addFavorite(chargerId: Int): Favorite = withContext(Dispatchers.IO) {
        ApiClient.service.addFavorite(JsonObject(mapOf("charger" to JsonPrimitive(chargerId)))).getOrThrow()
    }

    suspend fun removeFavorite(chargerId: Int) {
        withContext(Dispatchers.IO) {
            // ищем id избранного по id зарядной станции
            val favId = ApiClient.service.getFavorites().results.firstOrNull { it.charger == chargerId }?.id
                ?: throw ApiException(404, "Не найдено")
            ApiClient.service.removeFavorite(favId)
        }
    }

    // ────────── Bookings ──────────

    suspend fun getBooking(id: Int): Booking = withContext(Dispatchers.IO) {
        ApiClient.service.getBooking(id)
    }

    suspend fun getBookings(params: Map<String, String>): List<Booking> = withContext(Dispatchers.IO) {
        val resp = ApiClient.service.getBookings(params)
        val body = resp.body() ?: return@withContext emptyList()
        if (body.next == null) return@withContext body.results
        // Same paging rules as getChargers: pages 2..20 at page_size 200, and a failure stops the
        // chain with a partial list.
        body.results + fetchMoreBookings(params, 2)
    }

    private suspend fun fetchMoreBookings(params: Map<String, String>, page: Int): List<Booking> {
        if (page > 20) return emptyList()
        val p = params + mapOf("page" to page.toString(), "page_size" to "200")
        val resp = ApiClient.service.getBookings(p)
        if (!resp.isSuccessful) return emptyList()
        val body = resp.body() ?: return emptyList()
        return if (body.next == null) body.results else body.results + fetchMoreBookings(params, page + 1)
    }

    suspend fun createBooking(body: BookingCreate): Booking = withContext(Dispatchers.IO) {
        ApiClient.service.createBooking(body)
    }

    suspend fun confirmBooking(id: Int, startTime: String? = null, endTime: String? = null): Booking =
        withContext(Dispatchers.IO) { ApiClient.service.confirmBooking(id, BookingActionRequest(startTime, endTime)) }

    suspend fun cancelBooking(id: Int, reason: String = ""): Booking = withContext(Dispatchers.IO) {
        // An empty reason is still sent as "reason": "", not omitted.
        val body = mapOf("reason" to reason)
        ApiClient.service.cancelBooking(id, body)
    }

    suspend fun adjustBooking(id: Int, startTime: String, endTime: String): Booking =
        withContext(Dispatchers.IO) {
            ApiClient.service.adjustBooking(id, BookingActionRequest(startTime, endTime))
        }

    suspend fun arrive(id: Int): Booking = withContext(Dispatchers.IO) {
        ApiClient.service.arrive(id)
    }

    suspend fun quickReply(id: Int, action: String, message: String? = null): JsonObject =
        withContext(Dispatchers.IO) {
            ApiClient.service.quickReply(id, QuickReplyRequest(action, message))
        }

    suspend fun bulkConfirm(charger: Int, date: String): BulkResult = withContext(Dispatchers.IO) {
        ApiClient.service.bulkConfirm(BulkConfirmRequest(charger, date))
    }

    suspend fun bulkCancel(charger: Int, date: String): BulkResult = withContext(Dispatchers.IO) {
        ApiClient.service.bulkCancel(BulkConfirmRequest(charger, date))
    }

    // ────────── Chat ──────────

    suspend fun getChatMessages(bookingId: Int): List<ChatMessage> = withContext(Dispatchers.IO) {
        ApiClient.service.getChatMessages(bookingId)
    }

    suspend fun sendChatMessage(bookingId: Int, text: String): ChatMessage =
        withContext(Dispatchers.IO) {
            ApiClient.service.sendChatMessage(bookingId, ChatMessageRequest(text))
        }

    // ────────── Reviews ──────────

    suspend fun getReviews(chargerId: Int? = null): List<Review> = withContext(Dispatchers.IO) {
        val resp = ApiClient.service.getReviews(chargerId)
        // A non-successful response gives an empty list, not an exception.
        resp.body()?.results ?: emptyList()
    }

    suspend fun createReview(charger: Int, rating: Int, text: String): Review =
        withContext(Dispatchers.IO) {
            ApiClient.service.createReview(ReviewRequest(charger, rating, text))
        }

    suspend fun replyToReview(id: Int, reply: String): Review = withContext(Dispatchers.IO) {
        ApiClient.service.replyReview(id, ReviewReplyRequest(reply))
    }

    // ────────── Notifications ──────────

    suspend fun getNotifications(): List<AppNotification> = withContext(Dispatchers.IO) {
        ApiClient.service.getNotifications()
    }

    suspend fun getUnreadCount(): Int = withContext(Dispatchers.IO) {
        ApiClient.service.getUnreadCount().count
    }

    suspend fun markRead(id: Int): AppNotification = withContext(Dispatchers.IO) {
        ApiClient.service.markNotificationRead(id)
    }

    suspend fun markAllRead(): JsonObject = withContext(Dispatchers.IO) {
        ApiClient.service.markAllRead()
    }

    // ────────── Health & version ──────────

    suspend fun healthCheck(): Boolean = withContext(Dispatchers.IO) {
        val s = ApiClient.service.health()
        // Any status other than "ok" (in any case) gives false. Request errors propagate rather
        // than returning false.
        s.status.equals("ok", ignoreCase = true)
    }

    suspend fun getVersionInfo(): VersionInfo = withContext(Dispatchers.IO) {
        ApiClient.service.getVersionInfo()
    }

    // ────────── Helpers ──────────

    /** Текущий base URL из tokenStorage (адрес по умолчанию как fallback). */
    fun apiBaseUrl(): String = ApiClient.tokenStorage?.apiBaseUrl ?: "https://charging-api.example"

    private fun guessImageMime(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        else -> "image/jpeg"
    }
}
