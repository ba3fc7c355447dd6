package com.ralnozo.app.util

import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.ChargerAvailability
import java.util.Calendar
import java.util.Date

/** Booking statuses that occupy their time slot. */
val ACTIVE_STATUSES = listOf("PENDING", "CONFIRMED", "IN_PROGRESS")

// Calendar work is done in the device's local time zone.

/** Group consecutive selected hours into contiguous blocks. */
fun splitBlocks(selected: List<Boolean>): List<HourBlock> {
    val out = mutableListOf<HourBlock>()
    var start = -1
    // The loop runs to 24 so a block reaching hour 23 is closed. For example, hours 22 and 23
    // selected give HourBlock(22, 24), with the end exclusive.
    for (h in 0..24) {
        // Indices past the end of selected count as unselected.
        val on = h < 24 && h in selected.indices && selected[h]
        if (on && start == -1) start = h
        if (!on && start != -1) {
            out += HourBlock(start, h)
            start = -1
        }
    }
    return out
}

/** Build the local-time ISO instant string for a "yyyy-MM-dd" date key + hour. */
fun toLocalIso(dateKey: String, hour: Int): String {
    // The key must be three numeric parts. Otherwise toInt or the destructuring throws.
    val (y, m, d) = dateKey.split("-").map { it.toInt() }
    val cal = Calendar.getInstance().apply {
        // clear() zeroes the milliseconds and other fields that set() leaves untouched.
        clear()
        set(y, m - 1, d, hour, 0, 0)
    }
    return formatIso(cal.time)
}

/**
 * The calendar days (local, "yyyy-MM-dd") that a booking occupies — every day from its start day
 * through its end day, so a booking spanning midnight appears on all of them. If the booking ends
 * exactly at local midnight it does NOT occupy the following day.
 */
fun bookingDayKeys(booking: Booking): List<String> {
    val startMs = parseIso(booking.start_time) ?: return emptyList()
    val first = startOfDay(startMs)
    // With an unparseable end, the booking occupies only its start day.
    var end = parseIso(booking.end_time) ?: return listOf(dayKey(first))
    // The check skips the step-back for an end at or before the start day's midnight. For example,
    // 22:00 to 00:00 next day becomes 23:59:59 and yields one key.
    if (end.time > first.time) {
        val cal = Calendar.getInstance().apply { time = end }
        // An end at 00:00 is exclusive: step back a second so the next day isn't included
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) end = Date(end.time - 1000)
    }
    val keys = mutableListOf<String>()
    val cursor = Calendar.getInstance().apply { time = first }
    val last = startOfDay(end)
    while (!cursor.time.after(last)) {
        keys += dayKey(cursor.time)
        cursor.add(Calendar.DATE, 1)
    }
    return keys
}

/** Local midnight (00:00) at the start of [d]'s day. */
fun startOfDay(d: Date): Date = Calendar.getInstance().apply {
    time = d
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.time

/**
 * Set of bookable local hours (0–23) on [date] per the host's weekly availability. Returns `null`
 * when the host hasn't published any availability — in that case every hour is bookable.
 * Hour h is open iff some interval with this weekday satisfies start_hour ≤ h < end_hour.
 */
fun dayOpenHours(date: Date, availability: List<ChargerAvailability>?): Set<Int>? {
    // An empty list is treated like null, so every hour is bookable rather than none.
    if (availability.isNullOrEmpty()) return null
    val weekday = mondayIndex(date)
    val open = mutableSetOf<Int>()
    for (iv in availability) {
        if (iv.day_of_week != weekday) continue
        // Hours are clamped to 0–24. An interval with start ≥ end opens nothing.
        val s = iv.start_hour.coerceIn(0, 24)
        val e = iv.end_hour.coerceIn(0, 24)
        for (h in s until e) open += h
    }
    return open
}

/**
 * Only active statuses reach this, so any status besides PENDING and IN_PROGRESS maps to
 * CONFIRMED.
 */
private fun stateFor(status: String): HourState = when (status) {
    "PENDING" -> HourState.PENDING
    "IN_PROGRESS" -> HourState.IN_PROGRESS
    else -> HourState.CONFIRMED
}

/**
 * A higher rank wins, and on a tie the later booking in the list wins. AVAILABLE has rank 0, so
 * any booking overrides it.
 */
private fun rank(s: HourState): Int = when (s) {
    HourState.IN_PROGRESS -> 1
    HourState.CONFIRMED -> 2
    HourState.PENDING -> 3
    else -> 0
}

/** Per-hour (0–23) state for a day, combining the host's availability with active bookings. */
fun hourStates(date: Date, bookings: List<Booking>, availability: List<ChargerAvailability>?): List<HourState> {
    val open = dayOpenHours(date, availability)
    val dayStart = startOfDay(date)
    // Local wall-clock hours, so a day on which daylight saving starts or ends keeps its hours in place.
    fun hourStart(h: Int) = Calendar.getInstance().apply { time = dayStart; set(Calendar.HOUR_OF_DAY, h) }.timeInMillis
    return (0 until 24).map { h ->
        var state = if (open == null || h in open) HourState.AVAILABLE else HourState.UNAVAILABLE
        val hs = hourStart(h)
        val he = hourStart(h + 1)
        for (b in bookings) {
            if (b.status !in ACTIVE_STATUSES) continue
            val bs = parseIso(b.start_time)?.time ?: continue
            val be = parseIso(b.end_time)?.time ?: continue
            // This is a half-open overlap. A booking ending exactly at hs does not touch this
            // hour.
            if (bs < he && be > hs) {
                val c = stateFor(b.status)
                if (state == HourState.UNAVAILABLE || rank(c) >= rank(state)) state = c
            }
        }
        state
    }
}

/**
 * Summary state of a day: EMPTY without active bookings, FULL when every open hour is taken,
 * otherwise PENDING if any active booking is pending, else CONFIRMED.
 */
fun dayState(date: Date, bookings: List<Booking>, availability: List<ChargerAvailability>?): DayState {
    val key = dayKey(date)
    val active = bookings.filter { it.status in ACTIVE_STATUSES && bookingDayKeys(it).contains(key) }
    if (active.isEmpty()) return DayState.EMPTY
    val open = dayOpenHours(date, availability)
    if (open != null && open.isNotEmpty()) {
        val states = hourStates(date, bookings, availability)
        // Every open hour must hold a booking for the day to count as FULL.
        val occupied = open.count { states[it] != HourState.AVAILABLE }
        if (occupied >= open.size) return DayState.FULL
    }
    return if (active.any { it.status == "PENDING" }) DayState.PENDING else DayState.CONFIRMED
}

/**
 * The Monday-first grid for a month (0-based [month]), each cell a [Date] (local midnight) or null
 * for blank padding, padded to whole weeks.
 */
fun monthGrid(year: Int, month: Int): List<Date?> {
    val first = Calendar.getInstance().apply { clear(); set(year, month, 1) }
    val daysInMonth = first.getActualMaximum(Calendar.DATE)
    // Calendar.DAY_OF_WEEK: SUN=1..SAT=7 → Monday-first leading blanks 0..6.
    val leading = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
    // At most six weeks of cells are needed.
    val cells = ArrayList<Date?>(42)
    repeat(leading) { cells += null }
    for (d in 1..daysInMonth) {
        cells += Calendar.getInstance().apply { clear(); set(year, month, d) }.time
    }
    while (cells.size % 7 != 0) cells += null
    return cells
}
