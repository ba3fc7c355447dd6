package com.ralnozo.app.account

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralnozo.app.MainActivity

fun launchMain(intent: Intent? = null): ActivityScenario<MainActivity> =
    ActivityScenario.launch(intent ?: Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))

/** Waits (network calls run off the main thread) until a node with the text exists, then for idle. */
fun ComposeTestRule.waitText(text: String, substring: Boolean = false) {
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
}

fun ComposeTestRule.clickText(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
    waitForIdle()
}

fun ComposeTestRule.typeInto(label: String, value: String) {
    onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)
}

/** A bottom bar item, by its label (the bar does not scroll). */
fun ComposeTestRule.tab(label: String) {
    onNodeWithText(label).performClick()
    waitForIdle()
}
