package com.ralnozo.app.account

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.MainActivity
import com.ralnozo.app.StubRule
import com.ralnozo.app.data.ApiClient
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.data.SessionHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginRegisterTest {
    private val stub = StubRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun serverMessage(call: suspend () -> Unit): String =
        runCatching { runBlocking { call() } }.exceptionOrNull()!!.message!!

    @Test fun registerNewAccountThenLogIn() {
        launchMain().use {
            compose.tab("Брони")
            compose.clickText("Нет аккаунта? Зарегистрироваться")
            compose.typeInto("Email", "new@example.com")
            compose.typeInto("Пароль", "secret123")
            compose.typeInto("Телефон", "+79990001122")
            compose.typeInto("Имя пользователя", "newbie")
            compose.clickText("Зарегистрироваться")
            compose.waitText("Вход")
            compose.typeInto("Email", "new@example.com")
            compose.typeInto("Пароль", "secret123")
            compose.clickText("Войти")
            compose.waitText("Напряжение в помощь!")
            assertEquals("new@example.com", SessionHolder.user.value?.email)
            compose.tab("Брони")
            compose.onNodeWithText("Вход").assertDoesNotExist()
        }
    }

    @Test fun emptyFieldsAndWrongPasswordAreRefused() {
        launchMain().use {
            val message = serverMessage { Repositories.login("guest@example.com", "wrong") }
            compose.tab("Брони")
            compose.clickText("Войти")
            compose.waitText("Введите email и пароль")
            compose.typeInto("Email", "guest@example.com")
            compose.typeInto("Пароль", "wrong")
            compose.clickText("Войти")
            compose.waitText(message)
            assertNull(SessionHolder.user.value)
            assertNull(ApiClient.tokenStorage!!.accessToken)
        }
    }

    @Test fun takenEmailShowsServerMessage() {
        launchMain().use {
            val message = serverMessage { Repositories.register("guest@example.com", "secret123", "", "guest2") }
            compose.tab("Профиль")
            compose.clickText("Регистрация")
            compose.typeInto("Email", "guest@example.com")
            compose.typeInto("Пароль", "secret123")
            compose.typeInto("Имя пользователя", "guest2")
            compose.clickText("Зарегистрироваться")
            compose.waitText(message)
        }
    }

    @Test fun oauthReturnLinkEndsOnHomeLoggedIn() {
        stub.login("guest@example.com", "guest123")
        val storage = ApiClient.tokenStorage!!
        val access = storage.accessToken!!
        val refresh = storage.refreshToken!!
        Repositories.logout()
        val uri = Uri.parse("ralnozo://oauth?access_token=${Uri.encode(access)}&refresh_token=${Uri.encode(refresh)}")
        val intent = Intent(Intent.ACTION_VIEW, uri, ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        launchMain(intent).use {
            compose.waitUntil(10_000) { SessionHolder.user.value?.email == "guest@example.com" }
            compose.waitText("Напряжение в помощь!")
            assertEquals(access, storage.accessToken)
            compose.tab("Профиль")
            compose.waitText("guest@example.com")
        }
    }
}
