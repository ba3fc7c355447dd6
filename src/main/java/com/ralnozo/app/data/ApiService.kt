/*
 * Declares the backend's HTTP API as a Retrofit interface, where each suspend method sends one
 * request to a path relative to the client's base URL. Every method returns Response<T>, so a
 * non-2xx status arrives as a value rather than an exception, and the caller must check
 * isSuccessful and read errorBody itself. List endpoints return Page<T> and take their filters as
 * a string map. Actions on a charger, photo, booking or chat put the ids in the path. No method
 * takes a token or header, so any authorization must come from the client this interface is built
 * on.
 */
package com.ralnozo.app.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * Paths have no leading slash, so Retrofit appends them to the base URL's path instead of
 * replacing it. That base URL must itself end with a slash, and every path here ends with one too.
 */
interface ApiService {

    // ── Health ────────────────────────────────────────────────────────────────
    @GET("health/")
    suspend fun health(): Response<HealthResponse>

    @GET("health/config/")
    suspend fun publicConfig(): Response<PublicConfig>

    @GET("version/")
    suspend fun versionInfo(): Response<VersionInfo>

    // ── Auth ──────────────────────────────────────────────────────────────────
    @POST("auth/token/")
    suspend fun login(@Body body: TokenRequest): Response<TokenResponse>

    /**
     * Registration answers with an untyped JsonObject, so the caller picks out whatever fields it
     * needs.
     */
    @POST("auth/register/")
    suspend fun register(@Body body: RegisterRequest): Response<JsonObject>

    /**
     * Refresh returns the same TokenResponse type as login, so both results can be stored the same
     * way.
     */
    @POST("auth/token/refresh/")
    suspend fun refresh(@Body body: RefreshRequest): Response<TokenResponse>

    @POST("auth/oauth/google/")
    suspend fun googleOAuth(@Body body: OAuthRequest): Response<OAuthResponse>

    @POST("auth/oauth/yandex/")
    suspend fun yandexOAuth(@Body body: OAuthRequest): Response<OAuthResponse>

    /**
     * Unlike the Google and Yandex calls, this one takes a raw JsonObject, so the caller assembles
     * the request fields.
     */
    @POST("auth/oauth/sber/")
    suspend fun sberOAuth(@Body body: JsonObject): Response<OAuthResponse>

    // ── Профиль ───────────────────────────────────────────────────────────────
    @GET("auth/profile/")
    suspend fun getProfile(): Response<User>

    @PATCH("auth/profile/")
    suspend fun updateProfile(@Body body: ProfileUpdate): Response<User>

    @POST("auth/profile/generate-telegram-code/")
    suspend fun generateTelegramCode(): Response<TelegramCodeResponse>

    // ── Зарядные станции ──────────────────────────────────────────────────────
    @GET("chargers/")
    suspend fun getChargers(@QueryMap params: Map<String, String> = emptyMap()): Response<Page<Charger>>

    @GET("chargers/{id}/")
    suspend fun getCharger(@Path("id") id: Int): Response<Charger>

    @POST("chargers/")
    suspend fun createCharger(@Body body: JsonObject): Response<Charger>

    @PATCH("chargers/{id}/")
    suspend fun updateCharger(@Path("id") id: Int, @Body body: JsonObject): Response<Charger>

    /**
     * A Unit response drops the body, so success is judged from the status code alone.
     */
    @DELETE("chargers/{id}/")
    suspend fun deleteCharger(@Path("id") id: Int): Response<Unit>

    @GET("chargers/{id}/availability/")
    suspend fun getChargerAvailability(@Path("id") id: Int): Response<ChargerAvailabilityResponse>

    // ── Фото станций ──────────────────────────────────────────────────────────
    @Multipart
    @POST("chargers/{id}/photos/")
    suspend fun uploadChargerPhoto(
        @Path("id") id: Int,
        @Part image: MultipartBody.Part,
        @Part("comment") comment: RequestBody?,
    ): Response<ChargerPhoto>

    /**
     * The photo is addressed under its charger, so both ids are needed to delete it.
     */
    @DELETE("chargers/{id}/photos/{photoId}/")
    suspend fun deleteChargerPhoto(
        @Path("id") id: Int,
        @Path("photoId") photoId: Int,
    ): Response<Unit>

    /**
     * The body is a free-form JsonObject, so only the fields the caller puts in are sent.
     */
    @PATCH("chargers/{id}/photos/{photoId}/")
    suspend fun updateChargerPhoto(
        @Path("id") id: Int,
        @Path("photoId") photoId: Int,
        @Body body: JsonObject,
    ): Response<ChargerPhoto>

    // ── Избранное ─────────────────────────────────────────────────────────────
    @GET("chargers/favorites/")
    suspend fun getFavorites(@QueryMap params: Map<String, String> = emptyMap()): Response<Page<Favorite>>

    @POST("chargers/favorites/")
    suspend fun addFavorite(@Body body: JsonObject): Response<Favorite>

