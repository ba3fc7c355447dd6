/*
 * Turns server values into Russian display text. ISO timestamps are parsed by dropping any zone
 * offset and reading the rest as local wall-clock time, and dates, prices and ratings are
 * formatted for display. Enum-like codes map to labels, and unknown codes come back unchanged. The
 * two visibility helpers share one key-to-text table and build a short summary or a full
 * explanation from the same mode, option list and rating threshold. DAY_LABELS starts on Monday,
 * so it is indexed by mondayIndex.
 */
package com.ralnozo.app.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Порядок дней недели с понедельника.
val DAY_LABELS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")
val MONTH_LABELS = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
)

/**
 * Парсинг ISO-даты с сервера: отрезаем смещение часового пояса и интерпретируем
 * как локальное "настенное" время. При неудаче разбираются первые 19 символов строки.
 */
fun parseIso(s: String?): Date? {
    if (s.isNullOrBlank()) return null
    return try {
        // A trailing "T10:00:00.123+03:00" loses "Z" and everything from '+', leaving
        // "T10:00:00.123".
        var clean = s.replace("Z", "").substringBefore('+')
        // Only a hyphen after the date part starts an offset.
        if (clean.lastIndexOf('-') > clean.indexOf('T')) clean = clean.substringBeforeLast("-")
        // If stripping left nothing, the original string is parsed instead.
        if (clean.isBlank()) clean = s
        // 23 characters cover seconds, the dot and three fraction digits, so longer fractions are
        // cut to milliseconds.
        val withMs = clean.length >= 23
        if (withMs) isoMillisFormat.parse(clean.substring(0, 23))
        else if (clean.length >= 19) isoFormat.parse(clean.substring(0, 19))
        else isoMillisFormat.parse(clean.substring(0, minOf(clean.length, 23)))
    } catch (e: Exception) {
        // The fallback reads the first 19 characters of the raw input, offset included, so
        // "…T10:00:00+03:00" still yields 10:00 local time.
        try { isoFormat.parse(s.substring(0, 19)) } catch (e2: Exception) { null }
    }
}

/**
 * Both parsers use the device's default zone, so the result is the server's wall-clock time read
 * as local.
 */
private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getDefault() }
private val isoMillisFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getDefault() }

/** ISO со смещением часового пояса клиента. */
fun formatIso(date: Date): String {
    // XXX writes the offset as "+03:00", or "Z" when the default zone is UTC.
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getDefault() }
    return fmt.format(date)
}

fun formatPrice(price: Double): String {
    // Whole amounts drop decimals, so 150.0 gives "150 ₽". Others keep two digits with the Russian
    // comma, so 99.5 gives "99,50 ₽".
    val rounded = if (price % 1.0 == 0.0) price.toLong().toString() else String.format(Locale("ru"), "%.2f", price)
    return "$rounded ₽"
}

fun formatDateTime(s: String?): String {
    // Unparseable input is shown as received, and null becomes an empty string.
    val d = parseIso(s) ?: return s ?: ""
    val fmt = SimpleDateFormat("d MMMM, HH:mm", Locale("ru"))
    return fmt.format(d)
}

fun formatTime(s: String?): String {
    // Unlike formatDateTime, a failed parse gives an empty string rather than the input.
    val d = parseIso(s) ?: return ""
    return SimpleDateFormat("HH:mm", Locale("ru")).format(d)
}

fun formatDateOnly(d: Date): String = SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(d)

fun formatDateShort(d: Date): String = SimpleDateFormat("d MMM", Locale("ru")).format(d)

/**
 * Locale.US keeps ASCII digits, so keys like "yyyy-MM-dd" also sort by date as plain strings.
 */
fun dayKey(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)

/** Начало сегодняшнего дня + days дней. */
fun todayPlusDays(days: Int): Date {
    // Midnight today in the default zone. add() rolls over months and years, and a negative days
    // value moves backward.
    val cal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    cal.add(Calendar.DAY_OF_MONTH, days)
    return cal.time
}

/** Индекс дня (0..6) с понедельника: воскресенье → 6. */
fun mondayIndex(d: Date): Int {
    val cal = Calendar.getInstance().apply { time = d }
    val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) // 1=вс..7=сб
    // Calendar numbers Sunday 1 through Saturday 7, so Monday 2 maps to 0, Saturday 7 to 5 and
    // Sunday to 6.
    return if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - 2
}

/**
 * Codes outside the table pass through unchanged, as in the other label mappers below.
 */
fun powerLabel(type: String): String = when (type) {
    "UP_TO_3_5" -> "до 3.5кВт"
    "UP_TO_7" -> "до 7кВт"
    "UP_TO_22" -> "до 22кВт"
    "UP_TO_50" -> "до 50кВт"
    else -> type
}

