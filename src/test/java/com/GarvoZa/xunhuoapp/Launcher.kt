package com.GarvoZa.xunhuoapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.StubServer

/**
 * The start (README, "Start"): plays the phone's part. It starts the stand-in server, launches
 * MainActivity as the launcher icon does (Robolectric builds the manifest's Application first),
 * gives the splash a few seconds, and prints what the screen shows: its text and its semantics
 * tree; on x86 also target/screenshots/start.png. Not a test (surefire's default names leave it
 * out): `mvn -o -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(Launcher.Runner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Launcher {
    /** Robolectric with native graphics on x86, for the PNG; Arm has no native graphics library. */
    class Runner(c: Class<*>) : RobolectricTestRunner(c) {
        companion object {
            init { if (X86) System.setProperty("robolectric.graphicsMode", "NATIVE") }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun start() {
        println("stand-in server: " + StubServer.shared().baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(50) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.mainClock.advanceTimeBy(100)
            }
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
            val text = roots.fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")
            scenario.onActivity { activity ->
                println("route: " + activity.navRef?.currentDestination?.route)
                println("text: $text")
                println(roots.printToString(maxDepth = Int.MAX_VALUE))
                if (X86) {
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: $png")
                }
            }
        }
    }

    companion object {
        val X86 = System.getProperty("os.arch") in setOf("amd64", "x86_64", "x86")
    }
}
