/*
 * Opens the live view from the Control tab against a ControllerStandIn and checks that it can be
 * left both by the system Back and by its own close button. The test lights three steps and marks
 * the controller active only after the connection is up, so the view must draw state that arrives
 * later. The controller sends one frame to each subscriber every 100 ms.
 */
package com.mivovo.stairlights

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.run.Phone
import com.mivovo.stairlights.stub.ControllerStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiveViewTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(t: String) = rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()

    // Control tab → "Live view ›" → the frame's lit steps over UDP; Back, then ✕ Close, return to the dashboard.
    @Test fun opensLiveViewFromControlTab() {
        val c = ControllerStandIn("127.0.3.2", "Stairs-Hall").start()
        try {
            Phone.settings(); System.setProperty("stairlights.broadcast", c.ip); Phone.joinWifi(c.ip)
            rule.waitUntil(60_000) { shown("Connected") }
            // 0b111 lights steps 1 to 3; with sc at its default of 24, the view reads "3 of 24
            // steps lit".
            c.status["sm"] = 0b111; c.status["act"] = 1
            rule.onNodeWithText("Live view ›").performScrollTo().performClick()
            rule.waitUntil(30_000) { shown("3 of 24 steps lit") && shown("UDP") }
            // Back goes through the dispatcher on the UI thread. Afterwards the dashboard's link
            // must return and the view's title must be gone.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitUntil(10_000) { shown("Live view ›") && !shown("Live View") }
            rule.onNodeWithText("Live view ›").performScrollTo().performClick()
            rule.waitUntil(10_000) { shown("Live View") }
            rule.onNodeWithText("✕ Close").performClick()
            rule.waitUntil(10_000) { shown("Connected") && shown("Live view ›") && !shown("Live View") }
        } finally {
            c.stop(); Phone.settings()
        }
    }
}
