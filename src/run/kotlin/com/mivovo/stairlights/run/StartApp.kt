package com.mivovo.stairlights.run

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.MainActivity
import com.mivovo.stairlights.stub.startStandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity under Robolectric against controller stand-ins on loopback, doing
 * the phone's part (see [Phone]) and no more. It prints the screen's text whenever it changes,
 * saves target/screen.png where Robolectric's native graphics loads, and takes a user's steps,
 * separated by ';' or new lines: `tap TEXT` (or a slider's label), `type TEXT=VALUE` (the field showing a placeholder
 * or text), `back`, `wait SECONDS`. Started by surefire (README):
 *   -Dcontrollers="Name@127.0.0.2 Name2@127.0.0.3" -Dsteps="wait 8; tap Name" -Dseconds=20
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private var lastScreen = ""
    private var pngFailed = false

    @Test fun run() {
        val specs = System.getProperty("controllers", "Stairs-Hall@127.0.0.2 Stairs-Cellar@127.0.0.3")
            .split(' ').filter { it.isNotBlank() }
        val standIns = startStandIns(specs)
        try {
            // The hotspot's address points at loopback, where no controller answers.
            Phone.settings(hotspot = "127.0.0.1")
            Phone.joinWifi(standIns.first().ip)
            val steps = System.getProperty("steps", "").split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            for (step in steps) {
                println(">>> $step")
                val arg = step.substringAfter(' ', "").trim()
                when (step.substringBefore(' ').lowercase()) {
                    "tap" -> node((hasText(arg) and hasClickAction()) or hasContentDescription(arg)).run { runCatching { performScrollTo() }; performClick() }
                    "type" -> node(hasSetTextAction() and hasText(arg.substringBefore('='))).run {
                        performTextClearance(); performTextInput(arg.substringAfter('=')) }
                    "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> runFor(arg.toDouble())
                    else -> println("unknown step: $step")
                }
                show()
            }
            runFor(System.getProperty("seconds", if (steps.isEmpty()) "60" else "5").toDouble())
        } finally {
            standIns.forEach { it.stop() }
        }
    }

    /** Lets the app run by itself for [seconds], printing the screen whenever it changes. */
    private fun runFor(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        rule.waitUntil((seconds * 1000).toLong() + 10_000) { show(); System.currentTimeMillis() >= end }
    }

    /** The first element showing [matcher], once it appears (up to 20 s). */
    private fun node(matcher: SemanticsMatcher) = run {
        rule.waitUntil(20_000) { show(); rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher).onFirst()
    }

    private fun show() {
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }
        val screen = texts.joinToString("\n")
        if (screen == lastScreen) return
        lastScreen = screen
        println("---- screen ----\n$screen")
        if (pngFailed) return
        runCatching {
            rule.activityRule.scenario.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }.onFailure { pngFailed = true; println("(no PNG: ${it.message})") }
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            n.children.flatMap { texts(it) }
}
