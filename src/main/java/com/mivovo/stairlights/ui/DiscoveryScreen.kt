/*
 * Renders the controller picker as one scrolling column. It lists controllers answering now, or
 * shows a radar animation when none answer. Below that come a hotspot join button or a joined
 * notice, saved controllers that are not currently found, and a collapsible manual address form.
 * Lists, in-progress flags and errors come in as parameters, and picks, hotspot and forget actions
 * go out through the callback lambdas. The only local state is the typed address and whether the
 * form is open. DeviceTile draws each row and uses drawDevice for its picture, which SearchingHero
 * also draws at a larger scale.
 */
package com.mivovo.stairlights.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivovo.stairlights.net.Controller
import com.mivovo.stairlights.net.SavedController
import com.mivovo.stairlights.ui.T.acc as Acc
import com.mivovo.stairlights.ui.T.cardBorder as CardBorder
import com.mivovo.stairlights.ui.T.dim as Dim
import com.mivovo.stairlights.ui.T.faint as Faint
import com.mivovo.stairlights.ui.T.fg as Fg
import com.mivovo.stairlights.ui.T.fill as Fill
import com.mivovo.stairlights.ui.T.font as Font
import com.mivovo.stairlights.ui.T.idle as Idle
import com.mivovo.stairlights.ui.T.link as Link
import com.mivovo.stairlights.ui.T.liveOn as LiveOn
import com.mivovo.stairlights.ui.T.mut as Mut
import com.mivovo.stairlights.ui.T.org as Org
import com.mivovo.stairlights.ui.T.s1 as S1
import com.mivovo.stairlights.ui.T.s2 as S2
import com.mivovo.stairlights.ui.T.tintText as TintText
import com.mivovo.stairlights.ui.T.top as Top
import com.mivovo.stairlights.ui.T.cardBrush

