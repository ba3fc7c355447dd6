/*
 * Checks MapController's script queue on a bare WebView, then the whole map screen, with
 * RecordingShadowWebView keeping every evaluateJavascript call so tests can read the scripts in
 * order. MapControllerTest drives the controller directly and calls onPageFinished itself.
 * MapScreenTest launches MainActivity, finds its WebView, reports the page as loaded with
 * finishPageLoad, then taps a marker through the JavaScript bridge.
 */
package com.ralnozo.app.map

import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.MainActivity
import com.ralnozo.app.StubRule
import com.ralnozo.app.data.Charger
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.ui.widgets.MapController
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingShadowWebView::class])
class MapControllerTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own WebView with an
     * empty script record.
     */
    private val web = WebView(ApplicationProvider.getApplicationContext())
    private val charger = Charger(id = 5, title = "A", latitude = 55.0, longitude = 37.0)

    @Test
    fun scriptsQueuedBeforePageLoadRunOnceInOrder() {
        val c = MapController(web)
        c.renderChargers(listOf(charger))
        c.setMode("pick")
        c.setPickLocation(55.5, 37.5)
        // Before the page has loaded, nothing reaches the WebView.
        assertTrue(scriptsOf(web).isEmpty())
        c.onPageFinished()
        // A second load event must not replay the queue, so there are three scripts, not six.
        c.onPageFinished()
        val s = scriptsOf(web)
        assertEquals(3, s.size)
        // The check stops at title, so keys after it in the marker JSON can change without
        // breaking the test.
        assertTrue(s[0], s[0].startsWith("window.renderChargers('[{\"id\":5,\"lat\":55.0,\"lng\":37.0,\"title\":\"A\""))
        assertEquals(listOf("window.setMode('pick')", "window.setPickLocation(55.5, 37.5)"), s.drop(1))
        // Once the page has loaded, calls are run straight away.
        c.fitAll()
        assertEquals("window.fitAll()", scriptsOf(web).last())
    }

    @Test
    fun identicalChargerListIsNotSentTwice() {
        val c = MapController(web)
        c.onPageFinished()
        c.renderChargers(listOf(charger))
        // A charger without coordinates draws nothing, so the list is the same.
        c.renderChargers(listOf(charger.copy(), Charger(id = 6)))
        assertEquals(1, scriptsOf(web).size)
        c.renderChargers(listOf(charger.copy(title = "B")))
        // A changed title makes a different list, so it is sent.
        assertEquals(2, scriptsOf(web).size)
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingShadowWebView::class])
class MapScreenTest {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun everyPageReachesTheMapAndAMarkerTapOpensTheCharger() {
        // Only a signed-in owner can create chargers, so the session is set up before the calls
        // below.
        stub.login("owner@example.com", "owner123")
        // More chargers than one page of 200, so the list comes in two pages.
        val created = runBlocking {
            (1..199).map { i ->
                Repositories.createCharger(
                    JsonObject(
                        mapOf(
                            "title" to JsonPrimitive("Точка $i"),
                            "address" to JsonPrimitive("Улица $i"),
                            "latitude" to JsonPrimitive(55.0 + i / 1000.0),
                            "longitude" to JsonPrimitive(37.0),
                        ),
                    ),
                ).id
            }
        }
        compose.onNodeWithText("Карта").performClick()
        // The WebView exists only once the map tab has composed, so the test polls for it.
        compose.waitUntil(10_000) { findWebView(compose.activity) != null }
        val web = findWebView(compose.activity)!!
        // Reporting the page as loaded releases the queued renderChargers calls.
        finishPageLoad(web)

        // The last render is used, because an earlier one may hold only the first page.
        val render = scriptsOf(web).last { it.startsWith("window.renderChargers(") }
        val ids = Regex("\"id\":(\\d+)").findAll(render).map { it.groupValues[1].toInt() }.toSet()
        // Along with the 199 created here there are two more, 201 in all, one more than a page of
        // 200, and every id is in a single render.
        assertEquals(setOf(1, 2) + created, ids)

        // The tap on charger 2's marker opens its detail screen, whose title is then awaited.
        callBridge(web, "onChargerClick", 2)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Розетка у дома").fetchSemanticsNodes().isNotEmpty() }
    }
}
