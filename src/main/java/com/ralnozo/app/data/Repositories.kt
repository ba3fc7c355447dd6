/*
 * Wraps the calls on ApiClient.service for bookings, chargers, reviews, favorites, notifications,
 * chat, OAuth and the profile, and returns each unwrapped payload from getOrThrow. Most calls
 * switch to Dispatchers.IO. Login-type calls write tokens into ApiClient.tokenStorage and publish
 * the user to SessionHolder, so storage and session stay in step. Calls that return lists send
 * page_size 200, and only getBookings and getChargers follow the next pages. Several calls catch
 * every exception and return a fallback value (false, 0, null or a default list) instead of
 * throwing.
 */
package com.ralnozo.app.data

import com.ralnozo.app.prefs.TokenStorage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Все сетевые вызовы.
 *
 * Соглашения:
 *  - Все suspend-fun выполняются на Dispatchers.IO (вызывающий код может быть на любом потоке).
 */
object Repositories {

    /**
     * The request body is a one-key JSON object of the form {"charger": id}, built by hand rather
     * than from a request class.
     */
    suspend fun addFavorite(chargerId: Int): Favorite = withContext(Dispatchers.IO) {
        ApiClient.service.addFavorite(JsonObject(mapOf("charger" to JsonPrimitive(chargerId)))).getOrThrow()
    }

    /** Asks the server to change the time window of a booking. */
    suspend fun adjustBooking(id: Int, startTime: String, endTime: String): Booking = withContext(Dispatchers.IO) {
        ApiClient.service.adjustBooking(id, BookingAdjustRequest(startTime, endTime)).getOrThrow()
    }

    /** Текущий base URL из tokenStorage (адрес по умолчанию как fallback). */
    fun apiBaseUrl(): String = ApiClient.tokenStorage?.apiBaseUrl ?: "https://charging-api.example"

    /** Marks arrival for a booking. */
    suspend fun arrive(id: Int): Booking = withContext(Dispatchers.IO) {
        ApiClient.service.arrive(id).getOrThrow()
    }

    /** Cancels the bookings on one charger for one day. */
    suspend fun bulkCancel(charger: Int, date: String): BulkResult = withContext(Dispatchers.IO) {
        ApiClient.service.bulkCancel(BookingDayAction(charger = charger, date = date)).getOrThrow()
    }

    /** Confirms the bookings on one charger for one day. */
    suspend fun bulkConfirm(charger: Int, date: String): BulkResult = withContext(Dispatchers.IO) {
        ApiClient.service.bulkConfirm(BookingDayAction(charger = charger, date = date)).getOrThrow()
    }

    /** Cancels a booking with the given reason. */
    suspend fun cancelBooking(id: Int, reason: String = ""): Booking = withContext(Dispatchers.IO) {
        // If the caller omits a reason, an empty string is passed into BookingCancelRequest.
        ApiClient.service.cancelBooking(id, BookingCancelRequest(reason = reason)).getOrThrow()
    }

    /** Confirms a booking with the granted time window. */
    suspend fun confirmBooking(id: Int, startTime: String? = null, endTime: String? = null): Booking = withContext(Dispatchers.IO) {
        // Both bounds default to null and go into BookingConfirmRequest unchanged; this method
        // gives null no meaning of its own.
        ApiClient.service.confirmBooking(id, BookingConfirmRequest(startTime, endTime)).getOrThrow()
    }

    /** Creates a booking request. */
    suspend fun createBooking(body: BookingCreate): Booking = withContext(Dispatchers.IO) {
        ApiClient.service.createBooking(body).getOrThrow()
    }

    /** Posts a charger listing; returns the created charger. */
    suspend fun createCharger(payload: JsonObject): Charger = withContext(Dispatchers.IO) {
        ApiClient.service.createCharger(payload).getOrThrow()
    }

    /** Leaves a review with a rating for a charger. */
    suspend fun createReview(charger: Int, rating: Int, text: String): Review = withContext(Dispatchers.IO) {
        ApiClient.service.createReview(ReviewCreate(charger = charger, rating = rating, text = text)).getOrThrow()
    }

    /**
     * Fallback list that getPublicPhotoCommentOptions returns when the public config request
     * fails.
     */
    val DEFAULT_PHOTO_COMMENTS = listOf("Парковочное место", "Розетки", "Место подключения", "Вход/въезд")

