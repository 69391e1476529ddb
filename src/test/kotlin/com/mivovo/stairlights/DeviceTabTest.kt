/*
 * Exercises the Device tab against a ControllerStandIn built fresh for every test, since it is
 * created as a field of each test instance. It is stopped in down, so the next instance can bind
 * the same address. Each test seeds status through open and connects. It then either taps controls
 * and waits for (code, value) pairs in commands, or checks the URIs in requests. The helpers poll
 * the semantics tree with timeouts instead of sleeping. settle uses the steady stream of status
 * polls as a clock to prove that a command was not sent.
 */
package com.mivovo.stairlights

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.run.Phone
import com.mivovo.stairlights.stub.ControllerStandIn
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeviceTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ControllerStandIn(IP, "Stairs-Hall", listOf("Stairs-Cellar" to PEER)).start()

    @After fun down() { c.stop(); Phone.settings() }

    // Connects to the stand-in (status set up beforehand) and opens the Device tab.
    private fun open(vararg st: Pair<String, Any>) {
        c.status.putAll(st)
        Phone.settings(); System.setProperty("stairlights.broadcast", IP); Phone.joinWifi(IP)
        await("Connected")
        rule.onNodeWithText("Device").performClick()
        await("Controllers")
    }
    /**
     * sub is passed on as hasText's substring flag; with false the node's text must match whole.
     */
    private fun has(t: String, sub: Boolean = false) = rule.onAllNodes(hasText(t, sub)).fetchSemanticsNodes().isNotEmpty()
    private fun await(t: String, sub: Boolean = false) = rule.waitUntil(20_000) { has(t, sub) }
    /**
     * onNode needs exactly one match, so a tap text must be unique on screen at the moment it is
     * tapped.
     */
    private fun tap(t: String, sub: Boolean = false) { await(t, sub); rule.onNode(hasText(t, sub)).performScrollTo().performClick() }
    private fun sent(code: Int, v: Int) = rule.waitUntil(10_000) { (code to v) in c.commands }
    private fun count(code: Int) = c.commands.count { it.first == code }
    /**
     * Finds an editable node whose text matches. The refused-licence test finds its field again by
     * the code typed into it.
     */
    private fun field(hint: String) = rule.onNode(hasSetTextAction() and hasText(hint))
    // Lets a few status polls go by, so a command sent by mistake would have arrived.
    private fun settle() { val n = c.requests.size; rule.waitUntil(10_000) { c.requests.size >= n + 3 } }

    @Test fun switchesToAPeer() {
        open()
        // The peer starts only after the first controller is connected. Its name and address come
        // from c's peers list, which /peers returns.
        val p = ControllerStandIn(PEER, "Stairs-Cellar").start()
        try {
            rule.onNodeWithText("This controller: Stairs-Hall · $IP").assertExists()
            await("Switch to Stairs-Cellar")
            tap("Switch to Stairs-Cellar")
            await("Stairs-Cellar")
            // After the switch, no node may still carry the first controller's name.
            assertFalse(has("Stairs-Hall"))
        } finally { p.stop() }
    }

    @Test fun hardwareAndInstallSelectsSend() {
        open()
        tap("Strip Type"); rule.onNodeWithText("WS2815").performClick(); sent(14, 4)
        tap("Install Type"); rule.onNodeWithText("2 STEP - strip cut per stair").performClick(); sent(32, 2)
        assertEquals(4, c.status["st"]); assertEquals(2, c.status["it"])
    }

    @Test fun usageAndSensors() {
        open("wtd" to 7, "wtl" to 1234, "pu" to 14, "pl" to 250, "hs" to 12, "w" to 9)
        for (t in listOf("7", "1234", "3.5s / 0.0s", "12s", "~9 W", "Sensors", "OK")) rule.onNodeWithText(t).assertExists()
        // Set after the tab is showing, so the fault text appears only if later polls are read.
        c.status["hf"] = 2
        await("BOTTOM FAULT")
    }

    @Test fun stepCalibration() {
        open("mode" to 7)
        tap("Start"); sent(17, 0)
        await("Mark Step"); tap("Mark Step"); sent(19, 0)
        // The calibration Save comes before the licence card's.
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick(); sent(20, 0)
        await("1 steps saved", true)
        tap("Start"); await("Mark Step")
        tap("Cancel"); sent(21, 0)
        await("Start")
    }

    @Test fun weatherClockAndCity() {
        open("net" to 1, "ep" to 1_700_000_000, "wxc" to 61, "wxt" to 18, "hum" to 60, "wnd" to 12, "wdr" to 350)
        await("10:13 PM")
        rule.onNodeWithText("Tuesday, 14 Nov 2023").assertExists()
        rule.onNodeWithText("\ud83c\udf27\ufe0f Rain 18\u00B0C \u2022 \uD83D\uDCA760% \u2022 12km/h N").assertExists()
        tap("Set weather city")
        field("e.g. Katni").performTextInput("Katni")
        rule.onAllNodesWithText("Save")[0].performScrollTo().performClick()
        await("SAVED ✓")
        // /city stores c in cty, and the next poll must show the city after the bullet.
        assertTrue("/city?c=Katni" in c.requests)
        await("• Katni", true)
    }

    @Test fun firmwareUpload() {
        val f = File(createTempDirectory().toFile(), "fw.bin").apply { writeBytes(ByteArray(50_000) { it.toByte() }); deleteOnExit() }
        open()
        tap("Choose .bin file")
        // Answered as the system's picker does: a content Uri whose size and stream the resolver gives.
        rule.runOnUiThread { Phone.pick(rule.activity, f) }
        await("fw.bin")
        tap("Upload & Install")
        await("Installed ✓", true)
        assertTrue("/update?sz=50000" in c.requests)
    }

    @Test fun refusedLicenceKeepsCode() {
        open()
        tap("Save")
        field("Paste license code").performTextInput("BAD-1")
        tap("Save")
        await("Invalid code for this device")
        field("BAD-1").assertExists()
        // The empty tap sent nothing.
        assertEquals(listOf("/license?c=BAD-1"), c.requests.filter { it.startsWith("/license") })
    }

    @Test fun restartNeedsTwoTaps() {
        open()
        tap("Restart Controller"); await("TAP AGAIN TO RESTART")
        // Only the first tap has happened; after three more polls, code 13 must still be missing.
        settle(); assertEquals(0, count(13))
        tap("TAP AGAIN TO RESTART"); sent(13, 0)
        await("Restart Controller")
    }

    @Test fun factoryResetAfterCountdownOnly() {
        open()
        tap("Factory Reset"); await("TAP TO CANCEL · resetting in 10s")
        tap("TAP TO CANCEL", true); await("Factory Reset")
        rule.mainClock.advanceTimeBy(12_000)
        settle(); assertEquals(0, count(35))
        tap("Factory Reset"); rule.mainClock.advanceTimeBy(9_000)
        await("TAP TO CANCEL · resetting in 1s")
        assertEquals(0, count(35))
        rule.mainClock.advanceTimeBy(2_000); sent(35, 1234)
    }

    /**
     * Each test class binds its own loopback addresses, so their servers never share a port.
     */
    companion object { const val IP = "127.0.4.2"; const val PEER = "127.0.4.3" }
}
