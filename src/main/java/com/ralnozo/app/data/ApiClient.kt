/*
 * Caches the Retrofit service for the REST API and rebuilds it whenever the base URL stored in
 * TokenStorage changes. tokenStorage must be assigned before service is read, or the getter
 * throws. Requests take their tokens from that storage, and a refresh that the server rejects
 * clears it, so later calls go out without a token. Helpers turn error bodies into readable
 * messages, unwrap bodies or throw ApiException, and collect paginated results.
 */
package com.ralnozo.app.data

import com.ralnozo.app.prefs.TokenStorage
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Retrofit client for the app API.
 * Adds the stored Bearer token; on 401 refreshes the token and retries once.
 */
object ApiClient {

    /**
     * Volatile so that the value assigned during Application.onCreate is visible to the threads
     * that read it.
     */
    @Volatile
    var tokenStorage: TokenStorage? = null

    private var retrofit: Retrofit? = null
    private var currentBaseUrl: String? = null

    /**
     * Skips unknown fields, leaves null properties out when encoding and treats absent nullable
     * fields as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        isLenient = true
    }

    val service: ApiService
        get() {
            // Locking makes the compare-and-rebuild a single step. A stored URL with or without a
            // trailing slash maps to the same base, so the cached Retrofit is reused, although
            // create is still called on every read.
            synchronized(this) {
                val storage = tokenStorage ?: error("ApiClient not initialized")
                val base = storage.apiBaseUrl.trimEnd('/') + "/api/v1/"
                if (retrofit == null || currentBaseUrl != base) {
                    retrofit = buildRetrofit(base, storage)
                    currentBaseUrl = base
                }
                return retrofit!!.create(ApiService::class.java)
            }
        }

    private fun buildRetrofit(baseUrl: String, storage: TokenStorage): Retrofit {
        // The one-slot holder lets the interceptor reach the client that contains it. That client
        // only exists after build(), and it is stored in the slot before any request can run.
        val clientHolder = arrayOfNulls<OkHttpClient>(1)
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val token = storage.accessToken
                    val original = chain.request()
                    val builder = original.newBuilder()
                    // An Authorization header that is already set is kept, which is how the
                    // retried request keeps its new token when it passes through this interceptor
                    // again.
                    if (token != null && original.header("Authorization") == null) {
                        builder.header("Authorization", "Bearer $token")
                    }
                    val response = chain.proceed(builder.build())

                    if (response.code == 401) {
                        val refresh = storage.refreshToken
                        // Requests to the refresh endpoint are excluded, so a 401 from the refresh
                        // call cannot start another refresh.
                        if (refresh != null && !original.url.encodedPath.contains("token/refresh")) {
                            val clientForRefresh = clientHolder[0]
                            if (clientForRefresh != null) {
                                // On success the first 401 response is closed and the retried
                                // response is returned; a null result falls through and returns
                                // the original 401.
                                tryRefreshAndRetry(clientForRefresh, original, storage, refresh, baseUrl)?.let { response.close(); return it }
                            }
                        }
                    }
                    return response
                }
            })
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
        clientHolder[0] = client
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    private fun tryRefreshAndRetry(
        client: OkHttpClient,
        originalRequest: Request,
        storage: TokenStorage,
        refreshToken: String,
        baseUrl: String
    ): Response? {
        return try {
            // The body is encoded with the default Json rather than the lenient instance above.
            val refreshBody = Json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
            val request = Request.Builder()
                .url(baseUrl + "auth/token/refresh/")
                .post(refreshBody.toRequestBody("application/json".toMediaType()))
                .build()
            val refreshResponse = client.newCall(request).execute()
            if (refreshResponse.isSuccessful) {
                // A missing body ends the attempt with null and leaves the stored tokens
                // unchanged.
                val newTokens = json.decodeFromString(TokenResponse.serializer(), refreshResponse.body?.string() ?: return null)
                storage.accessToken = newTokens.access
                // The refresh token is replaced only when the server sends a new one.
                newTokens.refresh?.let { storage.refreshToken = it }
                val newRequest = originalRequest.newBuilder()
                    .header("Authorization", "Bearer ${newTokens.access}")
                    .build()
                client.newCall(newRequest).execute()
            } else {
                refreshResponse.close()
                // Any unsuccessful refresh response, not only a 401, clears the stored tokens.
                storage.clear()
                null
            }
        } catch (_: Exception) {
            // Network or parsing failures return null and leave the stored tokens as they were.
            null
        }
    }
}

// ─── Вспомогательные функции ─────────────────────────────────────────────────

/** Распарсить ошибку из тела ответа (detail или все поля). */
fun extractApiError(raw: String): String {
    // A string detail field is returned on its own. Otherwise every field is joined as key: value,
    // e.g. {"email":["taken"],"code":5} gives "email: taken; code: 5", and a non-string detail
    // also takes this joined form. Non-object JSON or unparsable text returns raw unchanged.
    val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true }
    return try {
        val el = jsonParser.parseToJsonElement(raw)
        if (el is JsonObject) {
            el["detail"]?.let { d ->
                if (d is JsonPrimitive && d.isString) d.content
                else null
            } ?: el.entries.joinToString("; ") { (k, v) ->
                val s = when (v) {
                    is JsonArray ->
                        v.filterIsInstance<JsonPrimitive>()
                            .joinToString(", ") { it.content.trim() }
                    is JsonPrimitive -> v.content.trim()
                    else -> v.toString()
                }
                "$k: $s"
            }
        } else raw
    } catch (_: Exception) { raw }
}