fun connectorLabel(type: String): String = when (type) {
    "TYPE2" -> "Type 2"
    "CCS" -> "CCS"
    "CCS2" -> "CCS2"
    "CHADEMO" -> "CHAdeMO"
    "GBT_AC" -> "GB/T AC"
    "GBT_DC" -> "GB/T DC"
    "HOME_OUTLET" -> "Бытовая розетка 220В"
    else -> type
}

fun connectorTypesLabel(types: List<String>): String = types.joinToString(", ") { connectorLabel(it) }

fun paymentLabel(model: String): String = when (model) {
    "FREE" -> "безвозмездно"
    "FIXED" -> "за сессию"
    "HOURLY" -> "в час"
    else -> model
}

fun parkingLabel(type: String): String = when (type) {
    "PUBLIC" -> "Общественная парковка"
    "PRIVATE" -> "Собственная парковка"
    else -> type
}

fun statusLabel(status: String): String = when (status) {
    "PENDING" -> "Ожидает"
    "CONFIRMED" -> "Подтверждено"
    "IN_PROGRESS" -> "В процессе"
    "COMPLETED" -> "Завершено"
    "CANCELLED" -> "Отменено"
    "EXPIRED" -> "Истекло"
    else -> status
}

// --- Видимость контакта ---
// Параметры фильтра видимости: ключ → подпись для выбора в профиле.
val VISIBILITY_FILTER_OPTIONS: List<Pair<String, String>> = listOf(
    "RATING_ABOVE" to "Пользователям с рейтингом больше",
    "CHARGED_THEM" to "Кого ранее заряжал",
    "CHARGED_ME" to "У кого ранее заряжался",
    "REQUEST_TO" to "Кому отправил запрос на бронирование",
    "REQUEST_FROM" to "Кто мне отправил запрос на бронирование",
    "CONFIRMED_FOR" to "Кому подтвердил бронь",
    "CONFIRMED_FROM" to "Кто мне подтвердил бронь",
)

// Ключи всех параметров фильтра.
val DEFAULT_VISIBILITY_OPTIONS: List<String> = VISIBILITY_FILTER_OPTIONS.map { it.first }

// Тексты параметров для сводок; RATING_ABOVE формируется отдельно с порогом рейтинга.
private val FILTER_OPTION_TEXT: Map<String, String> = mapOf(
    "CHARGED_THEM" to "кого ранее заряжал",
    "CHARGED_ME" to "у кого ранее заряжался",
    "REQUEST_TO" to "кому отправил запрос на бронирование",
    "REQUEST_FROM" to "кто мне отправил запрос на бронирование",
    "CONFIRMED_FOR" to "кому подтвердил бронь",
    "CONFIRMED_FROM" to "кто мне подтвердил бронь",
)

/**
 * A whole threshold prints without decimals, so 4.0 gives "4", while 4.5 gives "4,5".
 */
fun formatMinRating(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale("ru"), "%.1f", value)

/** visibilitySummary: "всем" | "никому" | "согласно фильтру (…)". */
fun visibilitySummary(mode: String?, options: List<String>, minRating: Double): String = when {
    // Any other mode, null included, is treated as a filter.
    mode == "ALL" -> "всем"
    mode == "NONE" -> "никому"
    else -> {
        // Keys missing from FILTER_OPTION_TEXT are dropped. The parts follow the order of options,
        // and a repeated key repeats its text.
        val parts = options.mapNotNull {
            if (it == "RATING_ABOVE") "с рейтингом выше ${formatMinRating(minRating)}"
            else FILTER_OPTION_TEXT[it]
        }
        if (parts.isEmpty()) "никому (фильтр пуст)" else "согласно фильтру (${parts.joinToString(", ")})"
    }
}

/** contactVisibilityText: пояснение видимости контакта. */
fun contactVisibilityText(mode: String?, options: List<String>, minRating: Double): String = when {
    mode == "ALL" -> "Контакт будет виден всем пользователям."
    mode == "NONE" -> "Контакт скрыт от всех пользователей."
    else -> {
        // These are the same parts as in visibilitySummary, but they are joined with semicolons
        // inside a full sentence.
        val parts = options.mapNotNull {
            if (it == "RATING_ABOVE") "с рейтингом выше ${formatMinRating(minRating)}"
            else FILTER_OPTION_TEXT[it]
        }
        if (parts.isEmpty()) "Контакт скрыт: фильтр видимости пуст. Настроить фильтр можно в профиле."
        else "Контакт виден пользователям, соответствующим хотя бы одному из условий: ${parts.joinToString("; ")}. Настроить фильтр можно в профиле."
    }
}
