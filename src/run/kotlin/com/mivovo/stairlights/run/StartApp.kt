package com.mivovo.stairlights.run

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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
 * separated by ';' or new lines: `tap TEXT` (or a slider's label; else the first clickable element
 * whose text contains TEXT), `type TEXT=VALUE` (the field showing a placeholder or text),
 * `hold TEXT=SECONDS`, `touch X,Y` (in the PNG's pixels), `back`, `wait SECONDS`, and the phone's
 * and the controllers' part: `wifi on|off`, `hotspot allow|deny`, `pick FILE`, `unplug NAME`,
 * `plug NAME`. Started by surefire (README):
 *   -Dcontrollers="Name@127.0.0.2 Name2@127.0.0.3" -Dsteps="wait 8; tap Name" -Dseconds=20
 *   -Dhotspot=127.0.0.2 (the hotspot's address) -Dstatus="net=1 dl=1" (set on every stand-in)
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The rule launches MainActivity before run() starts, so every step acts on a live activity
     * and its Compose tree.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Text of the last printed screen; show compares against it so only changes are printed.
     */
    private var lastScreen = ""
    /**
     * Set after the first failed PNG save, so later changes print text only and drawing is not
     * tried again.
     */
    private var pngFailed = false

    @Test fun run() {
        // Each spec is one space-separated word, so a name can't contain a space; the default
        // yields two specs.
        val specs = System.getProperty("controllers", "Stairs-Hall@127.0.0.2 Stairs-Cellar@127.0.0.3")
            .split(' ').filter { it.isNotBlank() }
        // Only words containing '=' are kept, so "net=1 dl=1" becomes {net=1, dl=1}; "a=b=c" maps
        // a to "b=c" because the key ends at the first '='.
        val status = System.getProperty("status", "").split(' ').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val standIns = startStandIns(specs, status)
        try {
            // The hotspot's address points at loopback: at 127.0.0.1 no controller answers.
            val hotspot = System.getProperty("hotspot", "127.0.0.1")
            Phone.settings(hotspot)
            Phone.joinWifi(standIns.first().ip)
            // Steps split on ';' or a newline and blanks are dropped, so "wait 8;  ; tap Hall"
            // runs two steps.
            val steps = System.getProperty("steps", "").split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            for (step in steps) {
                println(">>> $step")
                // Everything after the first space, so a tap's text may contain spaces; a step
                // without a space gets an empty argument.
                val arg = step.substringAfter(' ', "").trim()
                // The verb is matched case-insensitively while the argument stays as typed; for
                // tap, an exact clickable text or a content description is preferred over the
                // substring fallback.
                when (step.substringBefore(' ').lowercase()) {
                    "tap" -> node((hasText(arg) and hasClickAction()) or hasContentDescription(arg),
                        hasText(arg, substring = true) and hasClickAction()).run { runCatching { performScrollTo() }; performClick() }
                    "type" -> node(hasSetTextAction() and hasText(arg.substringBefore('=')))
                        .performTextReplacement(arg.substringAfter('='))
                    "hold" -> node(hasText(arg.substringBefore('=')) or hasContentDescription(arg.substringBefore('='))).run {
                        // performScrollTo throws for a node with no scrollable parent; that is
                        // ignored so the press still happens.
                        runCatching { performScrollTo() }
                        // The finger stays down at the node's centre while runFor lets time pass,
                        // so "hold Up=1.5" is a 1500 ms press.
                        performTouchInput { down(center) }
                        runFor(arg.substringAfter('=').toDouble())
                        performTouchInput { up() }
                    }
                    "touch" -> rule.onAllNodes(isRoot()).onFirst().run {
                        // X and Y are window pixels as in the PNG; subtracting the root's window
                        // position turns them into the root-local offset that click expects.
                        val (x, y) = arg.split(',').map { it.trim().toFloat() }
                        val at = fetchSemanticsNode().positionInWindow
                        performTouchInput { click(Offset(x, y) - at) }
                    }
                    "wifi" -> Phone.wifi(arg == "on")
                    "hotspot" -> Phone.answerHotspot(arg == "allow", hotspot)
                    "pick" -> rule.activityRule.scenario.onActivity { Phone.pick(it, File(arg)) }
                    "unplug" -> standIns.first { it.name == arg }.stop()
                    "plug" -> standIns.first { it.name == arg }.start()
                    "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> runFor(arg.toDouble())
                    else -> println("unknown step: $step")
                }
                // Runs after every step, including unknown ones, and prints only if the text
                // changed.
                show()
            }
            // A final idle period: 60 s with no steps and 5 s after steps, unless seconds is set.
            runFor(System.getProperty("seconds", if (steps.isEmpty()) "60" else "5").toDouble())
        } finally {
            standIns.forEach { it.stop() }
        }
    }

    /** Lets the app run by itself for [seconds], printing the screen whenever it changes. */
    private fun runFor(seconds: Double) {
        // The deadline is wall-clock time; waitUntil gets 10 s extra so the condition ends it
        // rather than a timeout, e.g. 2.5 s gives end = now + 2500 and a 12500 ms limit.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        // Each poll lets the phone follow hotspot changes and prints the screen, so output appears
        // during the wait, not only at its end.
        rule.waitUntil((seconds * 1000).toLong() + 10_000) { Phone.followHotspot(); show(); System.currentTimeMillis() >= end }
    }

    /** The first element that the first of [matchers] to find any shows, once one appears (up to 20 s). */
    private fun node(vararg matchers: SemanticsMatcher) = run {
        // Matchers are tried in order, so an earlier matcher wins whenever both find something.
        val found = { matchers.firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() } }
        rule.waitUntil(20_000) { Phone.followHotspot(); show(); found() != null }
        // found() is evaluated again here, so the node comes from whichever matcher hits now.
        rule.onAllNodes(found()!!).onFirst()
    }

    private fun show() {
        // Text is gathered depth-first from every root, so dialogs and popups in their own windows
        // are included.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }
        val screen = texts.joinToString("\n")
        if (screen == lastScreen) return
        lastScreen = screen
        println("---- screen ----\n$screen")
        if (pngFailed) return
        // Any failure, such as createBitmap throwing for a zero-size view, turns PNG saving off
        // for the rest of the run.
        runCatching {
            rule.activityRule.scenario.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Overwritten on each change, so the file shows the latest screen; the path is
                // relative to the working directory.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }.onFailure { pngFailed = true; println("(no PNG: ${it.message})") }
    }

    /**
     * A text field contributes only its editable text in brackets, e.g. "[1234]", and not its Text
     * entries; other nodes contribute every Text entry, then their children follow.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            n.children.flatMap { texts(it) }
}
