package com.ralnozo.app.bookings

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.MainActivity
import com.ralnozo.app.StubRule
import com.ralnozo.app.data.Booking
import com.ralnozo.app.data.BookingCreate
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.util.dayKey
import com.ralnozo.app.util.parseIso
import com.ralnozo.app.util.toLocalIso
import com.ralnozo.app.util.todayPlusDays
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.util.Calendar

/** Jobs 16–19 through MainActivity against the stub, the guest and the owner each logged in on the app. */
@RunWith(AndroidJUnit4::class)
class BookingsFlowTest {
    private val stub = StubRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun asGuest() = stub.login("guest@example.com", "guest123")
    private fun asOwner() = stub.login("owner@example.com", "owner123")

    /** Logs in as [login]'s user and (re)launches the app. */
    private fun launch(login: () -> Any) {
        scenario?.close()
        login()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The guest books [charger] on the day [days] ahead, hours [from]–[to]. */
    private fun book(days: Int, from: Int, to: Int, charger: Int = 1): Booking = runBlocking {
        val key = dayKey(todayPlusDays(days))
        Repositories.createBooking(BookingCreate(charger, toLocalIso(key, from), toLocalIso(key, to), (to - from) * 60))
    }

    private fun waitFor(m: SemanticsMatcher, unmerged: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(m, unmerged).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(m: SemanticsMatcher) {
        waitFor(m)
        val node = compose.onAllNodes(m).onFirst()
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    private fun tap(text: String, substring: Boolean = false) = tap(hasText(text, substring))

    /** A bottom bar item. */
    private fun tab(text: String) = tap(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Брони → the booking's day → its row (the booking detail). */
    private fun openDay(b: Booking, row: Boolean = true) {
        val day = parseIso(b.start_time)!!
        tab("Брони")
        val c = Calendar.getInstance().apply { time = day }
        if (c.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) tap("›")
        tap(hasTestTag(dayKey(day)))
        if (row) tap("#${b.id} ·", substring = true)
    }

    @Test
    fun ownerConfirmsGuestsBookingOnItsDayAndGuestSeesConfirmed() {
        asGuest()
        val b = book(1, 10, 12)
        launch(::asOwner)
        openDay(b, row = false)
        tap("Подтвердить")
        waitFor(hasText("#${b.id} ·", substring = true) and hasText("· подтверждено", substring = true))
        launch(::asGuest)
        openDay(b)
        waitFor(hasText("Подтверждено"))
    }

    @Test
    fun ownerBulkConfirmsADay() {
        asGuest()
        book(2, 11, 12, charger = 2) // listed newest first: charger 1's day comes first
        val b = book(2, 9, 10)
        book(2, 11, 12)
        launch(::asOwner)
        openDay(b, row = false)
        tap("Подтвердить все")
        waitFor(hasText("Согласовано: 2"))
        val statuses = runBlocking { Repositories.getBookings(emptyMap()) }.map { it.charger to it.status }
        assertEquals(listOf(1 to "CONFIRMED", 1 to "CONFIRMED", 2 to "PENDING"), statuses.sortedBy { it.first })
    }

    @Test
    fun guestArrivesAndOwnerQuickReplies() {
        asGuest()
        val b = book(1, 10, 12)
        asOwner()
        runBlocking { Repositories.confirmBooking(b.id) }
        launch(::asGuest)
        openDay(b)
        tap("Я подъехал")
        waitFor(hasText("Вы подъехали в", substring = true))
        launch(::asOwner)
        openDay(b)
        waitFor(hasText("Пользователь подъехал в", substring = true))
        tap("⏱ 5 мин")
        waitFor(hasText("✓ ⏱ 5 мин"))
        assertTrue(runBlocking { Repositories.getChatMessages(b.id) }.any { it.action_type == "IN_5" })
    }

    /** The guest's chat on a new booking; [beforeChat] runs once the booking's day is shown. */
    private fun openGuestChat(beforeChat: () -> Unit = {}): Booking {
        asGuest()
        val b = book(1, 10, 12)
        launch(::asGuest)
        openDay(b, row = false)
        beforeChat()
        tap("Связаться")
        waitFor(hasSetTextAction())
        return b
    }

    @Test
    fun chatMessageIsSentAndListed() {
        val b = openGuestChat()
        compose.onNode(hasSetTextAction()).performTextInput("Буду к десяти")
        tap("➤")
        waitFor(hasText("Буду к десяти") and !hasSetTextAction())
        assertTrue(runBlocking { Repositories.getChatMessages(b.id) }.any { it.text == "Буду к десяти" })
    }

    @Test
    fun chatShowsAFailedFirstLoad() {
        openGuestChat { stub.server.stop() }
        waitFor(hasText("Failed to connect", substring = true))
    }

    @Test
    fun aMessageThatFailsToSendIsShownAndStaysInTheField() {
        openGuestChat()
        stub.server.stop()
        compose.onNode(hasSetTextAction()).performTextInput("Буду к десяти")
        tap("➤")
        waitFor(hasText("Failed to connect", substring = true))
        waitFor(hasSetTextAction() and hasText("Буду к десяти"))
    }

    @Test
    fun tappedNotificationIsReadThenAllAreReadAndBadgeFalls() {
        asGuest()
        book(1, 10, 12)
        book(1, 14, 15)
        asOwner()
        val notes = runBlocking { Repositories.getNotifications() }
        assertEquals(2, notes.count { !it.is_read })
        val badge = { n: String -> hasText(n) and hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText("Уведомления"))) }
        launch(::asOwner)
        waitFor(badge("2"), unmerged = true)
        tab("Уведомления")
        tap(notes.first().message)
        compose.waitUntil(10_000) { runBlocking { Repositories.getUnreadCount() } == 1 }
        assertTrue(runBlocking { Repositories.getNotifications() }.single { it.id == notes.first().id }.is_read)
        tap("Прочитать все")
        compose.waitUntil(10_000) { runBlocking { Repositories.getUnreadCount() } == 0 }
        tab("Главная")
        compose.waitUntil(10_000) {
            compose.onAllNodes(badge("1") or badge("2"), true).fetchSemanticsNodes().isEmpty()
        }
    }
}
