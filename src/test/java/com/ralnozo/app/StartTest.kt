package com.ralnozo.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.app.data.User
import com.ralnozo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    private val stub = StubRule(minVersion = 2)
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun startShowsHomeWithBottomBarAndAForcedUpdate() {
        ActivityScenario.launch(MainActivity::class.java)
        for (label in listOf("Главная", "Карта", "Брони", "Уведомления", "Профиль")) {
            compose.onNodeWithText(label).assertIsDisplayed()
        }
        // The stub asks for version 2; this build is VERSION_CODE 1.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Доступна новая версия").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Открыть страницу загрузки").performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(stub.server.baseUrl + "/downloads/ralnozo.apk", opened.dataString)
    }

    @Test
    fun noUpdateDialogWhenTheBuildMeetsTheServerMinimum() {
        val server = StubServer(0, BuildConfig.VERSION_CODE).start()
        stub.app.tokenStorage.apiBaseUrl = server.baseUrl
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Зарядка на Лесной").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Доступна новая версия").assertDoesNotExist()
        server.stop()
    }

    @Test
    fun loggedOutBookingsTabOpensLogin() {
        stub.server.stop()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Брони").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cachedUserIsRestored() {
        val storage = stub.app.tokenStorage
        storage.accessToken = "stale"
        storage.saveUser(User(id = 7, username = "cached"))
        stub.server.stop()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        assertEquals("cached", SessionHolder.user.value?.username)
    }
}
