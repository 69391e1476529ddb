package com.mivovo.stairlights

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.run.Phone
import com.mivovo.stairlights.stub.ControllerStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The Settings tab's colour grid, Speed slider and Mode select each reach the controller.
    @Test fun settingsReachTheController() {
        val c = ControllerStandIn("127.0.2.3", "Stairs-tB-Settings").start()
        try {
            Phone.settings(); System.setProperty("stairlights.broadcast", c.ip); Phone.joinWifi(c.ip)
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Connected")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Settings").performClick()

            // The swatches are the last 24 clickable nodes without text; swatch 10 is the tenth.
            val plain = rule.onAllNodes(hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config })
            // Worked index: with 30 such nodes, 30 - 24 + 9 = 15, which is the tenth of the last
            // 24. The expected value 10 is that swatch's number.
            plain[plain.fetchSemanticsNodes().size - 24 + 9].performScrollTo().performClick()
            rule.waitUntil(5_000) { 3 to 10 in c.commands }

            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
            rule.waitUntil(5_000) { 1 to 7 in c.commands }

            rule.onNodeWithText("Mode").performScrollTo().performClick()
            // The item labelled "3 Rainbow" must send the value 3.
            rule.onNodeWithText("3 Rainbow").performClick()
            rule.waitUntil(5_000) { 2 to 3 in c.commands }
        } finally {
            c.stop(); Phone.settings()
        }
    }
}
