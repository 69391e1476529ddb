/*
 * Drives MainActivity against a ControllerStandIn on a loopback address and checks, through the
 * commands log it keeps, that each kind of control sends the expected (code, value) pairs. The
 * controller starts with mode 7 and cal 1 already in its status, so the calibration controls exist
 * when the Device tab opens at the end. All steps share one connection and run in a fixed order.
 * The finally block stops the controller, which closes its HTTP server and sockets.
 */
package com.mivovo.stairlights

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.run.Phone
import com.mivovo.stairlights.stub.ControllerStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ControlTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Each kind of control, through the screens that use it: BigButton and tapDim taps, the Fill
    // Level slider's drag and lift-off, the Animation select, and the calibration HoldButton
    // (mode 7 shows it on the Device tab).
    @Test fun controlsReachTheController() {
        val c = ControllerStandIn("127.0.2.2", "Stairs-tB-Control").apply { status["mode"] = 7; status["cal"] = 1 }.start()
        try {
            Phone.settings(); System.setProperty("stairlights.broadcast", c.ip); Phone.joinWifi(c.ip)
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Connected")).fetchSemanticsNodes().isNotEmpty() }
            // Values of every command with this code, in arrival order; it is read again on each
            // call because commands keeps growing while the test runs.
            fun sent(code: Int) = c.commands.filter { it.first == code }.map { it.second }

            // Up must send code 8 with value 0. The check 8 to 0 in c.commands parses as (8 to 0)
            // in c.commands, because infix calls bind tighter than in.
            rule.onNodeWithText("Up").performScrollTo().performClick()
            rule.waitUntil(5_000) { 8 to 0 in c.commands }

            // Dragging sends the fill of pl (200) live; lift-off sends the last (largest) one + 1000.
            // (A drag that starts on the slider's very edge is not picked up here.)
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                .performScrollTo().performTouchInput { swipeRight(startX = width / 4f) }
            rule.waitUntil(5_000) { sent(15).any { it >= 1000 } }
            val (lift, live) = sent(15).partition { it >= 1000 }
            // Worked case: live fills of 200, 230 and 260 allow only lift = [1260]. A second
            // lift-off value, or one off by any amount, fails, and the message lists everything
            // sent with code 15.
            assertEquals(sent(15).toString(), listOf(live.max() + 1000), lift)
            rule.onNodeWithText("Exit Manual").performScrollTo().performClick()
            rule.waitUntil(5_000) { 16 to 0 in c.commands }

            rule.onNodeWithText("Animation").performScrollTo().performClick()
            rule.onNodeWithText("3 Plasma").performClick()
            rule.waitUntil(5_000) { 31 to 3 in c.commands }

            rule.onNodeWithText("Device").performClick()
            val fwd = rule.onNodeWithContentDescription("Move marker forward one").performScrollTo()
            fwd.performTouchInput { down(center) }
            rule.mainClock.advanceTimeBy(1_000)
            fwd.performTouchInput { up() }
            // Steps of +1 (code 18, 1001) may arrive coalesced; they add up past the single press.
            rule.waitUntil(5_000) { sent(18).sumOf { it - 1000 } >= 3 }
        } finally {
            c.stop(); Phone.settings()
        }
    }
}
