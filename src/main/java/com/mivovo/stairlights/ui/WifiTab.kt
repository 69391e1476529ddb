/*
 * Builds the Wi-Fi tab from the controller's live status in AppState, showing connection details,
 * a setup action or reset instructions, a QR button and, when a display is reported, a form for
 * the display's own Wi-Fi. Hotspot setup and QR taps go to the caller through callbacks. Sending
 * display credentials runs the suspend API call on a composition-scoped coroutine and keeps its
 * result as local state that drives the message shown under the form.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivovo.stairlights.AppState

import kotlinx.coroutines.launch

@Composable
fun WifiTab(app: AppState, onWifiSetup: () -> Unit, onQr: () -> Unit) {
    val live = app.live
    val scope = rememberCoroutineScope()

    SectionHeader("Connection")
    GlassCard {
        // Hotspot mode wins over any name: ap nonzero always shows "Hotspot". With ap 0, an empty
        // wnm falls back to "Home Wi-Fi", and a wnm of "Attic" shows "Attic".
        ListRow { RowLabel("Network"); RowValue(if (live.ap != 0) "Hotspot" else if (live.wnm.isEmpty()) "Home Wi-Fi" else live.wnm) }
        CardDivider()
        // Nonzero net shows "Online" in green; zero shows "Offline" dimmed.
        ListRow { RowLabel("Internet"); RowValue(if (live.net != 0) "Online" else "Offline", if (live.net != 0) T.grn else T.dim) }
        CardDivider()
        ListRow { RowLabel("Weather city"); RowValue(live.cty.ifEmpty { "Auto" }) }
    }

    SectionHeader("Setup")
    GlassCard {
        // The tappable setup action appears only in hotspot mode. Otherwise the card explains that
        // the controller must be reset and set up again from the hotspot.
        if (live.ap != 0) {
            Box(Modifier.fillMaxWidth().clickableNoRipple(onWifiSetup).padding(horizontal = 16.dp, vertical = 13.dp), contentAlignment = Alignment.Center) {
                Text("Set Up Home Wi-Fi", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = T.font, color = T.link)
            }
        } else {
            StackRow { Text("Your controller is connected to home Wi-Fi. To move it to a different network, reset its Wi-Fi (hold the button ~10 s), then join the “StairLights” hotspot and set it up again.", fontSize = 13.5.sp, fontFamily = T.font, lineHeight = 20.sp, color = T.dim) }
        }
    }

    Spacer(Modifier.height(10.dp))

    // Connect QR, always available
    GlassCard {
        Box(Modifier.fillMaxWidth().clickableNoRipple(onQr).padding(horizontal = 16.dp, vertical = 13.dp), contentAlignment = Alignment.Center) {
            Text("Show Connect QR", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = T.font, color = T.link)
        }
    }

    // Display's own Wi-Fi, shown only when the status reports a display
    if (live.dl != 0) {
        // These states are remembered inside the dl branch, so if dl drops to 0 they leave
        // composition and are lost. Typed values and the last message start empty when the section
        // returns.
        var ssid by remember { mutableStateOf("") }
        var pass by remember { mutableStateOf("") }
        var msg by remember { mutableStateOf("") }
        var msgOk by remember { mutableStateOf(true) }
        // Prefill from what the display last reported.
        LaunchedEffect(live.dw) { if (ssid.isEmpty()) ssid = live.dw }
        var showDw by remember { mutableStateOf(false) }
        SectionHeader("Display Wi-Fi")
        FoldLink("Set the display's Wi-Fi", showDw) { showDw = !showDw }
        if (showDw) {
            Spacer(Modifier.height(10.dp))
            GlassCard {
                StackRow {
                    FieldLabel("Router nearest the display", if (live.dw.isNotEmpty()) "now: ${live.dw}" else null, 6)
                    TextInput(ssid, { ssid = it }, "Network name (SSID)", Modifier.fillMaxWidth(), 15)
                    Spacer(Modifier.height(8.dp))
                    TextInput(pass, { pass = it }, "Password", Modifier.fillMaxWidth(), 15, true)
                    Spacer(Modifier.height(10.dp))
                    TintButton("Send to Display", Modifier.fillMaxWidth()) {
                        scope.launch {
                            // Only the name is trimmed; the password is sent exactly as typed. A
                            // blank name is sent as an empty string, which the caption below
                            // describes as sharing the controller's Wi-Fi.
                            val ok = app.api.displayWifi(ssid.trim(), pass)
                            // A false result always gives the red "not connected" text. A true
                            // result with a blank name reports a clear, and otherwise reports the
                            // trimmed name, e.g. " Den " becomes "joining Den".
                            msgOk = ok; msg = if (ok) (if (ssid.isBlank()) "Cleared ✓ sharing controller Wi-Fi" else "Sent ✓ display joining ${ssid.trim()}") else "Display not connected -- bring it near first"
                        }
                    }
                    // Nothing shows until the first send sets msg.
                    if (msg.isNotEmpty()) { Spacer(Modifier.height(9.dp)); Caption(msg, if (msgOk) T.grn else T.redText) }
                    Spacer(Modifier.height(8.dp))
                    Caption("Set this up with the display nearby, then move it near that router. Leave the name empty to share the controller's Wi-Fi.", T.dim)
                }
            }
        }
    }
}