    suspend fun deleteCharger(id: Int) {
        withContext(Dispatchers.IO) {
            // Errors from getOrThrow propagate to the caller, unlike deleteChargerPhoto, which
            // reports only a Boolean.
            ApiClient.service.deleteCharger(id).getOrThrow()
        }
    }

    suspend fun deleteChargerPhoto(chargerId: Int, photoId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            // runCatching turns any exception into false, so callers learn only whether the delete
            // succeeded, not why it failed.
            runCatching { ApiClient.service.deleteChargerPhoto(chargerId, photoId).getOrThrow() }.isSuccess
        }
    }

    /**
     * Fetches page, page + 1 and so on by recursion until a page has no next link. Together with
     * the first page from getBookings, the cap allows at most 20 pages of 200, which is 4000
     * bookings. A failed status or a null body ends the chain without an error and keeps only the
     * pages gathered before it.
     */
    private suspend fun fetchMoreBookings(params: Map<String, String>, page: Int): List<Booking> {
        if (page > 20) return emptyList()
        // The original params are passed down on each recursion and page and page_size are added
        // again each time. The right-hand map wins, so these two keys override any the caller
        // supplied.
        val p = params + mapOf("page" to page.toString(), "page_size" to "200")
        val resp = ApiClient.service.getBookings(p)
        if (!resp.isSuccessful) return emptyList()
        val body = resp.body() ?: return emptyList()
        return if (body.next == null) body.results else body.results + fetchMoreBookings(params, page + 1)
    }

    /**
     * Works the same way as fetchMoreBookings. For example, 450 chargers arrive as page 1 (200
     * from getChargers), page 2 (200) and page 3 (50, next null), giving all 450 in server order.
     */
    private suspend fun fetchMoreChargers(params: Map<String, String>, page: Int): List<Charger> {
        if (page > 20) return emptyList() // защита от бесконечной пагинации
        val p = params + mapOf("page" to page.toString(), "page_size" to "200")
        val resp = ApiClient.service.getChargers(p)
        if (!resp.isSuccessful) return emptyList()
        val body = resp.body() ?: return emptyList()
        return if (body.next == null) body.results else body.results + fetchMoreChargers(params, page + 1)
    }

    suspend fun generateTelegramCode(): TelegramCodeResponse = withContext(Dispatchers.IO) {
        ApiClient.service.generateTelegramCode().getOrThrow()
    }

    suspend fun getAvailability(chargerId: Int): ChargerAvailabilityResponse = withContext(Dispatchers.IO) {
        ApiClient.service.getChargerAvailability(chargerId).getOrThrow()
    }

    suspend fun getBooking(id: Int): Booking = withContext(Dispatchers.IO) {
        ApiClient.service.getBooking(id).getOrThrow()
    }

    suspend fun getBookings(params: Map<String, String>): List<Booking> = withContext(Dispatchers.IO) {
        // The first request carries no page parameter. If it fails, the error propagates through
        // getOrThrow, while a failure on a later page only shortens the list.
        val resp = ApiClient.service.getBookings(params + ("page_size" to "200")).getOrThrow()
        if (resp.next == null) return@withContext resp.results
        // remaining pages are fetched starting from page 2
        resp.results + fetchMoreBookings(params, 2)
    }

    suspend fun getCharger(id: Int): Charger = withContext(Dispatchers.IO) {
        ApiClient.service.getCharger(id).getOrThrow()
    }

    suspend fun getChargers(params: Map<String, String>): List<Charger> = withContext(Dispatchers.IO) {
        // Uses the same two-stage pagination as getBookings.
        val resp = ApiClient.service.getChargers(params + ("page_size" to "200")).getOrThrow()
        if (resp.next == null) return@withContext resp.results
        // remaining pages are fetched starting from page 2
        resp.results + fetchMoreChargers(params, 2)
    }

    suspend fun getChatMessages(bookingId: Int): List<ChatMessage> = withContext(Dispatchers.IO) {
        // Only the first page, with up to 200 messages, is returned; its next link is not
        // followed.
        ApiClient.service.getChatMessages(bookingId, mapOf("page_size" to "200")).getOrThrow().results
    }

    suspend fun getFavorites(): List<Favorite> =
            ApiClient.service.getFavorites(mapOf("page_size" to "200")).getOrThrow().results

    suspend fun getNotifications(): List<AppNotification> =
            ApiClient.service.getNotifications(mapOf("page_size" to "200")).getOrThrow().results

    suspend fun getPublicConfig(): PublicConfig = ApiClient.service.publicConfig().getOrThrow()

    /**
     * Any exception from the request or from getOrThrow yields DEFAULT_PHOTO_COMMENTS instead of
     * propagating.
     */
    suspend fun getPublicPhotoCommentOptions(): List<String> = try {
        ApiClient.service.publicConfig().getOrThrow().photo_comment_options
    } catch (_: Exception) {
        DEFAULT_PHOTO_COMMENTS
    }

    /**
     * A null chargerId leaves out the charger filter. Only the first 200 results are returned.
     */
    suspend fun getReviews(chargerId: Int?): List<Review> {
        val params = mutableMapOf("page_size" to "200")
        if (chargerId != null) params["charger"] = chargerId.toString()
        return ApiClient.service.getReviews(params).getOrThrow().results
    }

    /**
     * Any failure is reported as 0, which callers cannot tell apart from having no unread
     * notifications.
     */
    suspend fun getUnreadCount(): Int = try {
        ApiClient.service.getUnreadCount().getOrThrow().count
    } catch (_: Exception) {
        0
    }

    /**
     * A null result means the request failed.
     */
    suspend fun getVersionInfo(): VersionInfo? = try {
        ApiClient.service.versionInfo().getOrThrow()
    } catch (_: Exception) {
        null
    }

    /**
     * Chooses the type from the lower-cased extension alone, without reading the file. "shot.PNG"
     * gives image/png, while "shot.heic" or a name with no extension falls through to image/jpeg.
     */
    private fun guessImageMime(file: File): String = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        else -> "image/jpeg"
    }

    suspend fun healthCheck(): Boolean = try {
        // Only the HTTP status is checked and the body is ignored. A thrown exception, for example
        // when the connection fails, reads as false.
        ApiClient.service.health().isSuccessful
    } catch (_: Exception) {
        false
    }

    suspend fun login(email: String, password: String): User = withContext(Dispatchers.IO) {
        // The !! requires ApiClient.tokenStorage to be set before login; if it is not, a
        // NullPointerException is thrown before any request is sent.
        val tokenStorage: TokenStorage = ApiClient.tokenStorage!!
        val response = ApiClient.service.login(TokenRequest(username = email, password = password)).getOrThrow()
        // Tokens are stored before the profile request. If getProfile then fails, the tokens stay
        // stored while SessionHolder keeps its previous user. A null refresh token leaves any
        // previously stored refresh token in place.
        tokenStorage.accessToken = response.access
        response.refresh?.let { tokenStorage.refreshToken = it }

        val profile = ApiClient.service.getProfile().getOrThrow()
        tokenStorage.saveUser(profile)
        SessionHolder.setUser(profile)
        profile
    }

    fun logout() {
        // When tokenStorage is unset, only the session user is cleared.
        ApiClient.tokenStorage?.clear()
        SessionHolder.setUser(null)
    }

    suspend fun markAllRead(): JsonObject = withContext(Dispatchers.IO) {
        ApiClient.service.markAllRead().getOrThrow()
    }

    suspend fun markRead(id: Int): AppNotification = withContext(Dispatchers.IO) {
        ApiClient.service.markRead(id).getOrThrow()
    }

    suspend fun oauthLogin(provider: String, token: String): User = withContext(Dispatchers.IO) {
        val tokenStorage: TokenStorage = ApiClient.tokenStorage!!
        // Provider names are matched case-sensitively, so "Google" reaches the else branch. That
        // branch throws ApiException(400) before any token is stored.
        val response = when (provider) {
            "google" -> ApiClient.service.googleOAuth(OAuthRequest(token = token)).getOrThrow()
            "yandex" -> ApiClient.service.yandexOAuth(OAuthRequest(token = token)).getOrThrow()
            else -> throw ApiException(400, "Неизвестный OAuth провайдер: $provider")
        }
        tokenStorage.accessToken = response.access
        response.refresh?.let { tokenStorage.refreshToken = it }
        val user = response.user
        tokenStorage.saveUser(user)
        SessionHolder.setUser(user)
        user
    }

    suspend fun quickReply(id: Int, action: String, message: String): JsonObject = withContext(Dispatchers.IO) {
        ApiClient.service.quickReply(id, BookingQuickReplyRequest(action = action, message = message)).getOrThrow()
    }

    /**
     * Possible results: with no access token, the session is cleared and null is returned. On
     * success, the profile is saved and published. On a 401, storage and session are cleared and
     * null is returned. On any other failure, the session user is returned, or the stored user if
     * there is none. When force is false, a failure first republishes the stored user to
     * SessionHolder; with force true, the session is left as it was.
     */
    suspend fun refreshProfile(force: Boolean = false): User? = withContext(Dispatchers.IO) {
        val tokenStorage: TokenStorage = ApiClient.tokenStorage!!
        if (tokenStorage.accessToken == null) {
            SessionHolder.setUser(null)
            return@withContext null
        }

        try {
            val profile = ApiClient.service.getProfile().getOrThrow()
            tokenStorage.saveUser(profile)
            SessionHolder.setUser(profile)
            profile
        } catch (e: Exception) {
            if (!force) {
                SessionHolder.setUser(tokenStorage.loadUser())
            }
            // An unauthorized response means the stored session is no longer valid
            if (e is ApiException && e.code == 401) {
                tokenStorage.clear()
                SessionHolder.setUser(null)
                null
            } else {
                // For example, offline with force false, the session is set from loadUser() and
                // that same user is returned here.
                SessionHolder.user.value ?: tokenStorage.loadUser()
            }
        }
    }

    suspend fun register(email: String, password: String, phone: String, username: String): JsonObject = withContext(Dispatchers.IO) {
        ApiClient.service.register(RegisterRequest(email, password, phone, username)).getOrThrow()
    }

    suspend fun removeFavorite(chargerId: Int) = withContext(Dispatchers.IO) {
        // The trailing Unit makes the block return Unit, whatever getOrThrow yields.
        ApiClient.service.removeFavorite(chargerId).getOrThrow()
        Unit
    }

    suspend fun replyToReview(id: Int, reply: String): Review = withContext(Dispatchers.IO) {
        ApiClient.service.replyToReview(id, ReviewReply(reply)).getOrThrow()
    }

    suspend fun sberOAuth(code: String): User = withContext(Dispatchers.IO) {
        val storage = ApiClient.tokenStorage!!
        // The body is {"code": code}. As in oauthLogin, the user comes from the auth response, and
        // getProfile is not called.
        val resp = ApiClient.service.sberOAuth(JsonObject(mapOf("code" to JsonPrimitive(code)))).getOrThrow()
        storage.accessToken = resp.access
        resp.refresh?.let { storage.refreshToken = it }
        storage.saveUser(resp.user)
        SessionHolder.setUser(resp.user)
        resp.user
    }

    suspend fun sendChatMessage(bookingId: Int, text: String): ChatMessage = withContext(Dispatchers.IO) {
        ApiClient.service.sendChatMessage(bookingId, ChatSendRequest(text)).getOrThrow()
    }

    suspend fun updateCharger(id: Int, payload: JsonObject): Charger = withContext(Dispatchers.IO) {
        ApiClient.service.updateCharger(id, payload).getOrThrow()
    }

    suspend fun updateChargerPhotoComment(chargerId: Int, photoId: Int, comment: String): ChargerPhoto? =
        withContext(Dispatchers.IO) {
            // Only the comment field is sent.
            val body = JsonObject(
                mapOf("comment" to JsonPrimitive(comment))
            )
            // Failures become null. An empty comment is still sent here, while uploadChargerPhoto
            // leaves out blank comments.
            runCatching { ApiClient.service.updateChargerPhoto(chargerId, photoId, body).getOrThrow() }.getOrNull()
        }

    suspend fun updateProfile(update: ProfileUpdate): User = withContext(Dispatchers.IO) {
        val storage = ApiClient.tokenStorage!!
        // The user that is stored and published is the server's response, not the ProfileUpdate
        // that was sent.
        val u = ApiClient.service.updateProfile(update).getOrThrow()
        storage.saveUser(u)
        SessionHolder.setUser(u)
        u
    }

    suspend fun uploadChargerPhoto(chargerId: Int, imageFile: File, comment: String): ChargerPhoto? =
        withContext(Dispatchers.IO) {
            val mime = guessImageMime(imageFile).toMediaTypeOrNull()
            // The part is named "image". asRequestBody reads the file when the request is written,
            // so the file must still exist until the upload finishes.
            val photoPart = MultipartBody.Part.createFormData(
                "image",
                imageFile.name,
                imageFile.asRequestBody(mime)
            )
            // A blank comment is not sent at all
            val commentBody = comment.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull())
            // Any failure yields null, so callers cannot tell a server rejection from a network
            // error.
            runCatching { ApiClient.service.uploadChargerPhoto(chargerId, photoPart, commentBody).getOrThrow() }.getOrNull()
        }
}
