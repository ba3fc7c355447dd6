package com.ralnozo.app.account

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.StubRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest {
    private val stub = StubRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test fun homeListsChargersAndOpensOne() {
        launchMain().use {
            compose.waitText("Зарядка на Лесной")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Розетка у дома"))
            compose.onNodeWithText("Зарядка на Лесной").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Напряжение в помощь!").assertDoesNotExist()
            compose.waitText("Зарядка на Лесной")
            compose.onNodeWithText("Розетка у дома").assertDoesNotExist()
        }
    }

    @Test fun instructionsAndAboutLinksOpenTheirPages() {
        launchMain().use {
            compose.clickText("Инструкция")
            compose.onNodeWithText("Гостю: как найти точку и зарядиться").assertExists()
            compose.clickText("← Назад")
            compose.clickText("О сервисе")
            compose.onNodeWithText("Для кого сервис").assertExists()
            compose.clickText("На карту")
            compose.onNodeWithText("Карта").assertIsSelected()
        }
    }
}
