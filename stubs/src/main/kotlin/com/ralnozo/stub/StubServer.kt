// A STAND-IN for the app's backend server, which can't be had here: the REST API under <address>/api/v1/ that
// ApiService.kt and ApiClient.kt call, and the map page's tile proxy. Written from the app's callers, in memory, for the
// start command and the tests. Sign-in providers, the Telegram bot and the tile server are not rebuilt (see oauth/tile).
package com.ralnozo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

// Every record is a JSON row; keys starting with "_" are kept back from answers.
private typealias Row = MutableMap<String, JsonElement>
private class HttpError(val code: Int, val body: JsonElement) : Exception()
private class Reply(val code: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")
private class Photo(val id: Int, val charger: Int, var comment: String, val bytes: ByteArray, val type: String)

private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}
private fun row(vararg p: Pair<String, Any?>): Row = p.associateTo(linkedMapOf()) { it.first to j(it.second) }
private fun obj(vararg p: Pair<String, Any?>) = JsonObject(row(*p))
private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun Row.s(k: String) = str(this[k])
private fun Row.i(k: String) = s(k)?.toDoubleOrNull()?.toInt()
private val Row.id get() = i("id")!!
private val Row.owner get() = i("_owner")
private val Row.guest get() = i("guest")
private operator fun Row.set(k: String, v: Any?) { put(k, j(v)) }
private fun Row.pub(vararg extra: Pair<String, Any?>) = JsonObject(filterKeys { !it.startsWith("_") } + row(*extra))
private fun List<Row>.byId(id: Int?) = firstOrNull { it.i("id") == id }
private fun fail(code: Int, detail: String): Nothing = throw HttpError(code, obj("detail" to detail))
private fun nf(): Nothing = fail(404, "Не найдено.")
private fun fieldFail(field: String, msg: String): Nothing = throw HttpError(400, obj(field to listOf(msg)))
private fun ok(v: Any?, code: Int = 200) = Reply(code, j(v).toString().toByteArray())
private fun now() = LocalDateTime.now().withNano(0).toString()
// Times stay as the app sends them ("2026-12-18T10:00:00.000+03:00") and compare as local wall time, like parseIso.
private fun lt(s: String?): LocalDateTime? = runCatching { LocalDateTime.parse(s!!.take(19)) }.getOrNull()
private val ACTIVE = listOf("PENDING", "CONFIRMED", "IN_PROGRESS")
private const val REQUIRED = "Обязательное поле."
private const val OWNER_ONLY = "Только для владельца точки."
private val PROFILE_FIELDS = setOf("first_name", "last_name", "nickname", "phone", "whatsapp", "telegram_username",
    "contact_visibility", "contact_visibility_options", "contact_min_rating")

private class Req(val method: String, val path: String, val query: Map<String, String>, val contentType: String?, val raw: ByteArray, val token: String?) {
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(raw.decodeToString()) }.getOrNull() as? JsonObject ?: fail(400, "Неверный JSON.")
    }
    fun str(k: String): String? = com.ralnozo.stub.str(body[k])
    fun need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: fieldFail(k, REQUIRED)
    fun needInt(k: String): Int = need(k).toIntOrNull() ?: fieldFail(k, "Нужно целое число.")
    fun needTime(k: String): String = need(k).also { if (lt(it) == null) fieldFail(k, "Неверный формат даты и времени.") }
}