    /**
     * Adding goes through a body, but removal is keyed by the charger id in the path, so no
     * favorite id is needed.
     */
    @DELETE("chargers/{chargerId}/favorite/")
    suspend fun removeFavorite(@Path("chargerId") chargerId: Int): Response<Unit>

    // ── Бронирования ──────────────────────────────────────────────────────────
    @GET("bookings/")
    suspend fun getBookings(@QueryMap params: Map<String, String> = emptyMap()): Response<Page<Booking>>

    @GET("bookings/{id}/")
    suspend fun getBooking(@Path("id") id: Int): Response<Booking>

    @POST("bookings/")
    suspend fun createBooking(@Body body: BookingCreate): Response<Booking>

    /**
     * When the body is omitted, a default-constructed BookingConfirmRequest is sent. The cancel
     * call below works the same way.
     */
    @POST("bookings/{id}/confirm/")
    suspend fun confirmBooking(
        @Path("id") id: Int,
        @Body body: BookingConfirmRequest = BookingConfirmRequest(),
    ): Response<Booking>

    @POST("bookings/{id}/cancel/")
    suspend fun cancelBooking(
        @Path("id") id: Int,
        @Body body: BookingCancelRequest = BookingCancelRequest(),
    ): Response<Booking>

    /**
     * This call has no default body, so the caller must always supply the adjustment.
     */
    @POST("bookings/{id}/adjust/")
    suspend fun adjustBooking(
        @Path("id") id: Int,
        @Body body: BookingAdjustRequest,
    ): Response<Booking>

    /**
     * When the body is omitted, an empty JsonObject is sent as {}. Session start and end,
     * mark-all-read and mark-read do the same.
     */
    @POST("bookings/{id}/arrive/")
    suspend fun arrive(
        @Path("id") id: Int,
        @Body body: JsonObject = JsonObject(mapOf()),
    ): Response<Booking>

    @POST("bookings/{id}/quick-reply/")
    suspend fun quickReply(
        @Path("id") id: Int,
        @Body body: BookingQuickReplyRequest,
    ): Response<JsonObject>

    @POST("bookings/{id}/start-session/")
    suspend fun startSession(
        @Path("id") id: Int,
        @Body body: JsonObject = JsonObject(mapOf()),
    ): Response<SessionInfo>

    /**
     * Ending a session returns an untyped JsonObject, while starting one returns SessionInfo.
     */
    @POST("bookings/{id}/end-session/")
    suspend fun endSession(
        @Path("id") id: Int,
        @Body body: JsonObject = JsonObject(mapOf()),
    ): Response<JsonObject>

    // ── Бронирования: массовые действия ───────────────────────────────────────
    @POST("bookings/bulk-confirm/")
    suspend fun bulkConfirm(@Body body: BookingDayAction): Response<BulkResult>

    /**
     * Takes the same BookingDayAction payload as bulk confirm and reports the outcome as
     * BulkResult.
     */
    @POST("bookings/bulk-cancel/")
    suspend fun bulkCancel(@Body body: BookingDayAction): Response<BulkResult>

    // ── Чат ───────────────────────────────────────────────────────────────────
    @GET("chat/messages/{bookingId}/")
    suspend fun getChatMessages(
        @Path("bookingId") bookingId: Int,
        @QueryMap params: Map<String, String> = emptyMap(),
    ): Response<Page<ChatMessage>>

    @POST("chat/send/{bookingId}/")
    suspend fun sendChatMessage(
        @Path("bookingId") bookingId: Int,
        @Body body: ChatSendRequest,
    ): Response<ChatMessage>

    @POST("chat/action/{bookingId}/")
    suspend fun chatAction(
        @Path("bookingId") bookingId: Int,
        @Body body: ChatActionRequest,
    ): Response<JsonObject>

    // ── Уведомления ───────────────────────────────────────────────────────────
    @GET("notifications/")
    suspend fun getNotifications(@QueryMap params: Map<String, String> = emptyMap()): Response<Page<AppNotification>>

    @GET("notifications/unread/")
    suspend fun getUnreadCount(): Response<UnreadCount>

    @POST("notifications/mark-all-read/")
    suspend fun markAllRead(@Body body: JsonObject = JsonObject(mapOf())): Response<JsonObject>

    /**
     * This call uses PATCH, unlike mark-all-read, which uses POST. It returns the updated
     * notification.
     */
    @PATCH("notifications/mark-read/{id}/")
    suspend fun markRead(
        @Path("id") id: Int,
        @Body body: JsonObject = JsonObject(mapOf()),
    ): Response<AppNotification>

    // ── Отзывы ────────────────────────────────────────────────────────────────
    @GET("reviews/")
    suspend fun getReviews(@QueryMap params: Map<String, String> = emptyMap()): Response<Page<Review>>

    @POST("reviews/")
    suspend fun createReview(@Body body: ReviewCreate): Response<Review>

    /**
     * A reply is sent with PATCH to the review's reply path and returns the whole updated Review.
     */
    @PATCH("reviews/{id}/reply/")
    suspend fun replyToReview(@Path("id") id: Int, @Body body: ReviewReply): Response<Review>
}
