/*
 * Shows a full-screen prompt that the phone has no Wi-Fi link, with the wording and buttons chosen
 * by wifiOff. The screen holds no state of its own: it reads wifiOff, hotspotJoining and
 * hotspotError from the caller and only passes taps on to the two callbacks. The caller must
 * update the joining flag and the error text to change what is shown. The hotspot controls appear
 * only when Wi-Fi is on but not connected.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The "no Wi-Fi" screen: explains that the controller is only reachable on the
 * local network, and offers both ways out — turning Wi-Fi on, and joining the
 * controller's own hotspot.
 */
@Composable
internal fun NoWifiScreen(
    wifiOff: Boolean,
    hotspotJoining: Boolean,
    hotspotError: String,
    onTurnOnWifi: () -> Unit,
    onJoinHotspot: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the weighted one below share the leftover height equally, so the
        // logo-to-buttons block stays vertically centred whatever the screen height, with the
        // footer kept under it.
        Spacer(Modifier.weight(1f))
        Logo(64)
        Spacer(Modifier.height(18.dp))
        Text("Stair Lights", color = T.fg, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = T.font)
        Text("by IoT Electronics", color = T.mut, fontSize = 12.sp, fontFamily = T.font)
        Spacer(Modifier.height(36.dp))
        // "!" in a soft circle.
        Box(
            Modifier.size(56.dp).clip(CircleShape).background(T.org.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) { Text("!", color = T.org, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = T.font) }
        Spacer(Modifier.height(16.dp))
        Text(if (wifiOff) "Wi-Fi is off" else "Not connected to Wi-Fi", color = T.fg, fontSize = 20.sp,
            fontWeight = FontWeight.Bold, fontFamily = T.font, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Caption(if (wifiOff)
            "The controller is on your local network, so this app needs Wi-Fi switched on. Mobile data cannot reach it."
        else
            "Join your home Wi-Fi, or the controller's own hotspot (hold MINUS + OK on the controller to start it).",
            T.dim, Modifier.fillMaxWidth())
        Spacer(Modifier.height(26.dp))
        // Both labels call the same callback, so the caller has to decide whether to enable the
        // radio or open settings.
        TintButton(if (wifiOff) "Turn on Wi-Fi" else "Open Wi-Fi settings",
            Modifier.fillMaxWidth(), onClick = { onTurnOnWifi() })
        // When Wi-Fi is off, the hotspot button and any hotspot error are left out entirely, so
        // the Wi-Fi button is the only action.
        if (!wifiOff) {
            Spacer(Modifier.height(10.dp))
            // While hotspotJoining is true, the button is disabled and relabelled, which blocks
            // repeat taps until the caller clears the flag.
            TintButton(if (hotspotJoining) "Waiting for you to allow…" else "Join controller hotspot",
                Modifier.fillMaxWidth(), enabled = !hotspotJoining,
                bg = T.s2, fg = T.mut, onClick = { onJoinHotspot() })
            // An empty hotspotError means no error, and any other text is shown in orange under
            // the button.
            if (hotspotError.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Caption(hotspotError, T.org, Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.weight(1f))
        BrandFooter()
        Spacer(Modifier.height(30.dp))
    }
}