/** Device-picker screen: live radar over this Wi-Fi, saved list, manual entry. */
@Composable
fun DiscoveryScreen(
    found: List<Controller>,
    saved: List<SavedController>,
    checking: String?,
    error: String,
    hotspotJoining: Boolean,
    hotspotJoined: Boolean,
    hotspotName: String?,
    hotspotError: String,
    onLeaveHotspot: () -> Unit,
    onPickFound: (Controller) -> Unit,
    onPickSaved: (SavedController) -> Unit,
    onPickManual: (String) -> Unit,
    onJoinHotspot: () -> Unit,
    onForget: (name: String) -> Unit,
) {
    // The whole MutableState is passed to ManualEntry so that it can read and write the typed
    // text. It is remembered outside the showManual branch, so the text survives when the form is
    // collapsed and reopened.
    val manual = remember { mutableStateOf("") }
    var showManual by remember { mutableStateOf(false) }
    // Saved entries are matched to found ones by name only, so a saved controller is hidden from
    // Saved whenever its name is found, even at a different IP. Example: found = [A at .10] and
    // saved = [A at .7, B at .8] give offlineSaved = [B].
    val foundNames = found.map { it.name }.toSet()
    val offlineSaved = saved.filter { it.name !in foundNames }

    // The padding modifiers come after verticalScroll, so the system-bar insets and side padding
    // belong to the scrolled content and move with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(28.dp))

        // Brand header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Logo()
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Stair Lights", color = Fg, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Font)
                Text("by Northlight Devices", color = Mut, fontSize = 12.sp, fontFamily = Font)
            }
        }

        // Exactly one of the found list or the radar hero is shown, never both.
        if (found.isNotEmpty()) {
            SectionHeader("Found now · ${found.size}")
            found.forEach { ctrl ->
                DeviceTile(name = ctrl.name, sub = ctrl.ip, online = true, onClick = { onPickFound(ctrl) })
                Spacer(Modifier.height(9.dp))
            }
        } else {
            SearchingHero()
        }

        Spacer(Modifier.height(4.dp))
        // Once joined, the join button and its caption are replaced by a notice with a leave
        // action, so hotspotJoining and hotspotError are only shown while not joined.
        if (hotspotJoined) {
            GlassCard { StackRow { HotspotNotice(hotspotName, onLeaveHotspot) } }
        } else {
            // The button is disabled while joining, so repeated taps cannot call onJoinHotspot
            // again. It gets the stronger blue tint only when nothing was found, and the muted
            // surface otherwise.
            TintButton(
                text = if (hotspotJoining) "Waiting for you to allow…" else "Join controller hotspot",
                onClick = { onJoinHotspot() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !hotspotJoining,
                bg = if (found.isEmpty()) Color(0x420A84FF) else S2,
                fg = if (found.isEmpty()) TintText else Mut,
            )
            Spacer(Modifier.height(8.dp))
            // The caption shows the hotspot error first. Otherwise it gives the start-hotspot hint
            // when nothing is found, and the confirmation note when controllers are listed.
            Caption(
                text = when {
                    hotspotError.isNotEmpty() -> hotspotError
                    found.isEmpty() -> "No controller on this Wi-Fi? Hold MINUS + OK on the controller to start its own hotspot."
                    else -> "Android shows its own dialog to confirm. The phone joins for this app only and leaves when you close it."
                },
                color = if (hotspotError.isNotEmpty()) Org else Faint,
            )
        }

        // The general error sits below the hotspot block and is independent of it.
        if (error.isNotEmpty()) { Spacer(Modifier.height(12.dp)); Caption(error, color = Org) }

        if (offlineSaved.isNotEmpty()) {
            SectionHeader("Saved")
            offlineSaved.forEach { ctrl ->
                val checkingThis = checking == ctrl.name
                DeviceTile(
                    name = ctrl.name,
                    sub = if (checkingThis) "checking ${ctrl.ip}…"
                    else "not answering · last ${ctrl.ip}",
                    online = false,
                    busy = checkingThis,
                    onClick = { if (!checkingThis) onPickSaved(ctrl) },
                    trailing = {
                        if (!checkingThis) {
                            Text("Forget", color = Faint, fontSize = 13.sp, fontFamily = Font,
                                modifier = Modifier.clickableNoRipple(ForgetAction(onForget, ctrl)))
                        }
                    },
                )
                Spacer(Modifier.height(9.dp))
            }
        }

        Spacer(Modifier.height(18.dp))
        // Tapping the text flips showManual. The chevron is appended while the form is open.
        Text(
            if (showManual) "Enter address manually  ⌄" else "Enter address manually",
            color = Link, fontSize = 13.sp, fontFamily = Font, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickableNoRipple { showManual = !showManual },
        )
        if (showManual) {
            Spacer(Modifier.height(11.dp))
            GlassCard {
                StackRow {
                    // ManualEntry also receives checking, so it can react while an address is
                    // being probed.
                    ManualEntry(checking, onPickManual, manual)
                }
            }
        }

        BrandFooter()
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun SearchingHero() {
    val sweep = rememberInfiniteTransition(label = "radar")
    // p runs linearly from 0 to 1 every 2200 ms and then restarts at 0.
    val p by sweep.animateFloat(0f, 1f, infiniteRepeatable(tween(2200, easing = LinearEasing)), label = "sweep")
    Spacer(Modifier.height(18.dp))
    Box(Modifier.fillMaxWidth().height(184.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val cxp = size.width / 2
            // The rings and device are centred 6 dp above the box middle.
            val orig = Offset(cxp, size.height / 2 - 6.dp.toPx())
            // There are three rings, each offset by a third of a cycle. At p = 0.5, t is 0.5,
            // 0.833 and 0.167. Each radius grows from 40 dp to 112 dp while alpha fades from 0.42
            // to 0, so rings appear to spawn continuously.
            repeat(3) { i ->
                val t = (p + i / 3f) % 1f
                drawCircle(Acc, radius = 40.dp.toPx() + t * 72.dp.toPx(),
                    center = orig, alpha = (1f - t) * 0.42f, style = Stroke(1.6.dp.toPx()))
            }
            // The hero device is always drawn in its offline look at scale 1.15.
            drawDevice(orig.x, orig.y, 1.15f, online = false)
        }
    }
    Spacer(Modifier.height(6.dp))
    Text("Looking for controllers…", color = Fg, fontSize = 16.sp,
        fontWeight = FontWeight.Medium, fontFamily = Font,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(18.dp))
}

@Composable
private fun DeviceTile(
    name: String,
    sub: String,
    online: Boolean,
    busy: Boolean = false,
    trailing: @Composable (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The same shape is used for clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (online) cardBrush else SolidColor(S1))
            .border(1.dp, if (online) CardBorder else Fill, shape)
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(52.dp, 40.dp)) {
            // The device is centred in the 52 by 40 dp canvas and drawn at 0.58 scale.
            drawDevice(size.width / 2, size.height / 2, 0.58f, online)
        }
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = if (online) Fg else Mut, fontSize = 16.sp,
                fontWeight = if (online) FontWeight.SemiBold else FontWeight.Normal, fontFamily = Font)
            Caption(sub, color = if (online) Dim else Faint, modifier = Modifier.padding(top = 2.dp))
        }
        when {
            // Branch order matters: busy wins over trailing, and trailing wins over the online
            // badge. A saved tile being checked therefore shows only the spinner, and the Online
            // pill and chevron appear only for online tiles without a trailing slot.
            busy -> CircularProgressIndicator(Modifier.size(16.dp), color = Acc, strokeWidth = 2.dp)
            trailing != null -> trailing()
            online -> {
                Box(
                    Modifier.clip(RoundedCornerShape(20.dp))
                        .background(Color(0x2921E07A))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                ) {
                    Text("Online", color = LiveOn, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = Font)
                }
                Spacer(Modifier.width(3.dp))
                Text("›", color = Mut, fontSize = 20.sp, fontFamily = Font)
            }
        }
    }
}

