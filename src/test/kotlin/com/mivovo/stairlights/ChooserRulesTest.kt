/*
 * Tests the pieces the controller chooser builds on, one at a time: merging a sighting into the
 * found list, the UDP discovery probe, the HTTP probe, the saved-controller store, and openSaved's
 * check that a saved controller answers at its address under its own name. Each network test binds
 * its own loopback address and closes it in finally. The discovery test redirects the probe
 * through the stairlights.broadcast system property and restores the previous value afterwards.
 */
package com.mivovo.stairlights

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.net.Controller
import com.mivovo.stairlights.net.Discovery
import com.mivovo.stairlights.net.SavedController
import com.mivovo.stairlights.net.SavedStore
import com.mivovo.stairlights.net.WifiBinder
import com.mivovo.stairlights.stub.ControllerStandIn
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Rules the chooser rests on. Loopback addresses 127.0.1.30-39. */
@RunWith(AndroidJUnit4::class)
class ChooserRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun sawControllerReplacesByIpAndAppendsNewIp() {
        val found = mutableStateListOf(Controller("A", "10.0.0.1", 1), Controller("B", "10.0.0.2", 1))
        // A known ip replaces that entry in place, name and time included; a new ip is appended.
        sawController(found, Controller("A2", "10.0.0.1", 5))
        sawController(found, Controller("C", "10.0.0.3", 6))
        assertEquals(listOf(Controller("A2", "10.0.0.1", 5), Controller("B", "10.0.0.2", 1), Controller("C", "10.0.0.3", 6)), found.toList())
    }

    @Test fun onlySlc1RepliesBecomeControllersWithTheSendersIp() = runBlocking {
        // Hears the probe on .30 and answers from .31.
        val rx = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.1.30", Discovery.PORT)) }
        // Port 0 takes any free port; only the .31 address matters.
        val tx = DatagramSocket(InetSocketAddress("127.0.1.31", 0))
        val old = System.getProperty("stairlights.broadcast")
        System.setProperty("stairlights.broadcast", "127.0.1.30")
        try {
            thread {
                val p = DatagramPacket(ByteArray(64), 64)
                rx.receive(p)
                // Per the asserted list, only the last message becomes a controller, with its name
                // trimmed; a bare "SLC1|" with an empty name yields none.
                for (m in listOf("SLC1?", "hello", "SLC1|", "SLC1| Porch \n")) tx.send(DatagramPacket(m.toByteArray(), m.length, p.socketAddress))
            }
            val got = mutableListOf<Controller>()
            Discovery.probeOnce(ctx) { got += it }
            // The ip comes from the reply's sender, .31, not from the probe target, .30.
            assertEquals(listOf("Porch" to "127.0.1.31"), got.map { it.name to it.ip })
        } finally {
            rx.close(); tx.close()
            if (old == null) System.clearProperty("stairlights.broadcast") else System.setProperty("stairlights.broadcast", old)
        }
    }

    @Test fun probeHttpNamesAStatusOnlyControllerAndNullsSilence() = runBlocking {
        // Answers /status only; /peers is 404.
        val srv = HttpServer.create(InetSocketAddress("127.0.1.32", 80), 0).apply {
            createContext("/status") { it.sendResponseHeaders(200, 2); it.responseBody.use { o -> o.write("{}".toByteArray()) } }
            start()
        }
        try {
            // A /status answer with no name gives the name "Stair Lights"; the 404 from /peers
            // doesn't stop it.
            val c = Discovery.probeHttp("127.0.1.32")
            assertEquals("Stair Lights" to "127.0.1.32", c?.name to c?.ip)
            // Nothing listens on .33, so the probe returns null.
            assertNull(Discovery.probeHttp("127.0.1.33"))
        } finally { srv.stop(0) }
    }

    @Test fun savedStoreOrdersNewestFirstKeepsPasswordsHoldsEightAndForgets() {
        val s = SavedStore(ctx)
        // The sleeps keep the timestamps apart so the newest-first order is certain.
        s.remember("A", "10.0.0.1", "secret"); Thread.sleep(2)
        s.remember("B", "10.0.0.2"); Thread.sleep(2)
        // Remembering A again moves it first at the new ip and keeps its password since none is
        // given; B, saved without one, shows 12345678.
        s.remember("A", "10.0.0.9")
        assertEquals(listOf(listOf("A", "10.0.0.9", "secret"), listOf("B", "10.0.0.2", "12345678")),
            s.all().map { listOf(it.name, it.ip, it.apPass) })
        for (i in 1..9) { Thread.sleep(2); s.remember("n$i", "10.0.1.$i") }
        // Only eight are held: after n1..n9 the list is n9 down to n2, with A, B and n1 gone.
        assertEquals((9 downTo 2).map { "n$it" }, s.all().map { it.name })
        s.forget("n5")
        assertEquals(listOf("n9", "n8", "n7", "n6", "n4", "n3", "n2"), s.all().map { it.name })
    }

    @Test fun savedOneOpensOnlyWhenItsNameAnswersAtItsIp() = runBlocking {
        val porch = ControllerStandIn("127.0.1.34", "Stairs-Porch").start()
        try {
            val store = SavedStore(ctx); val binder = WifiBinder(ctx)
            val checking = mutableStateOf<String?>(null); val error = mutableStateOf(""); val autoTried = mutableStateOf(false)
            val found = mutableStateListOf<Controller>(); val saved = mutableStateOf(store.all()); val host = mutableStateOf<String?>(null)
            suspend fun open(name: String) = coroutineScope {
                // coroutineScope waits for everything openSaved launches in it, so the assertions
                // see the finished result.
                openSaved(this, binder, checking, error, autoTried, found, store, saved, host, SavedController(name, "127.0.1.34", "pw", 0))
            }
            open("Stairs-Hall")   // another controller answers there
            // A name mismatch adds nothing to found or the store and leaves host null.
            assertNull(host.value); assertTrue(found.isEmpty() && store.all().isEmpty())
            assertTrue(error.value.startsWith("Not on this Wi-Fi"))
            open("Stairs-Porch")
            assertEquals("127.0.1.34", host.value)
            assertEquals(listOf("Stairs-Porch"), store.all().map { it.name })
            // checking is cleared once the check ends.
            assertNull(checking.value)
        } finally { porch.stop() }
    }
}
