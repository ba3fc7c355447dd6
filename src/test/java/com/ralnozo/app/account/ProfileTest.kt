package com.ralnozo.app.account

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.StubRule
import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.data.ProfileUpdate
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import com.ralnozo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    private val stub = StubRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val storage get() = ApiClient.tokenStorage!!

    @Test fun editedFieldAndFilterComeBackFromServer() {
        stub.login("guest@example.com", "guest123")
        runBlocking { Repositories.updateProfile(ProfileUpdate(contact_visibility = "ALL", contact_visibility_options = listOf("CHARGED_ME"))) }
        val summary = "Контакты видны: согласно фильтру (кого ранее заряжал)"
        launchMain().use {
            compose.tab("Профиль")
            compose.typeInto("Никнейм", "Гостья")
            compose.clickText("По фильтру")
            compose.clickText("У кого ранее заряжался")
            compose.clickText("Кого ранее заряжал")
            compose.onNodeWithText(summary).assertExists()
            compose.clickText("Сохранить")
            compose.waitText("Сохранено")
        }
        // Nothing kept locally: the screen shows what a fresh profile load brings.
        storage.cachedUserJson = null
        SessionHolder.setUser(null)
        launchMain().use {
            compose.tab("Профиль")
            compose.waitText(summary)
            compose.onNode(hasText("Никнейм") and hasSetTextAction()).assert(hasText("Гостья"))
        }
    }

    @Test fun telegramCodeAndBindingCheck() {
        stub.login("guest@example.com", "guest123")
        launchMain().use {
            compose.tab("Профиль")
            compose.clickText("Получить код привязки")
            compose.waitText("/start ", substring = true)
            val code = compose.onNodeWithText("/start ", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text.removePrefix("/start ")
            compose.clickText("Проверить привязку")
            Thread.sleep(1000)
            compose.waitForIdle()
            compose.onNodeWithText("/start $code").assertExists()
            assertFalse(SessionHolder.user.value!!.telegram_verified)
            stub.server.markTelegramCodeUsed(code)
            compose.clickText("Проверить привязку")
            compose.waitText("Telegram привязан", substring = true)
            compose.onNodeWithText("/start $code").assertDoesNotExist()
        }
    }

    @Test fun logoutEndsSession() {
        stub.login("guest@example.com", "guest123")
        launchMain().use {
            compose.tab("Профиль")
            compose.clickText("Выйти")
            compose.waitText("Регистрация")
            assertNull(SessionHolder.user.value)
            assertNull(storage.accessToken)
            assertNull(storage.refreshToken)
        }
    }

    @Test fun settingsChecksAddressBeforeSaving() {
        val other = StubServer().apply { start() }
        try {
            val old = storage.apiBaseUrl
            launchMain().use {
                compose.tab("Профиль")
                compose.clickText("Настройки")
                fun check(address: String, result: String) {
                    compose.typeInto("Адрес API", address)
                    compose.clickText("Проверить и сохранить")
                    compose.waitText(result, substring = true)
                }
                check("ftp://example.org", "должен начинаться с http")
                assertEquals(old, storage.apiBaseUrl)
                check("http://127.0.0.1:1", "Сервер недоступен")
                assertEquals(old, storage.apiBaseUrl)
                check(other.baseUrl + "/", "Сервер отвечает")
                assertEquals(other.baseUrl, storage.apiBaseUrl)
            }
        } finally {
            other.stop()
        }
    }
}
