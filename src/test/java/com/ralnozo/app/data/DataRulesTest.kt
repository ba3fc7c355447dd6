/*
 * Each test scripts the server's answers with a lambda: serve starts a JDK HttpServer on a free
 * port and points tokenStorage's base URL at it, so Repositories calls made in the test reach that
 * lambda. stop shuts the server down after every test. Paging is checked on the query strings the
 * client sends, and error text is checked on responses built directly.
 */
package com.ralnozo.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Paging, error messages and number parsing, against a local server that answers any shape. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    private var server: HttpServer? = null

    private fun serve(answer: (HttpExchange) -> Pair<Int, String>) {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val (code, body) = answer(ex)
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // HttpServer reads a length of -1 as "no body", which an empty string needs; 0 would
            // mean a chunked body of any length.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        ApiClient.tokenStorage!!.apiBaseUrl = "http://127.0.0.1:${s.address.port}"
    }

    @After fun stop() { server?.stop(0) }

    @Test fun pagingAsksPages2To20AndKeepsWhatCameWhenAPageFails() = runBlocking {
        val queries = mutableListOf<String>()
        var failing = 0
        serve { ex ->
            val q = ex.requestURI.query ?: ""
            queries += q
            // A query with no page parameter counts as page 1.
            val page = Regex("(^|&)page=(\\d+)").find(q)?.groupValues?.get(2)?.toInt() ?: 1
            // failing starts at 0, a page that is never requested, so nothing fails in the first
            // run.
            if (page == failing) 500 to "{}"
            else 200 to """{"count":99,"next":"more","results":[{"id":$page}]}"""
        }
        // Every page claims there is a next page, so the client stops at its own cap of 20 pages:
        // one id per page, ids 1 to 20.
        assertEquals((1..20).toList(), Repositories.getChargers(mapOf("city" to "X")).map { it.id })
        // The first request has no page parameter, and the later ones ask for pages 2 to 20, all
        // with page_size 200.
        assertEquals(listOf("city=X&page_size=200") + (2..20).map { "city=X&page=$it&page_size=200" }, queries)

        queries.clear()
        failing = 3
        // Page 3 fails, so the results of pages 1 and 2 are kept and nothing after page 3 is
        // requested: three queries in all.
        assertEquals(listOf(1, 2), Repositories.getBookings(emptyMap()).map { it.id })
        assertEquals(3, queries.size)

        failing = 1
        // When the first page fails there are no results to keep, so the error is thrown; its {}
        // body has no text, so the message is built from the code.
        val e = runCatching { Repositories.getChargers(emptyMap()) }.exceptionOrNull() as ApiException
        assertEquals(500 to "Ошибка 500", e.code to e.message)
    }

    @Test fun errorMessagesComeFromTheBody() = runBlocking {
        // Builds an error Response with this body, and getOrThrow turns it into the ApiException
        // that the cast expects.
        suspend fun err(code: Int, body: String) =
            runCatching { retrofit2.Response.error<Unit>(code, body.toResponseBody()).getOrThrow() }
                .exceptionOrNull() as ApiException
        assertEquals("Неверный пароль", err(401, """{"detail":"Неверный пароль"}""").message)
        // Messages in a list are trimmed and joined with commas, and fields are joined with
        // semicolons.
        assertEquals(
            "email: занято, неверно; phone: обязательно",
            err(400, """{"email":["занято"," неверно "],"phone":" обязательно"}""").message,
        )
        // An empty body falls back to a message built from the code.
        assertEquals("Ошибка 502", err(502, "").message)
        // A body that is not JSON is returned unchanged.
        assertEquals("<html>down</html>", extractApiError("<html>down</html>"))
    }

    @Test fun flexibleDoubleReadsNumbersAndNumericStrings() {
        val read = { s: String -> Json.decodeFromString(FlexibleDouble, s) }
        // A numeric string reads as its number, while a non-numeric string or an object reads as
        // 0.0.
        assertEquals(listOf(12.5, 12.5, 0.0, 0.0), listOf(read("12.5"), read("\"12.5\""), read("\"abc\""), read("{}")))
        assertEquals(4.5, Json.decodeFromString(User.serializer(), """{"id":1,"rating":"4.5"}""").rating, 0.0)
    }
}
