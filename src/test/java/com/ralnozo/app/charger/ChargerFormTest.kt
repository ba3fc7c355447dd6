/*
 * Drives the charger create, edit and delete forms through MainActivity under Robolectric and
 * checks each result twice: on screen, then by reading the saved record back through Repositories
 * with runBlocking. Each test signs in first and launches the activity itself. Helpers find form
 * fields by label, answer the photo picker's result intent with PNG files written to the cache
 * directory, and deliver a map pick through the page's JavaScript bridge. The third test checks
 * that a form the server refuses stays open and creates nothing.
 */
package com.ralnozo.app.charger

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnozo.app.MainActivity
import com.ralnozo.app.StubRule
import com.ralnozo.app.data.Repositories
import com.ralnozo.app.map.callBridge
import com.ralnozo.app.map.findWebView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChargerFormTest {
    private val stub = StubRule()
    private val compose = createEmptyComposeRule()
    /**
     * The stub rule wraps the compose rule, so its setup runs before the compose rule's and its
     * teardown after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Writes a blank 16×12 RGB PNG called name.png into the app cache directory and returns the
     * file; a second call with the same name overwrites it.
     */
    private fun png(name: String) = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "$name.png")
        .also { ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * Text plus the set-text action picks the editable field and not a plain label with the same
     * words; onNode fails if more than one field matches.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    /**
     * There is one comment field per selected photo, in screen order, so counting them tells when
     * photos have loaded or been removed.
     */
    private fun comments() = compose.onAllNodes(hasText("Комментарий") and hasSetTextAction())
    /**
     * Polls for up to 10 seconds until some node shows the text, or contains it when substring is
     * true; waitUntil throws if that time runs out.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Signing in before launch means the activity starts with an owner session already present.
     */
    private fun launchAsOwner(): ActivityScenario<MainActivity> {
        stub.login("owner@example.com", "owner123")
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * From the start screen, opens the about page and scrolls to the owner entry, which opens an
     * empty create form.
     */
    private fun openCreateForm() {
        compose.onNodeWithText("О сервисе").performClick()
        compose.onNodeWithText("Стать владельцем точки").performScrollTo().performClick()
    }

    /** Answers the photo picker's intent with these files, as the system picker would. */
    private fun pickImages(scenario: ActivityScenario<MainActivity>, vararg files: File) {
        compose.onNodeWithText("+ Добавить фото").performScrollTo().performClick()
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            // The first file starts the ClipData with an empty label and the rest are added as
            // items, so all the files arrive as one multi-select result.
            val clip = ClipData.newRawUri("", Uri.fromFile(files[0]))
            files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
            // receiveResult pairs the answer with the intent the activity started, so its result
            // callback runs as if the picker had returned OK.
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
    }

    /**
     * The !! throws if no WebView is in the view tree, so the form's map has to be showing when
     * this is called.
     */
    private fun pickLocation(scenario: ActivityScenario<MainActivity>, lat: Double, lng: Double) =
        scenario.onActivity { callBridge(findWebView(it)!!, "onLocationPicked", lat, lng) }

    @Test
    fun createChargerWithTwoPhotos() {
        val scenario = launchAsOwner()
        openCreateForm()
        field("Название").performTextInput("Гараж на Садовой")
        field("Адрес").performTextInput("Садовая, 5")
        pickLocation(scenario, 55.7, 37.6)
        // Coordinates are shown with five decimals, so 55.7 reads 55.70000.
        compose.onNodeWithText("Координаты: 55.70000, 37.60000").assertExists()
        // Only Type 2 is tapped, yet the saved set is asserted below to also hold HOME_OUTLET.
        compose.onNodeWithText("Type 2").performScrollTo().performClick()
        // The first node reading 9 is taken; the assertions below expect a single plug row for day
        // 0, 9 to 10.
        compose.onAllNodesWithText("9")[0].performScrollTo().performClick()
        pickImages(scenario, png("a"), png("b"))
        // Waiting for both previews ensures that two comment fields exist before the first one is
        // filled in.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Выбранное фото").fetchSemanticsNodes().size == 2 }
        comments()[0].performScrollTo().performTextInput("У ворот")
        compose.onNodeWithText("Создать точку").performScrollTo().performClick()

        // The owner line appears on the detail screen that opens after a successful create.
        waitText("Владелец:", substring = true)
        compose.onNodeWithContentDescription("У ворот").assertExists()
        // The second photo has no comment, so it is found by this general description.
        compose.onNodeWithContentDescription("Фото точки зарядки").assertExists()
        // The list is searched by title to learn the new id, and getCharger then loads the full
        // record with its photos and availability.
        val saved = runBlocking { Repositories.getChargers(emptyMap()) }.single { it.title == "Гараж на Садовой" }
            .let { runBlocking { Repositories.getCharger(it.id) } }
        // Comments keep photo order, and the photo left without a comment is saved with an empty
        // string.
        assertEquals(listOf("У ворот", ""), saved.photos.map { it.comment })
        assertEquals(55.7, saved.lat()!!, 1e-9)
        assertEquals(setOf("HOME_OUTLET", "TYPE2"), saved.connector_types.toSet())
        assertEquals(listOf(listOf(0, 9, 10)), saved.availability.map { listOf(it.day_of_week, it.start_hour, it.end_hour) })
        assertEquals("plug", saved.availability.single().kind)

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Home loads its list again on return.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Гараж на Садовой")) }.isSuccess }
    }

    @Test
    fun editThenDeleteCharger() {
        stub.login("owner@example.com", "owner123")
        // Two photos with empty comments are uploaded to charger 1 before launch, so the edit form
        // opens with two comment fields.
        runBlocking { listOf(png("c"), png("d")).forEach { Repositories.uploadChargerPhoto(1, it, "") } }
        ActivityScenario.launch(MainActivity::class.java)
        waitText("Зарядка на Лесной")
        compose.onNodeWithText("Зарядка на Лесной").performClick()
        waitText("Править")
        compose.onNodeWithText("Править").performScrollTo().performClick()
        compose.waitUntil(10_000) { comments().fetchSemanticsNodes().size == 2 }

        field("Название").performTextReplacement("Зарядка на Лесной, 7")
        comments()[0].performScrollTo().performTextInput("Розетка слева")
        // There are several Удалить buttons, so index 1 is used; the wait for a single field and
        // the saved comment below show that the photo commented on is the one kept.
        compose.onAllNodesWithText("Удалить")[1].performScrollTo().performClick()
        compose.waitUntil(10_000) { comments().fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        waitText("Владелец:", substring = true)
        compose.onNodeWithText("Зарядка на Лесной, 7").assertExists()
        val edited = runBlocking { Repositories.getCharger(1) }
        assertEquals(listOf("Розетка слева"), edited.photos.map { it.comment })

        compose.onNodeWithText("Править").performScrollTo().performClick()
        waitText("Удалить точку")
        compose.onNodeWithText("Удалить точку").performScrollTo().performClick()
        // Limiting the match to the dialog presses the confirm button and not the form's button
        // with the same text.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        // After the delete the app returns to the list, where the other charger still shows.
        waitText("Розетка у дома")
        assertTrue(compose.onAllNodesWithText("Зарядка на Лесной, 7").fetchSemanticsNodes().isEmpty())
        // Loading the deleted id fails, so runCatching reports a failure.
        assertTrue(runCatching { runBlocking { Repositories.getCharger(1) } }.isFailure)
    }

    @Test
    fun refusedFormShowsTheServerMessage() {
        launchAsOwner()
        openCreateForm()
        // The title is left empty on purpose, so the server refuses the form.
        field("Адрес").performTextInput("Без названия, 1")
        compose.onNodeWithText("Создать точку").performScrollTo().performClick()
        // The server's error for the title field is shown as text that contains title:.
        waitText("title:", substring = true)
        // The create button is still on screen, so the form stayed open after the refusal.
        compose.onNodeWithText("Создать точку").assertExists()
        // The two chargers present at the start are still the only ones, so nothing was created.
        assertEquals(2, runBlocking { Repositories.getChargers(emptyMap()) }.size)
    }
}
