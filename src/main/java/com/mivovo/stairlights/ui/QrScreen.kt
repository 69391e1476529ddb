/*
 * Shows a Wi-Fi QR code for the controller. The effect is keyed on app.host: it resets five state
 * values, fetches credentials with app.api.qrInfo(), builds an escaped WIFI payload and encodes it
 * off the main thread with qrMatrix. The layout reads those same state values. A non-null modules
 * goes to QrCanvas, failed shows a message, and otherwise a spinner is shown. The SSID and
 * password text appears whenever ssid is non-empty, even if encoding failed.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.mivovo.stairlights.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// "Scan to connect": fetches the controller's Wi-Fi credentials and shows
// them as a WIFI:T:WPA QR code plus plain SSID/password text.

@Composable
fun QrScreen(app: AppState, onBack: () -> Unit) {
    var ssid by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Starts true so the caption does not show the hotspot-off warning while loading or after a
    // failed fetch.
    var hotspotOn by remember { mutableStateOf(true) }
    // Null means not encoded yet, or encoding failed. Together with failed it picks which of the
    // three views is shown.
    var modules by remember { mutableStateOf<Array<BooleanArray>?>(null) }
    var failed by remember { mutableStateOf(false) }

    // Keyed on the host, so a host change restarts the fetch, cancels any fetch still running
    // for the previous host and clears what that host's fetch showed.
    LaunchedEffect(app.host) {
        // remember keeps values across host changes, so without this reset the previous host's
        // code and credentials would stay on screen while the new fetch runs.
        ssid = ""; pass = ""; hotspotOn = true; modules = null; failed = false
        val info = app.api.qrInfo()
        // A null result is treated as the controller not answering, and the screen stops at the
        // failure message.
        if (info == null) {
            failed = true
            return@LaunchedEffect
        }
        ssid = info.ssid
        pass = info.pass
        hotspotOn = info.hotspotOn
        // Standard Wi-Fi network QR payload, with \ ; , : and " escaped by a backslash.
        val esc = { s: String -> s.replace(Regex("""[\\;,:"]"""), """\\$0""") }
        modules = qrMatrix("WIFI:T:WPA;S:${esc(info.ssid)};P:${esc(info.pass)};;")
        // Encoding failure still leaves the SSID and password text visible below the message.
        if (modules == null) failed = true
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SectionHeader("Scan to Connect")

        GlassCard {
            Column(
                Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The local copy lets the compiler smart-cast, because a delegated state property
                // cannot be smart-cast to non-null.
                val m = modules
                if (m != null) {
                    // Real QR code, drawn on a white quiet zone so it scans
                    // for any camera on any background.
                    QrCanvas(m)
                } else if (failed) {
                    Text(
                        "QR unavailable — the controller did not answer.",
                        color = T.dim, fontSize = 14.sp, fontFamily = T.font,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Box(Modifier.height(240.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(30.dp),
                            color = T.acc, strokeWidth = 3.dp,
                        )
                    }
                }

                // An empty SSID hides the whole credentials block. This covers loading, a failed
                // fetch and a controller that reports an empty SSID.
                if (ssid.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text("Wi-Fi", color = T.dim, fontSize = 13.sp, fontFamily = T.font)
                    Text(
                        ssid, color = T.top, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, fontFamily = T.font,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Password", color = T.dim, fontSize = 13.sp, fontFamily = T.font)
                    Text(
                        pass, color = T.top, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, fontFamily = T.font,
                    )
                }
                Spacer(Modifier.height(14.dp))
                Caption(
                    if (!hotspotOn)
                        "The hotspot is OFF right now, so this code cannot connect yet. " +
                            "Hold MINUS + OK on the controller to start it."
                    else
                        "Point another phone's camera at this code to join the " +
                            "controller and open the controls.",
                    if (!hotspotOn) T.org else T.dim,
                    Modifier.fillMaxWidth(),
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        TintButton("← Back", Modifier.fillMaxWidth(), onClick = { onBack() })
        BrandFooter()
        Spacer(Modifier.height(40.dp))
    }
}

// Paints the module matrix as black squares, slightly oversized to avoid
// hairline gaps between neighbouring modules.
@Composable
private fun QrCanvas(m: Array<BooleanArray>) {
    // The padding sits inside the white background. It forms the quiet zone that qrMatrix leaves
    // out by setting the margin to 0.
    Box(
        Modifier
            .fillMaxWidth(0.78f)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Row count is used for both axes, which relies on the square matrix that QR encoding
            // produces.
            val n = m.size
            // Cell size is in pixels, for example a 300 px canvas over 25 modules gives 12 px per
            // module.
            val cell = size.width / n
            for (y in 0 until n) {
                for (x in 0 until n) {
                    if (m[y][x]) {
                        // Each dark module is drawn 4% larger, so it overlaps the next cell's
                        // top-left edge. Light modules draw nothing and let the white background
                        // show.
                        drawRect(
                            Color.Black,
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell * 1.04f, cell * 1.04f),
                        )
                    }
                }
            }
        }
    }
}

// Encodes the text as a QR module matrix (no margin); null if encoding fails.
private suspend fun qrMatrix(text: String): Array<BooleanArray>? = withContext(Dispatchers.Default) {
    // Any exception from the encoder becomes null, which the screen reports as failed.
    runCatching {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // With width and height 0 and margin 0, ZXing returns the bare matrix at one bit per
        // module. The size is chosen by the data length and the M error-correction level.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        // The result is row-major, so it is indexed m[y][x] to match how QrCanvas reads it.
        Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits.get(x, y) } }
    }.getOrNull()
}
