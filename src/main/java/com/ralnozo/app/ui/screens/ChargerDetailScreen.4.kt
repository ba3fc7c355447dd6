package com.ralnozo.app.ui.screens

import com.ralnozo.app.data.ChargerAvailability
import com.ralnozo.app.data.ChargerBlock
import com.ralnozo.app.data.ConfirmedBookingRange
import com.ralnozo.app.util.mondayIndex
import com.ralnozo.app.util.parseIso
import java.util.Date

// Hours covered on the given weekday. If the charger has plug rows, only rows
// of kind "plug" count; otherwise every availability row for that day applies.
private fun plugHoursFor(
    hasPlugRows: Boolean,
    availability: List<ChargerAvailability>,
    dow: Int
): Set<Int> {
    val out = mutableSetOf<Int>()
    if (!hasPlugRows) {
        availability.filter { it.day_of_week == dow }
            .forEach { for (h in it.start_hour until it.end_hour) out.add(h) }
    } else {
        availability.filter { it.kind == "plug" && it.day_of_week == dow }
            .forEach { for (h in it.start_hour until it.end_hour) out.add(h) }
    }
    return out
}
private fun stayHoursFor(availability: List<ChargerAvailability>, dow: Int): Set<Int> {
    val out = mutableSetOf<Int>()
    // Unlike plugHoursFor, rows of every kind count here.
    availability.filter { it.day_of_week == dow }
        .forEach { for (h in it.start_hour until it.end_hour) out.add(h) }
    return out
}

// An hour is usable when it falls inside one of the day's availability runs
// (or the day has no runs at all) and overlaps no confirmed booking or block.
private fun isHourUsable(
    availability: List<ChargerAvailability>,
    confirmed: List<ConfirmedBookingRange>,
    blocked: List<ChargerBlock>,
    day: Date,
    hour: Int
): Boolean {
    val dow = mondayIndex(day)
    val runs = availability.filter { it.day_of_week == dow }
    // Runs are half-open: a run 9–12 admits hours 9, 10 and 11, but not 12. When the day has no
    // runs, every hour passes this check.
    if (runs.isNotEmpty() && runs.none { hour < it.end_hour && it.start_hour <= hour }) return false
    // Build a Date for hr H
    val cal = java.util.Calendar.getInstance().apply { time = day; set(java.util.Calendar.HOUR_OF_DAY, hour); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }
    val start = cal.time
    // The slot is a fixed 3,600,000 ms from the top of the hour.
    val end = Date(start.time + 3600_000)
    val overlapsConfirmed = confirmed.any { b ->
        val bs = parseIso(b.start_time)
        val be = parseIso(b.end_time)
        // Half-open overlap, so a booking that ends exactly at the slot start does not clash. A
        // row whose times fail to parse never blocks the slot.
        bs != null && be != null && bs < end && be > start
    }
    if (overlapsConfirmed) return false
    return blocked.none { bl ->
        val bs = parseIso(bl.start_time)
        val be = parseIso(bl.end_time)
        bs != null && be != null && bs < end && be > start
    }
}

private fun blockedForDay(blocked: List<ChargerBlock>, day: Date): List<Boolean> {
    val cal = java.util.Calendar.getInstance().apply { time = day; set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0) }
    return (0 until 24).map { h ->
        cal.set(java.util.Calendar.HOUR_OF_DAY, h)
        val start = cal.time
        val end = Date(start.time + 3600_000)
        blocked.any { bl ->
            val bs = parseIso(bl.start_time)
            val be = parseIso(bl.end_time)
            bs != null && be != null && bs < end && be > start
        }
    }
}

private fun hasAvailableHoursLocal(
    availability: List<ChargerAvailability>,
    confirmed: List<ConfirmedBookingRange>,
    blocked: List<ChargerBlock>,
    day: Date
): Boolean {
    for (h in 0..23) {
        // Returns at the first usable hour; the result is false only when all 24 hours fail.
        if (isHourUsable(availability, confirmed, blocked, day, h)) return true
    }
    return false
}

// A day with no availability runs counts as open; otherwise at least one run
// must span a non-empty range of hours.
private fun hasAvailableHours(
    day: Date,
    availability: List<ChargerAvailability>,
    confirmed: List<ConfirmedBookingRange>
): Boolean {
    val dow = mondayIndex(day)
    val runs = availability.filter { it.day_of_week == dow }
    if (runs.isEmpty()) return true
    // A run with start_hour >= end_hour covers no hours; 9–9 is one example.
    return runs.any { it.start_hour < it.end_hour }
}