/** Controller illustration centred on (cx, cy), scaled by [s]. */
private fun DrawScope.drawDevice(cx: Float, cy: Float, s: Float, online: Boolean) {
    // x and y map a design coordinate around the centre, and d scales a length only. Example: cx =
    // 100 and s = 0.58 give x(-42) = 75.64 and d(84) = 48.72.
    fun x(v: Float) = cx + v * s
    fun y(v: Float) = cy + v * s
    fun d(v: Float) = v * s

    // Enclosure
    drawRoundRect(Color(0x1AFFFFFF), Offset(x(-42f), y(-30f)),
        Size(d(84f), d(60f)), CornerRadius(d(9f)))
    // The same rectangle is filled and then outlined. The third rectangle shares its top-left
    // corner but is only 22 units tall, which lightens the top band.
    drawRoundRect(Color(0x33FFFFFF), Offset(x(-42f), y(-30f)),
        Size(d(84f), d(60f)), CornerRadius(d(9f)), style = Stroke(d(1.2f)))
    drawRoundRect(Color(0x0FFFFFFF), Offset(x(-42f), y(-30f)),
        Size(d(84f), d(22f)), CornerRadius(d(9f)))

    // Stepped stair trace
    val trace = Path().apply {
        // The trace climbs four steps to the right, each 7 units across and 7 units up, from (-16,
        // 12) to (12, -9).
        moveTo(x(-16f), y(12f)); lineTo(x(-9f), y(12f));  lineTo(x(-9f), y(5f))
        lineTo(x(-2f), y(5f));   lineTo(x(-2f), y(-2f));  lineTo(x(5f), y(-2f))
        lineTo(x(5f), y(-9f));   lineTo(x(12f), y(-9f))
    }
    drawPath(trace, Color(0x4DFFFFFF),
        style = Stroke(d(3f), cap = StrokeCap.Round, join = StrokeJoin.Round))

    // Lamp strip
    repeat(7) { i ->
        val lx = x(-36f + i * 10.5f)
        // Lamp i starts at x = -36 + 10.5i and is 7.5 units wide, so the seventh spans 27 to 34.5,
        // inside the enclosure's 42-unit half width.
        drawRoundRect(Color(0x73000000), Offset(lx, y(22f)),
            Size(d(7.5f), d(11f)), CornerRadius(d(1.6f)))
        drawRoundRect(Color(0x29FFFFFF), Offset(lx, y(22f)),
            Size(d(7.5f), d(11f)), CornerRadius(d(1.6f)), style = Stroke(d(0.8f)))
        // A short bar crosses each lamp at y 27.5, the middle of its 22 to 33 span. It is inset
        // 1.4 units from each side of the 7.5-unit lamp.
        drawLine(Color(0x38FFFFFF),
            Offset(lx + d(1.4f), y(27.5f)), Offset(lx + d(6.1f), y(27.5f)),
            strokeWidth = d(1.2f))
    }

    // Status LEDs
    drawCircle(if (online) LiveOn else Idle, d(3.4f), Offset(x(31f), y(-20f)))
    // Both status dots use Idle when offline. When online, the dot at x 21 uses Top and the dot at
    // x 31 uses LiveOn.
    drawCircle(if (online) Top else Idle, d(3.4f), Offset(x(21f), y(-20f)))
}

/** App mark: a rounded square with a blue gradient and a small drawn emblem. */
@Composable
fun Logo(size: Int = 36) {
    // The corner radius is 28 percent of size, so the default 36 gives 10.08 dp.
    Box(
        Modifier.size(size.dp)
            .clip(RoundedCornerShape((size * 0.28f).dp))
            .background(Brush.linearGradient(listOf(Color(0xFF4DA3FF), Color(0xFF0A84FF)))),
        contentAlignment = Alignment.Center,
    ) {
        // The emblem canvas is 58 percent of the box, about 20.88 dp at the default size.
        Canvas(Modifier.size((size * 0.58f).dp)) {
            // u is one hundredth of the canvas width, so the emblem is laid out on a 0 to 100 grid
            // whatever the logo size.
            val u = this.size.width / 100f
            val rest = Color(0xFFBFDFFF)
            val hi = Color.White
            // Three blocks step diagonally from upper left to lower right, with the white middle
            // block between the two pale ones.
            drawRoundRect(rest, Offset(22 * u, 22 * u), Size(26 * u, 13 * u))
            drawRoundRect(hi, Offset(26 * u, 35 * u), Size(18 * u, 18 * u))
            drawRoundRect(rest, Offset(50 * u, 60 * u), Size(26 * u, 13 * u))
        }
    }
}
