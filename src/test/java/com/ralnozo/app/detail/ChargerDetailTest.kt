/*
 * Exercises the charger detail screen end to end: the fields shown, favourites, booking by tapping
 * day and hour tiles, the hour rules and price estimate, and posting a review. Each test signs in
 * or stays signed out, launches MainActivity, opens a charger from Home with openCharger, then
 * checks the screen against what Repositories returns. Tiles are matched on their exact list of
 * texts, because bare numbers such as hours and dates also appear elsewhere. click scrolls when it
 * can and waits for idle, so each step sees the screen after it has recomposed.
 */
package com.ralnozo.app.detail

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.MainActivity
import com.ralnozo.app.StubRule
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.util.DAY_LABELS
import com.ralnozo.app.util.connectorTypesLabel
import com.ralnozo.app.util.dayKey
import com.ralnozo.app.util.formatPrice
import com.ralnozo.app.util.mondayIndex
import com.ralnozo.app.util.parkingLabel
import com.ralnozo.app.util.paymentLabel
import com.ralnozo.app.util.powerLabel
import com.ralnozo.app.util.toLocalIso
import com.ralnozo.app.util.todayPlusDays
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChargerDetailTest {
    private val stub = StubRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val guest = "guest@example.com" to "guest123"
    private val owner = "owner@example.com" to "owner123"
    private fun login(who: Pair<String, String>) = stub.login(who.first, who.second)

    /** A node whose whole text is exactly [t]: an hour tile is ["12"], a day tile [weekday, date]. */
    private fun texts(vararg t: String) =
        SemanticsMatcher("texts ${t.toList()}") { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == t.toList() }

    /**
     * The tile is scrolled into view before it is returned, so checks of its enabled state act on
     * a laid-out node.
     */
    private fun hour(h: Int): SemanticsNodeInteraction = compose.onNode(texts("$h")).performScrollTo()
    /**
     * The tile for today plus daysAhead holds two texts: the weekday label, indexed from Monday,
     * and the day of the month.
     */
    private fun dayTile(daysAhead: Int) = todayPlusDays(daysAhead).let { d ->
        texts(DAY_LABELS[mondayIndex(d)], Calendar.getInstance().apply { time = d }.get(Calendar.DAY_OF_MONTH).toString())
    }

    private fun waitText(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        // Waiting for idle after the text appears lets later lookups see the finished
        // recomposition rather than a frame caught mid-update.
        compose.waitForIdle()
    }

    private fun click(node: SemanticsNodeInteraction) {
        // Scrolling fails for nodes outside a scrollable container, such as the back arrow, so
        // that failure is ignored and the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun click(text: String, substring: Boolean = false) = click(compose.onNodeWithText(text, substring))

    /** From Home, opens the charger with this title and waits for its booking panel. */
    private fun openCharger(title: String) {
        // Home's heading is awaited first, then the charger's title, because the list loads after
        // the screen does.
        waitText("Точки зарядки")
        waitText(title)
        // Scrolls the scrollable list until the row is composed; onNode fails if more than one
        // node on screen can scroll.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        click(title)
        // The booking heading appearing shows that the detail has loaded.
        waitText("Бронирование")
    }

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    @Test fun detailShowsChargerAndLoggedOutGoesToLogin() {
        launch().use {
            openCharger("Зарядка на Лесной")
            val c = runBlocking { Repositories.getCharger(1) }
            // Each expected text is built with the same formatters the screen uses, so this checks
            // which values reach the screen, not how they are formatted.
            listOf(
                c.title, c.address, formatPrice(c.price), paymentLabel(c.payment_model), powerLabel(c.power_type),
                connectorTypesLabel(c.connector_types), parkingLabel(c.parking_type), c.description,
                "Владелец: ${c.host_name}", "★ ${c.rating}", "${c.reviews_count} отзывов", "📞 ${c.booking_phone}",
            ).forEach { compose.onNodeWithText(it).assertExists() }
            // A signed-out viewer is not the owner, so no edit button is shown.
            compose.onNodeWithText("Править").assertDoesNotExist()
            // A signed-out tap on booking leads to the login screen.
            click("Войти, чтобы записаться")
            waitText("Вход")
        }
    }

    @Test fun favouriteAddedListedOpenedAndRemoved() {
        login(guest)
        launch().use {
            openCharger("Зарядка на Лесной")
            click("♡ В избранное")
            waitText("♥ В избранном")
            // The server now holds exactly one favourite, for charger 1.
            assertEquals(listOf(1), runBlocking { Repositories.getFavorites() }.map { it.charger })
            click(compose.onNodeWithContentDescription("Back"))
            click("Профиль")
            click("Избранное")
            waitText("Зарядка на Лесной")
            click("Зарядка на Лесной")
            waitText("♥ В избранном")
            click("♥ В избранном")
            waitText("♡ В избранное")
            assertTrue(runBlocking { Repositories.getFavorites() }.isEmpty())
            click(compose.onNodeWithContentDescription("Back"))
            // With the only favourite removed, the favourites list shows its empty state.
            waitText("Нет избранных точек")
        }
    }

    @Test fun bookingIsSentPendingAndItsHoursShowTaken() {
        login(guest)
        launch().use {
            openCharger("Зарядка на Лесной")
            // Tomorrow's tile is used so that every hour lies in the future.
            click(compose.onNode(dayTile(1)))
            click(hour(10))
            // Two adjacent hour taps join into one selection, 10:00 to 12:00.
            click(hour(11))
            compose.onNodeWithText("Выбрано: 10:00–12:00").assertExists()
            // HOURLY: the price per hour, 2 hours.
            click("Забронировать · ${formatPrice(runBlocking { Repositories.getCharger(1) }.price * 2)}")
            waitText("Запрос на бронирование отправлен", substring = true)
            // single works because the guest had no bookings before this one.
            val booking = runBlocking { Repositories.getBookings(mapOf("role" to "guest")) }.single()
            assertEquals("PENDING", booking.status)
            // take(16) keeps the ISO string down to the minute, yyyy-MM-ddTHH:mm, so seconds and
            // any zone suffix are not compared.
            assertTrue(booking.start_time.startsWith(toLocalIso(dayKey(todayPlusDays(1)), 10).take(16)))
            assertTrue(booking.end_time.startsWith(toLocalIso(dayKey(todayPlusDays(1)), 12).take(16)))
            // Sending the request clears the selection.
            compose.onNodeWithText("Выбрано:", substring = true).assertDoesNotExist()
            // The pending 10:00–12:00 takes hours 10 and 11 only (half-open ranges).
            compose.waitUntil(5_000) { runCatching { hour(10).assertIsNotEnabled() }.isSuccess }
            hour(10).assertIsNotEnabled()
            hour(11).assertIsNotEnabled()
            hour(9).assertIsEnabled()
            hour(12).assertIsEnabled()
        }
    }

    @Test fun hourRulesAndFixedEstimatePerBlock() {
        login(owner)
        val today = dayKey(todayPlusDays(0))
        runBlocking {
            // As owner, blocks 16:00 to 17:00 today on charger 2 before launch, so the screen
            // loads with the block already in place.
            Repositories.updateCharger(2, buildJsonObject {
                putJsonArray("blocked_slots") {
                    addJsonObject { put("start_time", toLocalIso(today, 16)); put("end_time", toLocalIso(today, 17)) }
                }
            })
        }
        launch().use {
            openCharger("Розетка у дома")
            val price = runBlocking { Repositories.getCharger(2) }.price
            // Availability runs 8–22 (stay) and 8–20 (plug) are half-open; the owner's block closes 16.
            listOf(7, 16, 22).forEach { hour(it).assertIsNotEnabled() }
            listOf(8, 15, 17, 21).forEach { hour(it).assertIsEnabled() }
            compose.onNodeWithText("Тёмные часы", substring = true).assertExists()
            // The hint for start hours follows the plug rows, which run 8 to 20.
            compose.onNodeWithText("Начать бронь можно в часы: 08:00–20:00.").assertExists()
            // A stay-only hour cannot start a booking, only extend one from a plug hour.
            click(hour(20))
            // Tapping 20 on its own leaves nothing selected.
            compose.onNodeWithText("Выбрано:", substring = true).assertDoesNotExist()
            click(hour(19))
            click(hour(20))
            click(hour(21))
            // Starting from plug hour 19, the taps extend through stay hours 20 and 21, and the
            // range ends at 22:00, the end of the last hour.
            compose.onNodeWithText("Выбрано: 19:00–22:00").assertExists()
            // FIXED: the price once per block, whatever its length.
            compose.onNodeWithText("Забронировать · ${formatPrice(price)}").assertExists()
            click(hour(10))
            // Hour 10 is not next to 21, so it starts a second block instead of extending the
            // first.
            compose.onNodeWithText("Выбрано: 10:00–11:00, 19:00–22:00").assertExists()
            // With two blocks, the estimate is twice the price.
            compose.onNodeWithText("Забронировать · ${formatPrice(price * 2)}").assertExists()
        }
    }

    @Test fun reviewPostedAppearsInTheList() {
        login(guest)
        launch().use {
            openCharger("Зарядка на Лесной")
            // No reviews exist yet, so the link reads 0 отзывов.
            click("0 отзывов")
            waitText("Оставить отзыв")
            // The text box is the only editable node on the review screen.
            compose.onNode(hasSetTextAction()).performTextInput("Удобный подъезд, всё работает")
            click("Отправить")
            // The guest's first and last name appear as the author once the review is listed.
            waitText("Анна Смирнова")
            compose.onNodeWithText("Удобный подъезд, всё работает").assertExists()
            val review = runBlocking { Repositories.getReviews(1) }.single()
            // No star is tapped, so the rating saved is 5.
            assertEquals(5 to "Удобный подъезд, всё работает", review.rating to review.text)
        }
    }
}