/** The stand-in server on 127.0.0.1:[port] (0 = a free port); version/ answers [minAndroidVersionCode]. */
class StubServer(port: Int = 0, private val minAndroidVersionCode: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val seqs = mutableMapOf<String, Int>()
    private val users = mutableListOf<Row>()
    private val chargers = mutableListOf<Row>()
    private val bookings = mutableListOf<Row>()
    private val messages = mutableListOf<Row>()
    private val notes = mutableListOf<Row>()
    private val reviews = mutableListOf<Row>()
    private val favs = mutableListOf<Row>()
    private val photos = mutableListOf<Photo>()
    private val access = mutableMapOf<String, Int>()
    private val refresh = mutableMapOf<String, Int>()
    private val tgCodes = mutableMapOf<String, Int>()

    init {
        System.setProperty("java.awt.headless", "true")
        server.executor = executor
        server.createContext("/") { handle(it) }
        seed()
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The Telegram bot's part: binds Telegram to the user who generated [code]. False for an unknown code. */
    @Synchronized
    fun markTelegramCodeUsed(code: String): Boolean {
        val u = users.byId(tgCodes.remove(code)) ?: return false
        u["telegram_verified"] = true
        if (u.s("telegram_username").isNullOrBlank()) u["telegram_username"] = "@" + u.s("username")
        return true
    }

    /** Test hook: every access token issued so far answers 401 (refresh tokens keep working). */
    @Synchronized
    fun expireAccessTokens() = access.clear()

    private fun nextId(kind: String) = seqs.merge(kind, 1, Int::plus)!!
    private fun add(list: MutableList<Row>, kind: String, vararg p: Pair<String, Any?>) = row("id" to nextId(kind), *p).also { list += it }

    private fun seed() {
        newUser("owner@example.com", "owner", "owner123", "+79990000001", "Иван", "Петров")["telegram_username"] = "@owner_tg"
        newUser("guest@example.com", "guest", "guest123", "+79990000002", "Анна", "Смирнова")
        // day_of_week 0 = Monday (CalendarUtil mondayIndex); stay rows 8–22 and plug rows 8–20 every day.
        val week = (0..6).flatMap { d -> listOf(22 to "stay", 20 to "plug").map { (e, k) -> obj("day_of_week" to d, "start_hour" to 8, "end_hour" to e, "kind" to k) } }
        newCharger(1, obj("title" to "Зарядка на Лесной", "description" to "Wallbox под навесом.",
            "address" to "Москва, ул. Лесная, 12", "latitude" to 55.7812, "longitude" to 37.5921, "power_type" to "UP_TO_7",
            "connector_types" to listOf("TYPE2", "HOME_OUTLET"), "power_kw" to 7.0, "payment_model" to "HOURLY",
            "price" to 150.0, "parking_type" to "PRIVATE", "booking_phone" to "+79990000001", "booking_telegram" to "@owner_tg",
            "booking_options" to listOf("BOOKING_SITE", "PHONE", "TG_WHATSAPP"), "availability" to week))
        newCharger(1, obj("title" to "Розетка у дома", "description" to "Розетка у гаража.",
            "address" to "Москва, ул. Садовая, 5", "latitude" to 55.7402, "longitude" to 37.6105, "power_kw" to 3.5,
            "payment_model" to "FIXED", "price" to 300.0, "parking_type" to "PUBLIC",
            "booking_phone" to "+79990000001", "booking_options" to listOf("BOOKING_SITE", "PHONE"), "availability" to week))
    }

    private fun newUser(email: String, username: String, password: String, phone: String = "", first: String = "", last: String = "") =
        add(users, "user", "username" to username, "email" to email, "first_name" to first, "last_name" to last, "phone" to phone,
            "is_verified" to true, "email_verified" to true, "contact_visibility" to "ALL", "_password" to password)

    private fun newCharger(owner: Int, body: JsonObject): Row {
        val c = row("id" to 0, "title" to "", "payment_model" to "FIXED", "price" to 0.0, "status" to "ACTIVE",
            "availability" to emptyList<String>(), "_blocks" to emptyList<String>(), "_owner" to owner)
        applyCharger(c, body)
        c["id"] = nextId("charger")
        return c.also { chargers += it }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
            val path = ex.requestURI.path
            synchronized(this) {
                when {
                    path.startsWith("/media/photos/") -> photos.firstOrNull { "${it.id}" == path.substringAfterLast('/').substringBefore('.') }
                        ?.let { Reply(200, it.bytes, it.type) } ?: nf()
                    path.startsWith("/api/v1/") -> route(Req(ex.requestMethod, path.removePrefix("/api/v1/").trim('/').removeSuffix(".png"),
                        q, ex.requestHeaders.getFirst("Content-Type"), raw, token))
                    else -> nf()
                }
            }
        } catch (e: HttpError) {
            ok(e.body, e.code)
        } catch (e: Exception) {
            ok(obj("detail" to "Ошибка сервера: $e"), 500)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.bytes.size.toLong())
        ex.responseBody.write(reply.bytes)
        ex.close()
    }

    // Endpoints that need no user read an absent or stale token as anonymous.
    private fun userOf(r: Req) = r.token?.let { access[it] }?.let { users.byId(it) }
    private fun auth(r: Req): Row = userOf(r) ?: if (r.token == null) fail(401, "Нужна авторизация.")
        else throw HttpError(401, obj("detail" to "Токен недействителен", "code" to "token_not_valid"))

    // A DRF page: page (from 1) and page_size (default 20); next/previous are absolute links or null.
    private fun page(r: Req, items: List<Any?>): Reply {
        // This stub always reads page_size from the query, clamped to 1..1000. Django REST
        // framework's own PageNumberPagination ignores a page_size query parameter unless
        // page_size_query_param is set, and that setting is off by default.
        val size = (r.query["page_size"]?.toIntOrNull() ?: 20).coerceIn(1, 1000)
        val pages = maxOf(1, (items.size + size - 1) / size)
        // A page value that is not an integer becomes 0 here and so answers 404. Django REST
        // framework's PageNumberPagination accepts the word "last" by default and serves the final
        // page for it.
        val n = r.query["page"]?.let { it.toIntOrNull() ?: 0 } ?: 1
        if (n < 1 || n > pages) fail(404, "Неправильная страница.")
        // The links are built from the request's query with page and page_size always written in,
        // so the previous link to page 1 carries page=1. Django REST framework drops the page
        // parameter from its link to the first page and adds no page_size of its own.
        fun link(k: Int) = "$baseUrl/api/v1/${r.path}/?" + (r.query + mapOf("page" to "$k", "page_size" to "$size")).entries
            .joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        return ok(obj("count" to items.size, "next" to (if (n < pages) link(n + 1) else null),
            "previous" to (if (n > 1) link(n - 1) else null), "results" to items.drop((n - 1) * size).take(size)))
    }

    private fun route(r: Req): Reply {
        val s = r.path.split('/')
        val ids = s.mapNotNull { it.toIntOrNull() }
        val id = ids.firstOrNull() ?: 0
        val me by lazy { auth(r) }
        val bk by lazy { bookings.byId(id)?.takeIf { it.guest == me.id || it.owner == me.id } ?: nf() }
        fun mine(list: List<Row>) = me.id.let { u -> list.filter { it.i("_user") == u } }
        fun photo() = charger(id).ownedBy(me).let { c -> photos.firstOrNull { it.id == ids[1] && it.charger == c.id } } ?: nf()
        return when (r.method + " " + s.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }) {
            "GET health" -> ok(obj("status" to "ok"))
            "GET health/config" -> ok(obj("photo_comment_options" to listOf("Общий вид", "Парковочное место", "Розетка", "Вход/въезд")))
            "GET version" -> ok(obj("min_android_version_code" to minAndroidVersionCode, "apk_url" to "/downloads/ralnozo.apk"))
            "POST auth/register" -> register(r)
            "POST auth/token" -> ok(issue(findUser(r.need("username"))?.takeIf { it.s("_password") == r.need("password") }
                ?: fail(401, "Неверный email или пароль.")))
            "POST auth/token/refresh" -> {
                val uid = refresh[r.need("refresh")] ?: throw HttpError(401, obj("detail" to "Токен недействителен", "code" to "token_not_valid"))
                ok(obj("access" to "a-${UUID.randomUUID()}".also { access[it] = uid }, "refresh" to r.str("refresh")))
            }
            "POST auth/oauth/google", "POST auth/oauth/yandex" -> oauth(r.need("token").trim(), s[2])
            "POST auth/oauth/sber" -> oauth(r.need("code").trim(), "sber")
            "GET auth/profile" -> ok(userJson(me))
            "PATCH auth/profile" -> ok(userJson(me.apply { this += r.body.filterKeys { it in PROFILE_FIELDS }.filterValues { it !is JsonNull } }))
            "POST auth/profile/generate-telegram-code" -> {
                tgCodes.values.removeAll { it == me.id }
                val code = generateSequence { (100000..999999).random().toString() }.first { it !in tgCodes }
                tgCodes[code] = me.id
                ok(obj("verification_code" to code, "bot_username" to "ralnozo_stub_bot", "expires_in" to 600))
            }
            "GET chargers" -> page(r, chargers.map { chargerJson(it, userOf(r)?.id) })
            "POST chargers" -> ok(chargerJson(newCharger(me.id, r.body), me.id), 201)
            "GET chargers/#" -> ok(chargerJson(charger(id), userOf(r)?.id))
            "PATCH chargers/#" -> charger(id).ownedBy(me).let { applyCharger(it, r.body); ok(chargerJson(it, me.id)) }
            "DELETE chargers/#" -> {
                chargers -= charger(id).ownedBy(me)
                favs.removeAll { it.i("charger") == id }
                bookings.filter { it.i("charger") == id && it.s("status") in ACTIVE }.forEach { it["status"] = "CANCELLED" }
                ok(obj("detail" to "Точка удалена."))
            }
            "GET chargers/#/availability" -> ok(obj("availability" to charger(id)["availability"], "blocked_slots" to charger(id)["_blocks"],
                "confirmed_bookings" to bookings.filter { it.i("charger") == id && it.s("status") in ACTIVE }
                    .map { b -> obj("id" to b.id, "start_time" to b["start_time"], "end_time" to b["end_time"]) }))
            "POST chargers/#/photos" -> uploadPhoto(r, charger(id).ownedBy(me).id)
            "PATCH chargers/#/photos/#" -> photo().let { it.comment = r.str("comment") ?: it.comment; ok(photoJson(it)) }
            "DELETE chargers/#/photos/#" -> { photos -= photo(); ok(obj("detail" to "Фото удалено.")) }
            "GET chargers/favorites" -> page(r, mine(favs).reversed().map { favJson(it) })
            "POST chargers/favorites" -> {
                val cid = charger(r.needInt("charger")).id
                ok(favJson(mine(favs).firstOrNull { it.i("charger") == cid } ?: add(favs, "fav", "charger" to cid, "created_at" to now(), "_user" to me.id)), 201)
            }
            "DELETE chargers/#/favorite" -> {
                if (!favs.removeAll { it.i("_user") == me.id && it.i("charger") == id }) fail(404, "Точки нет в избранном.")
                ok(obj("detail" to "Удалено из избранного."))
            }
            "GET bookings" -> page(r, me.id.let { u -> bookings.filter { it.guest == u || it.owner == u } }.reversed().map { bookingJson(it, me.id) })
            "POST bookings" -> {
                val c = chargers.byId(r.needInt("charger")) ?: fieldFail("charger", "Такой точки нет.")
                val (start, end) = r.needTime("start_time") to r.needTime("end_time")
                checkFree(c.id, start, end, null)
                val b = add(bookings, "booking", "charger" to c.id, "guest" to me.id, "status" to "PENDING", "start_time" to start,
                    "end_time" to end, "requested_start_time" to start, "requested_end_time" to end, "guest_notes" to r.str("guest_notes").orEmpty(),
                    "created_at" to now(), "_owner" to c.owner)
                notify(b.owner, "BOOKING_NEW", "Новая бронь", "${displayName(me)}: ${label(b)}", b)
                ok(bookingJson(b, me.id), 201)
            }
            "GET bookings/#" -> ok(bookingJson(bk, me.id))
            "POST bookings/#/confirm", "POST bookings/#/adjust" -> {
                val confirm = s[2] == "confirm"
                if (confirm && bk.owner != me.id) fail(403, OWNER_ONLY)
                if (bk.s("status") != "PENDING" && (confirm || bk.s("status") != "CONFIRMED")) fail(400, "Бронь в статусе ${bk.s("status")} изменить нельзя.")
                // confirm may grant another window (start_time/end_time optional); adjust requires both.
                val start = if (confirm && r.str("start_time") == null) bk.s("start_time")!! else r.needTime("start_time")
                val end = if (confirm && r.str("end_time") == null) bk.s("end_time")!! else r.needTime("end_time")
                checkFree(bk.i("charger")!!, start, end, bk.id)
                bk += row("start_time" to start, "end_time" to end)
                if (confirm) bk["status"] = "CONFIRMED"
                if (confirm) notify(bk.guest, "BOOKING_CONFIRMED", "Бронь подтверждена", label(bk), bk)
                else notify(otherSide(me, bk), "BOOKING_ADJUSTED", "Время брони изменено", label(bk), bk)
                ok(bookingJson(bk, me.id))
            }
            "POST bookings/#/cancel" -> {
                if (bk.s("status") !in ACTIVE) fail(400, "Эту бронь уже нельзя отменить.")
                cancel(me, bk, r.str("reason").orEmpty())
                ok(bookingJson(bk, me.id))
            }
            "POST bookings/#/arrive" -> {
                if (bk.guest != me.id) fail(403, "Только для гостя.")
                if (bk.s("status") !in ACTIVE.drop(1)) fail(400, "Бронь ещё не подтверждена.")
                bk["guest_arrived_at"] = now()
                notify(bk.owner, "BOOKING_ARRIVED", "Гость подъехал", "${displayName(me)}: ${label(bk)}", bk)
                ok(bookingJson(bk, me.id))
            }
            "POST bookings/#/quick-reply" -> {
                if (bk.owner != me.id) fail(403, OWNER_ONLY)
                val a = r.need("action")
                val text = if (a == "GOING") "Я иду" else a.removePrefix("IN_").takeIf { it in listOf("5", "10", "20", "30", "60") }
                    ?.let { "Буду через $it мин" } ?: fieldFail("action", "Неизвестное действие.")
                val m = message(bk, me, r.str("message")?.takeIf { it.isNotBlank() } ?: text, r.str("action"))
                notify(bk.guest, "HOST_REPLY", "Ответ владельца", m.s("text")!!, bk, chat = true)
                ok(obj("detail" to "Ответ отправлен.", "message" to m))
            }
            "POST bookings/bulk-confirm", "POST bookings/bulk-cancel" -> bulk(r, me, s[1] == "bulk-confirm")
            "GET chat/messages/#" -> chatBooking(me, id).let { b -> page(r, messages.filter { it.i("booking") == b.id }.map { JsonObject(it) }) }
            "POST chat/send/#" -> {
                val b = chatBooking(me, id)
                val m = message(b, me, r.need("text").trim(), null)
                notify(otherSide(me, b), "CHAT_MESSAGE", "Новое сообщение", "${displayName(me)}: ${m.s("text")}", b, chat = true)
                ok(m, 201)
            }
            "GET notifications" -> page(r, mine(notes).reversed().map { it.pub() })
            "GET notifications/unread" -> ok(obj("count" to mine(notes).count { it.s("is_read") == "false" }))
            "POST notifications/mark-all-read" -> ok(obj("updated" to mine(notes).filter { it.s("is_read") == "false" }.onEach { it["is_read"] = true }.size))
            "PATCH notifications/mark-read/#" -> ok((mine(notes).byId(id) ?: nf()).apply { this["is_read"] = true }.pub())
            "GET reviews" -> page(r, reviews.filter { r.query["charger"]?.toIntOrNull() in listOf(null, it.i("charger")) }.reversed().map { reviewJson(it) })
            "POST reviews" -> {
                val c = chargers.byId(r.needInt("charger")) ?: fieldFail("charger", "Такой точки нет.")
                val rating = r.needInt("rating").also { if (it !in 1..5) fieldFail("rating", "Оценка должна быть от 1 до 5.") }
                ok(reviewJson(add(reviews, "review", "charger" to c.id, "author" to me.id, "rating" to rating, "text" to r.str("text").orEmpty(),
                    "created_at" to now())), 201)
            }
            "PATCH reviews/#/reply" -> {
                val v = reviews.byId(id) ?: nf()
                if (chargers.byId(v.i("charger"))?.owner != me.id) fail(403, OWNER_ONLY)
                v += row("reply" to r.need("reply"), "replied_at" to now())
                ok(reviewJson(v))
            }
            "GET maps/tile" -> tile(r.query["z"]?.toIntOrNull(), r.query["x"]?.toIntOrNull(), r.query["y"]?.toIntOrNull())
            "GET maps/tile/#/#/#" -> tile(ids[0], ids[1], ids[2])
            else -> nf()
        }
    }

    private fun displayName(u: Row?): String = listOfNotNull(u?.s("first_name"), u?.s("last_name")).filter { it.isNotBlank() }
        .joinToString(" ").ifBlank { u?.s("username") ?: u?.s("email") ?: "" }

    private fun userJson(u: Row) = u.pub("bookings_count" to bookings.count { it.guest == u.id })

    private fun findUser(login: String) = users.firstOrNull { it.s("email").equals(login, true) || it.s("username") == login }

    private fun issue(u: Row) = obj("access" to "a-${UUID.randomUUID()}".also { access[it] = u.id }, "refresh" to "r-${UUID.randomUUID()}".also { refresh[it] = u.id })

    private fun register(r: Req): Reply {
        val email = r.str("email")?.trim().orEmpty()
        val username = r.str("username")?.trim().orEmpty()
        val errors = mapOf(
            "email" to if (email.isEmpty()) REQUIRED else if (!Regex("\\S+@\\S+\\.\\S+").matches(email)) "Неверный email." else if (findUser(email) != null) "Этот email уже занят." else null,
            "password" to if (r.str("password").isNullOrEmpty()) REQUIRED else null,
            "username" to if (username.isNotEmpty() && findUser(username) != null) "Это имя уже занято." else null,
        ).filterValues { it != null }.mapValues { listOf(it.value) }
        if (errors.isNotEmpty()) throw HttpError(400, j(errors))
        return ok(userJson(newUser(email, username.ifEmpty { email }, r.str("password")!!, r.str("phone").orEmpty())), 201)
    }

    // Sign-in stand-in: a non-empty token (sber: code) signs in the user it names (email or username), made if new.
    private fun oauth(t: String, provider: String): Reply {
        val u = findUser(t) ?: newUser(if ('@' in t) t else "$t@$provider.example", t, "${UUID.randomUUID()}")
        return ok(JsonObject(issue(u) + ("user" to userJson(u))))
    }

    private fun charger(id: Int) = chargers.byId(id) ?: nf()

    private fun Row.ownedBy(u: Row) = also { if (owner != u.id) fail(403, OWNER_ONLY) }

    private fun photoJson(p: Photo): JsonObject {
        val i = photos.filter { it.charger == p.charger }.indexOf(p)
        return obj("id" to p.id, "image" to "/media/photos/${p.id}.${p.type.substringAfter('/').replace("jpeg", "jpg")}",
            "comment" to p.comment, "order" to i, "is_main" to (i == 0))
    }

    private fun favJson(f: Row) = f.pub("charger_title" to chargers.byId(f.i("charger"))?.s("title").orEmpty())

    private fun chargerJson(c: Row, viewer: Int?): JsonObject {
        val marks = reviews.filter { it.i("charger") == c.id }.map { it.i("rating")!! }
        val ph = photos.filter { it.charger == c.id }.map { photoJson(it) }
        val lat = c.s("latitude")?.toDoubleOrNull()
        val lng = c.s("longitude")?.toDoubleOrNull()
        return c.pub("host_name" to displayName(users.byId(c.owner)), "reviews_count" to marks.size,
            "rating" to (if (marks.isEmpty()) 0.0 else Math.round(marks.average() * 10) / 10.0), "photos" to ph, "main_photo" to ph.firstOrNull(),
            "is_favorited" to favs.any { it.i("_user") == viewer && it.i("charger") == c.id }, "is_owner" to (viewer == c.owner),
            "location" to (if (lat != null && lng != null) obj("type" to "Point", "coordinates" to listOf(lng, lat)) else null))
    }

    private fun rows(b: JsonObject, key: String, make: (Row) -> JsonObject?): List<JsonObject>? =
        (b[key] as? JsonArray)?.map { e -> (e as? JsonObject)?.toMutableMap()?.let(make) ?: fieldFail(key, "Неверная строка: $e") }

    // Create/PATCH: the sent fields (computed ones are answered anew), "location" (GeoJSON point) when no latitude,
    // "availability" rows (day_of_week 0–6, start_hour < end_hour, kind stay|plug), "blocked_slots" (start_time, end_time, reason).
    private fun applyCharger(c: Row, b: JsonObject) {
        val xy = (b["location"] as? JsonObject)?.get("coordinates") as? JsonArray
        val loc = if (xy != null && xy.size >= 2 && "latitude" !in b) mapOf("longitude" to xy[0], "latitude" to xy[1]) else emptyMap()
        val f = c + b.filterKeys { it !in listOf("id", "availability", "blocked_slots") && !it.startsWith("_") } + loc
        if (str(f["title"]).isNullOrBlank()) fieldFail("title", REQUIRED)
        if (str(f["payment_model"]) !in listOf("FREE", "FIXED", "HOURLY")) fieldFail("payment_model", "Допустимо: FREE, FIXED, HOURLY.")
        if ((str(f["price"])?.toDoubleOrNull() ?: -1.0) < 0) fieldFail("price", "Требуется неотрицательное число.")
        val avail = rows(b, "availability") { w ->
            val (d, st, en) = listOf(w.i("day_of_week"), w.i("start_hour"), w.i("end_hour")).map { it ?: -1 }
            val kind = w.s("kind") ?: "stay"
            if (d in 0..6 && st in 0..23 && en in st + 1..24 && kind in listOf("stay", "plug"))
                obj("id" to nextId("avail"), "day_of_week" to d, "start_hour" to st, "end_hour" to en, "kind" to kind) else null
        }
        val blocks = rows(b, "blocked_slots") { w ->
            if (lt(w.s("end_time"))?.isAfter(lt(w.s("start_time")) ?: return@rows null) == true)
                obj("id" to nextId("block"), "start_time" to w["start_time"], "end_time" to w["end_time"], "reason" to w.s("reason").orEmpty()) else null
        }
        c += f
        avail?.let { c["availability"] = it }
        blocks?.let { c["_blocks"] = it }
    }

    private fun uploadPhoto(r: Req, cid: Int): Reply {
        val boundary = r.contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "Ожидается multipart/form-data.")
        var image: Pair<ByteArray, String>? = null
        var comment = ""
        MultipartReader(Buffer().write(r.raw), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                when (Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)) {
                    "image" -> image = part.body.readByteArray() to (part.headers["Content-Type"] ?: "image/jpeg")
                    "comment" -> comment = part.body.readUtf8()
                }
            }
        }
        val (bytes, type) = image ?: fieldFail("image", "Файл не был отправлен.")
        if (bytes.isEmpty() || !type.startsWith("image/")) fieldFail("image", "Загрузите корректное изображение.")
        return ok(photoJson(Photo(nextId("photo"), cid, comment, bytes, type).also { photos += it }), 201)
    }

    private fun otherSide(u: Row, b: Row) = if (u.id == b.guest) b.owner else b.guest
    private fun label(b: Row) = "«${chargers.byId(b.i("charger"))?.s("title").orEmpty()}», ${b.s("start_time")!!.take(16).replace('T', ' ')}"

    private fun bookingJson(b: Row, viewer: Int): JsonObject {
        val c = chargers.byId(b.i("charger")) ?: row()
        val g = users.byId(b.guest) ?: row()
        val price = c.s("price")?.toDoubleOrNull() ?: 0.0
        val model = c.s("payment_model") ?: "FIXED"
        val minutes = Duration.between(lt(b.s("start_time")), lt(b.s("end_time"))).toMinutes()
        // FIXED: the price once; FREE: nothing; per-hour models: price × hours.
        val total = when (model) { "FREE" -> 0.0; "FIXED" -> price; else -> Math.round(price * minutes / 60.0 * 100) / 100.0 }
        return b.pub("duration_minutes" to minutes, "total_price" to total, "host_earnings" to total, "charger_title" to c.s("title").orEmpty(), "charger_address" to c.s("address").orEmpty(),
            "guest_name" to displayName(g), "charger_price" to price, "charger_payment_model" to model,
            "charger_booking_phone" to c["booking_phone"], "charger_booking_telegram" to c["booking_telegram"],
            "charger_booking_whatsapp" to c["booking_whatsapp"], "guest_phone" to g.s("phone").orEmpty(),
            "guest_telegram" to g.s("telegram_username").orEmpty(), "guest_email" to g.s("email").orEmpty(), "is_owner" to (viewer == b.owner))
    }

    private fun notify(user: Int?, type: String, title: String, message: String, b: Row, chat: Boolean = false) {
        add(notes, "note", "title" to title, "message" to message, "notification_type" to type, "channel" to "IN_APP", "is_read" to false,
            "metadata" to if (chat) obj("booking_id" to b.id, "type" to "BOOKING_CHAT") else obj("booking_id" to b.id), "created_at" to now(), "_user" to user)
    }

    /** Refuses a window that overlaps another PENDING/CONFIRMED/IN_PROGRESS booking or a blocked slot of the charger. */
    private fun checkFree(chargerId: Int, start: String, end: String, except: Int?) {
        val (s, e) = lt(start)!! to lt(end)!!
        if (e <= s) fieldFail("end_time", "Окончание должно быть позже начала.")
        fun hits(w: Map<String, JsonElement>) = lt(str(w["start_time"]))!! < e && lt(str(w["end_time"]))!! > s
        if (bookings.any { it.i("charger") == chargerId && it.id != except && it.s("status") in ACTIVE && hits(it) }) fail(400, "Это время уже занято другой бронью.")
        if ((charger(chargerId)["_blocks"] as JsonArray).any { hits(it as JsonObject) }) fail(400, "Это время закрыто владельцем.")
    }

    private fun cancel(u: Row, b: Row, reason: String) {
        b["status"] = "CANCELLED"
        b["cancelled_by"] = if (u.id == b.guest) "GUEST" else "HOST"
        b["cancel_reason"] = reason
        notify(otherSide(u, b), "BOOKING_CANCELLED", "Бронь отменена", label(b) + if (reason.isNotBlank()) ". Причина: $reason" else "", b)
    }

    // The owner's bookings of one charger starting on date (yyyy-MM-dd): confirm the PENDING ones (one that clashes is
    // skipped) or cancel the active ones.
    private fun bulk(r: Req, u: Row, confirm: Boolean): Reply {
        val c = charger(r.needInt("charger")).ownedBy(u)
        val date = r.need("date")
        val done = mutableListOf<Int>()
        val skipped = mutableListOf<Int>()
        for (b in bookings.filter { it.i("charger") == c.id && it.s("start_time")!!.take(10) == date }) when {
            !confirm && b.s("status") in ACTIVE -> done += b.id.also { cancel(u, b, "") }
            !confirm || b.s("status") != "PENDING" -> {}
            runCatching { checkFree(c.id, b.s("start_time")!!, b.s("end_time")!!, b.id) }.isFailure -> skipped += b.id
            else -> done += b.id.also { b["status"] = "CONFIRMED"; notify(b.guest, "BOOKING_CONFIRMED", "Бронь подтверждена", label(b), b) }
        }
        return ok(obj("confirmed" to if (confirm) done else emptyList(), "cancelled" to if (confirm) emptyList() else done, "skipped" to skipped))
    }

    private fun chatBooking(u: Row, id: Int) = bookings.byId(id)?.also {
        if (u.id != it.guest && u.id != it.owner) fail(403, "Чат доступен только гостю и владельцу этой брони.")
    } ?: nf()

    private fun message(b: Row, u: Row, text: String, action: String?) = add(messages, "msg", "booking" to b.id, "sender" to u.id,
        "sender_role" to if (u.id == b.guest) "GUEST" else "HOST", "text" to text, "message_type" to if (action == null) "TEXT" else "ACTION",
        "action_type" to action, "is_read" to false, "created_at" to now())

    private fun reviewJson(v: Row) = v.pub("author_name" to displayName(users.byId(v.i("author"))))

    // A plain stand-in tile (no tile server can be had): a light square with a border.
    private fun tile(z: Int?, x: Int?, y: Int?): Reply {
        if (z !in 0..20 || x !in 0 until (1 shl z!!) || y !in 0 until (1 shl z)) fail(400, "Неверные координаты тайла.")
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(if ((x!! + y!!) % 2 == 0) 0xE9EFE4 else 0xDFE7D8)
        g.fillRect(0, 0, 256, 256)
        g.color = Color(0xC3CDBA)
        g.drawRect(0, 0, 255, 255)
        g.dispose()
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
    }
}

/** Start command: args `port [minAndroidVersionCode]` (defaults 8000, 0); serves until the process ends. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8000, args.getOrNull(1)?.toInt() ?: 0).start()
    println("Stub server (stand-in for the app's backend) at ${server.baseUrl}/api/v1/")
    Thread.currentThread().join()
}
