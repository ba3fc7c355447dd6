package com.ralnozo.app.bookings

import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.ChargerAvailability
import com.ralnozo.app.util.DayState
import com.ralnozo.app.util.HourBlock
import com.ralnozo.app.util.HourState
import com.ralnozo.app.util.bookingDayKeys
import com.ralnozo.app.util.dayKey
import com.ralnozo.app.util.dayState
import com.ralnozo.app.util.hourStates
import com.ralnozo.app.util.monthGrid
import com.ralnozo.app.util.parseIso
import com.ralnozo.app.util.splitBlocks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The calendar rules of the bookings screen (local time). */
class CalendarRulesTest {
    private fun b(start: String, end: String, status: String = "CONFIRMED") =
        Booking(status = status, start_time = "2025-03-${start}:00:00", end_time = "2025-03-${end}:00:00")

    // 10 March 2025 is a Monday (day_of_week 0); open 8–10.
    private val monday = parseIso("2025-03-10T00:00:00")!!
    private val open8to10 = listOf(ChargerAvailability(day_of_week = 0, start_hour = 8, end_hour = 10))

    @Test
    fun bookingDayKeysSpanMidnightButAnEndAtMidnightIsExclusive() {
        assertEquals(listOf("2025-03-10", "2025-03-11"), bookingDayKeys(b("10T22", "11T02")))
        assertEquals(listOf("2025-03-10"), bookingDayKeys(b("10T22", "11T00")))
    }

    @Test
    fun dayStateEmptyPendingConfirmedFull() {
        assertEquals(DayState.EMPTY, dayState(monday, listOf(b("10T08", "10T09", "CANCELLED"), b("11T08", "11T09")), open8to10))
        assertEquals(DayState.PENDING, dayState(monday, listOf(b("10T08", "10T09", "PENDING")), open8to10))
        assertEquals(DayState.CONFIRMED, dayState(monday, listOf(b("10T08", "10T09")), open8to10))
        assertEquals(DayState.FULL, dayState(monday, listOf(b("10T08", "10T09", "PENDING"), b("10T09", "10T10")), open8to10))
    }

    @Test
    fun hourStatesRankPendingOverConfirmedOverInProgress() {
        val s = hourStates(
            monday,
            listOf(
                b("10T10", "10T13", "IN_PROGRESS"), b("10T11", "10T13"), b("10T12", "10T13", "PENDING"),
                b("10T09", "10T10", "CANCELLED"), b("10T06", "10T07"),
            ),
            open8to10,
        )
        assertEquals(HourState.CONFIRMED, s[6]) // a booking outranks a closed hour
        assertEquals(HourState.UNAVAILABLE, s[7])
        assertEquals(HourState.AVAILABLE, s[8])
        assertEquals(HourState.AVAILABLE, s[9]) // cancelled bookings don't count
        assertEquals(listOf(HourState.IN_PROGRESS, HourState.CONFIRMED, HourState.PENDING), s.subList(10, 13))
        assertEquals(HourState.UNAVAILABLE, s[13])
        assertEquals(HourState.AVAILABLE, hourStates(monday, emptyList(), null)[3])
    }

    @Test
    fun monthGridIsMondayFirstAndPaddedToWholeWeeks() {
        // March 2025 starts on a Saturday: 5 blanks, 31 days, 6 blanks.
        val march = monthGrid(2025, 2)
        assertEquals(42, march.size)
        assertEquals(5, march.takeWhile { it == null }.size)
        assertEquals("2025-03-01", dayKey(march[5]!!))
        assertEquals(6, march.takeLastWhile { it == null }.size)
        // February 2021 starts on a Monday and fills four weeks exactly.
        val feb = monthGrid(2021, 1)
        assertEquals(28, feb.size)
        assertEquals("2021-02-01", dayKey(feb[0]!!))
        assertNull(monthGrid(2025, 5).first()) // June 2025 starts on a Sunday
    }

    @Test
    fun splitBlocksGroupsRunsWithExclusiveEnds() {
        val sel = List(24) { it in 1..2 || it >= 22 }
        assertEquals(listOf(HourBlock(1, 3), HourBlock(22, 24)), splitBlocks(sel))
        assertEquals(listOf(HourBlock(0, 2)), splitBlocks(listOf(true, true)))
    }
}
