/*
 * Tests the Wi-Fi screens and the Api parser against a plain HttpServer, not the full controller,
 * so each test can serve exactly the JSON it needs. The server lives for the whole class on port
 * 80 of one loopback address. It answers any path from the shared bodies map. Screens are composed
 * on their own with createComposeRule, each with an AppState that is remembered across
 * recompositions.
 */
package com.mivovo.stairlights

import android.view.View
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.net.Api
import com.mivovo.stairlights.net.QrInfo
import com.mivovo.stairlights.net.WifiNet
import com.mivovo.stairlights.ui.QrScreen
import com.mivovo.stairlights.ui.WifiSetupScreen
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

// Crafted answers from a tiny server: path -> body.
@RunWith(AndroidJUnit4::class)
class WifiRulesTest {
    @get:Rule val rule = createComposeRule()

    @Test fun barsThresholds() {
        // Builds {"n":[{"s":"n-55","r":-55,"e":0},...]}. Each pair of strengths sits on either
        // side of a bar threshold: -55 shows full, -56 and -67 three bars, -68 and -78 two, and
        // -79 one.
        bodies["/scan"] = listOf(-55, -56, -67, -68, -78, -79)
            .joinToString(",", "{\"n\":[", "]}") { "{\"s\":\"n$it\",\"r\":$it,\"e\":0}" }
        rule.setContent {
            val ctx = LocalContext.current
            val s = rememberCoroutineScope()
            WifiSetupScreen(remember { AppState(ctx, s, IP) }, {}, {})
        }
        // n-79 is the last row, so once it shows all six are listed.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("n-79")).fetchSemanticsNodes().isNotEmpty() }
        for ((r, b) in listOf(-55 to "▂▄▆█", -56 to "▂▄▆_", -67 to "▂▄▆_", -68 to "▂▄__", -78 to "▂▄__", -79 to "▂___"))
            // Both hasText matchers must hold on one node, which ties each bar string to its
            // network.
            rule.onNode(hasText("n$r") and hasText(b)).assertExists()
    }

    // The QR is drawn with native graphics and read back, so its payload is what a camera reads.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun qrEscapesSpecialCharacters() {
        // Raw JSON with ; : , " and \ inside the strings; the expected payload backslash-escapes
        // each of them.
        bodies["/qrinfo"] = """{"ssid":"Home;Net","pass":"a:b,c\"d\\e"}"""
        var view: View? = null
        rule.setContent {
            view = LocalView.current
            val ctx = LocalContext.current
            val s = rememberCoroutineScope()
            QrScreen(remember { AppState(ctx, s, IP) }) {}
        }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Home;Net")).fetchSemanticsNodes().isNotEmpty() }
        // Waits for the indeterminate spinner to go, so the code is drawn before its pixels are
        // read.
        rule.waitUntil(10_000) { rule.onAllNodes(WifiSetupTest.spinner).fetchSemanticsNodes().isEmpty() }
        assertEquals("""WIFI:T:WPA;S:Home\;Net;P:a\:b\,c\"d\\e;;""", WifiSetupTest.qrText(view!!))
    }

    @Test fun apiToleratesMissingAndBadFields() = runBlocking {
        val api = Api(IP)
        // Expected results: a missing n gives an empty list and a missing cur an empty name.
        // Malformed JSON gives null, an empty wifistat object gives its zero values, and a qrinfo
        // without on gives true as its third field.
        bodies["/scan"] = "{\"cur\":\"Home\"}"
        assertEquals(emptyList<WifiNet>() to "Home", api.scan())
        bodies["/scan"] = "{\"n\":[{\"s\":\"A\",\"r\":-50,\"e\":1}]}"
        assertEquals(listOf(WifiNet("A", -50, true)) to "", api.scan())
        bodies["/scan"] = "{oops"
        assertNull(api.scan())
        bodies["/wifistat"] = "{}"
        assertEquals(Triple(false, "", 0L), api.wifiStat())
        bodies["/qrinfo"] = "{\"ssid\":\"s\",\"pass\":\"p\"}"
        assertEquals(QrInfo("s", "p", true), api.qrInfo())
    }

    companion object {
        const val IP = "127.0.4.9"
        /**
         * Shared by every test in the class and read on the server's thread, hence a concurrent
         * map. A path set by one test stays set for the tests after it.
         */
        val bodies = java.util.concurrent.ConcurrentHashMap<String, String>()
        private var server: HttpServer? = null

        @BeforeClass @JvmStatic fun up() {
            // A backlog of 0 lets HttpServer use the system default.
            server = HttpServer.create(InetSocketAddress(IP, 80), 0).apply {
                createContext("/") { ex ->
                    val b = (bodies[ex.requestURI.path] ?: "").toByteArray()
                    ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
                }
                start()
            }
        }

        @AfterClass @JvmStatic fun down() { server?.stop(0) }
    }
}
