/*
 * Runs the Launch test class under JUnit from a plain main, so a Robolectric-hosted run of the app
 * can be started as a program. Its printed lines are the output, and the process exit code is 0
 * only when every test passed. Launch's single test owns the stub server for the whole run. It
 * starts the server, writes the server's address into the app's token storage before the activity
 * launches, reads the screen, and stops the server at the end.
 */
package com.ralnozo.app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralnozo.app.MainActivity
import com.ralnozo.app.PlugShareApp
import com.ralnozo.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host part: Robolectric stands in for the device. Starts the stub server, points the app's
 * stored server address at it, launches MainActivity as a user would, prints the texts on the screen and writes a
 * screenshot to target/screenshot.png.
 */
fun main() {
    // Failure traces are printed before exiting, because System.exit ends the process at once.
    val result = JUnitCore.runClasses(Launch::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer().start()
        println("Stub server: ${server.baseUrl}")
        // This must happen before the launch, so that the activity's first requests already go to
        // the stub server.
        ApplicationProvider.getApplicationContext<PlugShareApp>().tokenStorage.apiBaseUrl = server.baseUrl
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Twenty rounds of a 100 ms sleep, main-looper idling and Compose idling give about two
        // seconds for work started by the activity to finish and be drawn.
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }
        println("Screen texts:")
        // The matcher accepts every node and reads the unmerged tree, so texts inside merged
        // buttons and rows are listed one by one.
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
        server.stop()
    }
}
