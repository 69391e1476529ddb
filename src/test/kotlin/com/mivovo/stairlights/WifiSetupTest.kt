/*
 * Drives the Wi-Fi tab of MainActivity against a ControllerStandIn that offers one secured
 * network. It checks both what the screens show and the exact request URIs the controller
 * receives. Graphics are native for the whole class, so qrText can draw the window and decode the
 * shown QR with ZXing. Each test gets a new controller through the field; down stops it unless the
 * test already has, then calls Phone.settings. The join flow relies on the controller's timing: a
 * /wifisave for a listed network completes three seconds later, on its 100 ms tick.
 */
package com.mivovo.stairlights

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.mivovo.stairlights.net.SavedStore
import com.mivovo.stairlights.run.Phone
import com.mivovo.stairlights.stub.ControllerStandIn
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

// Native graphics, so the QR drawn on screen can be captured and decoded.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class WifiSetupTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val c = ControllerStandIn(IP, "Stairs-Hall", networks = listOf(Triple("HomeNet", -55, true))).start()
    /**
     * Cleared by the test that stops c early, so down does not stop it a second time.
     */
    private var up = true

    @After fun down() { if (up) c.stop(); Phone.settings() }

    // Connects to the stand-in (status set up beforehand) and opens the Wi-Fi tab.
    private fun open(vararg st: Pair<String, Any>) {
        c.status.putAll(st)
        Phone.settings(); System.setProperty("stairlights.broadcast", IP); Phone.joinWifi(IP)
        await("Connected")
        rule.onNodeWithText("Wi-Fi").performClick()
        await("Show Connect QR")
    }
    private fun has(t: String, sub: Boolean = false) = rule.onAllNodes(hasText(t, sub)).fetchSemanticsNodes().isNotEmpty()
    private fun await(t: String, sub: Boolean = false) = rule.waitUntil(20_000) { has(t, sub) }
    private fun tap(t: String) { await(t); rule.onNode(hasText(t)).performScrollTo().performClick() }
    private fun field(hint: String) = rule.onNode(hasSetTextAction() and hasText(hint))

    @Test fun tabFactsAndDisplayWifi() {
        open("dl" to 1)
        for (t in listOf("Hotspot", "Offline", "Auto", "Set Up Home Wi-Fi")) rule.onNodeWithText(t).assertExists()
        tap("Set the display's Wi-Fi")
        field("Network name (SSID)").performTextInput(" Upstairs ")
        field("Password").performTextInput("pw 1")
        tap("Send to Display")
        await("Sent ✓ display joining Upstairs")
        // The spaces around the SSID are trimmed, and the space in the password is form-encoded as
        // +.
        assertEquals(listOf("/dwifi?s=Upstairs&p=pw+1"), c.requests.filter { it.startsWith("/dwifi") })
        // Status changes after the tab is open, so the tab must update from later polls and drop
        // its setup button once on the home network.
        c.status.putAll(mapOf("ap" to 0, "wnm" to "HomeNet", "net" to 1, "cty" to "Katni"))
        await("HomeNet")
        for (t in listOf("Online", "Katni")) rule.onNodeWithText(t).assertExists()
        assertFalse(has("Set Up Home Wi-Fi"))
    }

    @Test fun setupJoinsAndDoneSavesAddress() {
        open()
        tap("Set Up Home Wi-Fi")
        await("HomeNet")
        // Disabled until a network is chosen and a password is typed.
        rule.onNodeWithText("Save & Connect").assertIsNotEnabled()
        tap("HomeNet")
        field("Wi-Fi password").performTextInput("secret99")
        rule.onNodeWithText("Save & Connect").assertIsEnabled().performScrollTo().performClick()
        await("IP $IP")
        assertEquals(2, rule.onAllNodes(hasText("Connected")).fetchSemanticsNodes().size)
        // Exactly one save is allowed; a repeated request would make two.
        assertEquals(1, c.requests.count { it == "/wifisave?j=1&s2=HomeNet&p=secret99" })
        // An older address, which Done must replace with the one the controller reported.
        val store = SavedStore(rule.activity)
        store.remember("Stairs-Hall", "127.0.4.99")
        tap("Done")
        await("Found now", true)
        assertEquals(IP, store.all().single { it.name == "Stairs-Hall" }.ip)
    }

    @Test fun refusedJoinKeepsWhatWasTyped() {
        open()
        tap("Set Up Home Wi-Fi"); await("HomeNet")
        tap("Not listed?")
        // Attic is not among c's networks, so /wifisave answers ok 0.
        field("Wi-Fi name (SSID)").performTextInput("Attic")
        field("Wi-Fi password").performTextInput("pw")
        tap("Save & Connect")
        await("Not connected")
        rule.onNodeWithText("The controller did not accept the request.").assertExists()
        tap("Try again")
        await("Save & Connect")
        field("Attic").assertExists()
        // The two-character password comes back masked as two dots.
        field("••").assertExists()
    }

    @Test fun forgetWifi() {
        // Saves HomeNet directly over HTTP before the app opens. The test then waits for the
        // controller's tick to finish the join and set wnm.
        URL("http://$IP/wifisave?j=1&s2=HomeNet&p=x").readText()
        rule.waitUntil(10_000) { c.status["wnm"] == "HomeNet" }
        open()
        tap("Set Up Home Wi-Fi")
        await("Currently saved: HomeNet")
        tap("Forget Wi-Fi (hotspot only)")
        rule.waitUntil(10_000) { "/wifisave?j=1&clr=1" in c.requests }
        await("Show Connect QR")
    }

    @Test fun qrShowsTheHotspot() {
        open()
        tap("Show Connect QR")
        // iotstair- followed by the lowercased letters and digits of Stairs-Hall.
        await("iotstair-stairshall")
        rule.onNodeWithText("12345678").assertExists()
        await("Point another phone's camera", true)
        // The spinner gives way to the code once it is encoded.
        rule.waitUntil(10_000) { rule.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        assertEquals("WIFI:T:WPA;S:iotstair-stairshall;P:12345678;;", qrText(rule.activity.window.decorView))
    }

    @Test fun qrWarnsWhenHotspotOff() {
        // /qrinfo passes ap as on, so ap 0 makes the warning show.
        open("ap" to 0)
        tap("Show Connect QR")
        await("The hotspot is OFF right now", true)
    }

    @Test fun qrUnavailableWhenControllerSilent() {
        open()
        // Stopped after connecting, so the QR request gets no answer.
        c.stop(); up = false
        tap("Show Connect QR")
        await("QR unavailable — the controller did not answer.")
    }

    companion object {
        const val IP = "127.0.4.4"
        /**
         * Matches an indeterminate progress indicator, the spinner shown while the QR is pending.
         */
        val spinner = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

        // Draws the view into a bitmap (on the main thread) and reads the code back from its pixels.
        fun qrText(v: View): String {
            // Sized to the view; a view not yet laid out has zero size, and createBitmap then
            // throws.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            InstrumentationRegistry.getInstrumentation().runOnMainSync { v.draw(Canvas(bmp)) }
            val argb = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            // TRY_HARDER makes ZXing search harder for a code anywhere in the whole window. ZXing
            // throws when it finds none, which fails the test.
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, argb))),
                mapOf(DecodeHintType.TRY_HARDER to true)).text
        }
    }
}
