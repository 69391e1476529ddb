package com.mivovo.stairlights

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.net.SavedStore
import com.mivovo.stairlights.run.Phone
import com.mivovo.stairlights.stub.ControllerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The chooser's jobs, end to end from MainActivity against stand-ins on 127.0.1.x. */
@RunWith(AndroidJUnit4::class)
class ChooserTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val stands = mutableListOf<ControllerStandIn>()
    /**
     * Tabs are told apart from other text by their Role semantics.
     */
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun stand(n: Int, name: String) = ControllerStandIn("127.0.1.$n", name).start().also { stands += it }
    // Wi-Fi with the given gateway; hotspot and broadcast settings point at the given (by default unused) addresses.
    private fun net(gateway: Int = 20, hotspot: Int = 21, bcast: Int = 99): Network {
        Phone.settings("127.0.1.$hotspot")
        System.setProperty("stairlights.broadcast", "127.0.1.$bcast")
        // The returned network is the home Wi-Fi that the hotspot test compares the process
        // binding against.
        return Phone.joinWifi("127.0.1.$gateway")
    }
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * sub = false demands the whole text, e.g. "v1.0" or a name that also appears inside longer
     * text.
     */
    private fun has(t: String, sub: Boolean = true) = rule.onAllNodes(hasText(t, substring = sub)).fetchSemanticsNodes().isNotEmpty()
    private fun wait(vararg t: String) = rule.waitUntil(20_000) { t.all { has(it) } }
    private fun tap(t: String, scroll: Boolean = true) =
        rule.onNode(hasText(t) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()
    /**
     * A tab's Text entries are joined with ", " into one label.
     */
    private fun tabs() = rule.onAllNodes(isTab).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    @After fun tearDown() {
        stands.forEach { runCatching { it.stop() } }
        Phone.settings()
    }

    @Test fun splashShowsVersionThenNotConnectedOnlyAfterGrace() {
        Phone.settings()
        launch().use {
            // With the clock held, the splash is checked at exact points: shown at the start, gone
            // at 2.6 s, and the not-connected notice only 2 s after that.
            rule.mainClock.autoAdvance = false
            assertTrue(has("v1.0", false))
            rule.mainClock.advanceTimeBy(2_600)
            assertFalse(has("v1.0", false))
            assertTrue(has("Looking for your controller…"))
            rule.mainClock.advanceTimeBy(2_000)
            assertTrue(has("Not connected to Wi-Fi"))
        }
    }

    @Test fun wifiOffShowsNoWifiScreen() {
        Phone.settings(); Phone.wifi(false)
        launch().use { wait("Wi-Fi is off", "Turn on Wi-Fi") }
    }

    @Test fun chooseManuallyThenGatewayAndHotspotProbesListBothAndSilentOneAgesOut() {
        net(gateway = 2, hotspot = 3)
        launch().use {
            rule.mainClock.autoAdvance = false
            rule.mainClock.advanceTimeBy(2_600)
            assertTrue(has("Looking for your controller…"))
            tap("Choose manually", scroll = false)
            // The clock runs freely again for the network waits.
            rule.mainClock.autoAdvance = true
            wait("Looking for controllers…")
            // Started after the chooser has opened, so only its repeated probes of the gateway and
            // hotspot addresses can find them.
            stand(2, "Stairs-Hall"); val b = stand(3, "Stairs-Cellar")
            wait("Found now · 2", "Stairs-Hall", "Stairs-Cellar")
            b.stop()
            // Up to 40 s for the silent Cellar to age out of the list.
            rule.waitUntil(40_000) { has("Found now · 1") }
            assertFalse(has("Stairs-Cellar")); assertTrue(has("Stairs-Hall")); assertFalse(has("Connected"))
        }
    }

    @Test fun oneFoundByUdpConnectsByItselfThenDashboardOfflineAndManualAddress() {
        // Saved at an old address with an old password, so both can be seen updated.
        SavedStore(ctx).remember("Stairs-Landing", "127.0.1.27", "oldpass")
        val c = stand(4, "Stairs-Landing")
        net(bcast = 4)
        launch().use { sc ->
            wait("Connected", "Stairs-Landing")
            assertEquals(listOf("Control", "Settings", "Device", "Wi-Fi"), tabs())
            // Remembered at its new address with the /qrinfo password.
            rule.waitUntil(10_000) {
                // Compared whole, so the stale .27 entry must be replaced, not kept beside the new
                // one.
                SavedStore(ctx).all().map { listOf(it.name, it.ip, it.apPass) } == listOf(listOf("Stairs-Landing", "127.0.1.4", "12345678"))
            }
            // A sheet under its own header without tabs; Back closes it.
            rule.onNode(hasText("Wi-Fi") and isTab).performClick()
            tap("Show Connect QR")
            rule.waitUntil { tabs().isEmpty() }
            assertTrue(has("Stairs-Landing") && has("Connected"))
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitUntil { tabs().size == 4 }
            // ‹ goes back to the chooser; a tap on the found one verifies it and connects.
            tap("‹", scroll = false)
            wait("Found now · 1"); assertFalse(has("Connected"))
            tap("Stairs-Landing")
            wait("Connected")
            // Silent: Offline, and the notice leads back to the chooser, where a tap says why it can't connect.
            c.stop()
            wait("Offline", "Stairs-Landing is not answering")
            tap("Stairs-Landing is not answering")
            wait("Found now · 1"); tap("Stairs-Landing")
            // Found but silent: the tap explains instead of connecting.
            wait("Stairs-Landing is on this Wi-Fi but not answering the app")
            assertFalse(has("Connected"))
            // An address typed by hand.
            tap("Enter address manually")
            wait("192.168.1.42")
            // Typed into the only text field on screen.
            rule.onNode(hasSetTextAction()).performTextInput("127.0.1.24")
            tap("Open")
            wait("Nothing answered at 127.0.1.24 on this Wi-Fi.")
            stand(8, "Stairs-Attic")
            // Replaced, since the field still holds the previous address.
            rule.onNode(hasSetTextAction()).performTextReplacement("127.0.1.8")
            tap("Open")
            wait("Connected", "Stairs-Attic")
        }
    }

    @Test fun savedOnesProbedListedForgottenAndOpenedAtSavedAddress() {
        val store = SavedStore(ctx)
        // Remembered oldest first, so Porch is the newest.
        store.remember("Stairs-Gone", "127.0.1.22"); store.remember("Stairs-Late", "127.0.1.7")
        store.remember("Stairs-Garage", "127.0.1.6"); store.remember("Stairs-Porch", "127.0.1.5")
        val porch = stand(5, "Stairs-Porch"); val garage = stand(6, "Stairs-Garage")
        net()
        launch().use {
            // Both answers are held back until both probes are in, so they land together.
            synchronized(porch.status) { synchronized(garage.status) {
                rule.waitUntil(10_000) { "/peers" in porch.requests && "/peers" in garage.requests }
            } }
            // The count covers only the two that answer; Gone is listed with its last address.
            wait("Found now · 2", "Stairs-Porch", "Stairs-Garage", "not answering · last 127.0.1.22")
            assertFalse(has("Connected"))
            // Not on this Wi-Fi: asks to join its hotspot; Forget removes it.
            tap("Stairs-Gone")
            wait("Not on this Wi-Fi — asking to join Stairs-Gone's own hotspot")
            // Each saved row has its own Forget, so it is picked within Gone's row.
            rule.onNode(hasText("Forget") and hasAnyAncestor(hasText("Stairs-Gone"))).performScrollTo().performClick()
            rule.waitUntil { !has("Stairs-Gone", false) }
            // Store order is newest first, as remembered: Porch, Garage, Late.
            assertEquals(listOf("Stairs-Porch", "Stairs-Garage", "Stairs-Late"), store.all().map { it.name })
            // Answering at its saved address: opens there.
            stand(7, "Stairs-Late")
            tap("Stairs-Late")
            wait("Connected", "Stairs-Late")
            assertEquals(4, tabs().size)
        }
    }

    @Test fun joinsControllerHotspotThenSavedOneLeavesItAndRetries() {
        // Saved at .9, where nothing answers until later.
        SavedStore(ctx).remember("Stairs-Away", "127.0.1.9")
        val home = net()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        launch().use {
            // The app binds the process to the home Wi-Fi before the test goes on.
            rule.waitUntil(10_000) { cm.boundNetworkForProcess == home }
            wait("Join controller hotspot")
            tap("Join controller hotspot")
            wait("Waiting for you to allow…")
            // Allowing the request joins the controller's hotspot at .26.
            Phone.answerHotspot(true, "127.0.1.26")
            wait("On a controller's hotspot", "Leave hotspot")
            // The phone then drops its home Wi-Fi: the process stays bound to the hotspot.
            val hotspot = cm.boundNetworkForProcess
            // Picks the app's network callback by its class name containing "$start$" and reports
            // the home Wi-Fi lost.
            shadowOf(cm).networkCallbacks.first { it.javaClass.name.contains("\$start\$") }.onLost(home)
            assertEquals(hotspot, cm.boundNetworkForProcess)
            tap("Stairs-Away")
            // Tapping a saved one leaves the hotspot, so the notice goes away.
            rule.waitUntil(20_000) { !has("Leave hotspot") }
            // Started only after leaving, so the retry, not the first attempt, reaches it.
            stand(9, "Stairs-Away")
            wait("Connected", "Stairs-Away")
        }
    }
}
