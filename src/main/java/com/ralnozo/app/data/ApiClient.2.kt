package com.ralnozo.app.data

// ─── Вспомогательные функции ─────────────────────────────────────────────────

/** Распарсить ошибку из тела ответа (detail или все поля). */
fun extractApiError(raw: String): String {
    val jsonParser = kotlinx.serialization.json.Json { ignoreUnknownKeys = true; isLenient = true }
    return try {
        val el = jsonParser.parseToJsonElement(raw)
        if (el is kotlinx.serialization.json.JsonObject) {
            el["detail"]?.let { d ->
                if (d is kotlinx.serialization.json.JsonPrimitive && d.isString) d.content
                else null
            } ?: el.entries.joinToString("; ") { (k, v) ->
                val s = when (v) {
                    is kotlinx.serialization.json.JsonArray ->
                        v.filterIsInstance<kotlinx.serialization.json.JsonPrimitive>()
                            .joinToString(", ") { it.content.trim() }
                    is kotlinx.serialization.json.JsonPrimitive -> v.content.trim()
                    else -> v.toString()
                }
                "$k: $s"
            }
        } else raw
    } catch (_: Exception) { raw }
}

/** Извлекает body из Retrofit Response или бросает [ApiException]. */
suspend fun <T> retrofit2.Response<T>.getOrThrow(): T {
    if (isSuccessful) {
        return body() ?: throw ApiException(code(), "Пустой ответ")
    }
    val errBody = try {
        val raw = errorBody()?.string() ?: ""
        extractApiError(raw)
    } catch (_: Exception) { "Ошибка ${code()}" }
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
    val page1 = body()
    val all   = (page1?.results ?: emptyList()).toMutableList()
    var next  = page1?.next
    var pageNum = 2
    while (next != null && all.size < 1000) {
        val params = baseParams + mapOf("page" to pageNum.toString(), "page_size" to "200")
        val resp   = fetchPage(params)
        if (!resp.isSuccessful) break
        val body   = resp.body() ?: break
        all.addAll(body.results)
        next    = body.next
        pageNum++
    }
    return all
}