/** Извлекает body из Retrofit Response или бросает [ApiException]. */
suspend fun <T> retrofit2.Response<T>.getOrThrow(): T {
    // A successful response with a null body, such as a 204, still throws, carrying the HTTP code.
    if (isSuccessful) {
        return body() ?: throw ApiException(code(), "Пустой ответ")
    }
    val errBody = try {
        val raw = errorBody()?.string() ?: ""
        extractApiError(raw)
    } catch (_: Exception) { "Ошибка ${code()}" }
    // A blank extracted message, such as from an empty error body, falls back to a message that
    // contains the HTTP code.
    throw ApiException(code(), errBody.ifBlank { "Ошибка ${code()}" })
}

/**
 * Загружает все страницы пагинированного ответа и объединяет результаты.
 *
 * @param fetchPage suspend-лямбда для получения конкретной страницы по URL-параметрам.
 * @param baseParams Базовые query-параметры (без `page`).
 * @return Список объектов из всех страниц (загрузка прекращается, когда набрано 1000 элементов).
 */
suspend fun <T> retrofit2.Response<Page<T>>.getAllPages(
    fetchPage: suspend (Map<String, String>) -> retrofit2.Response<Page<T>>,
    baseParams: Map<String, String>,
): List<T> {
    // The receiver is page 1, so fetched pages are numbered from 2; a null body there yields an
    // empty list with no further requests.
    val page1 = body()
    val all   = (page1?.results ?: emptyList()).toMutableList()
    var next  = page1?.next
    var pageNum = 2
    // The size check runs before each fetch, so the result can go past 1000 by up to one page,
    // e.g. 900 items plus a page of 200 gives 1100.
    while (next != null && all.size < 1000) {
        // The page map is on the right of the plus, so its page and page_size values override any
        // same-named keys in baseParams.
        val params = baseParams + mapOf("page" to pageNum.toString(), "page_size" to "200")
        val resp   = fetchPage(params)
        // A failed or empty page stops the loop and returns what has been gathered so far, without
        // throwing.
        if (!resp.isSuccessful) break
        val body   = resp.body() ?: break
        all.addAll(body.results)
        next    = body.next
        pageNum++
    }
    return all
}
