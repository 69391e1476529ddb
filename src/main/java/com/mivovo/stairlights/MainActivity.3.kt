package com.mivovo.stairlights

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.stairlights.ui.Logo
import com.mivovo.stairlights.ui.T
import com.mivovo.stairlights.ui.clickableNoRipple
import com.mivovo.stairlights.ui.rememberStillness
import kotlin.math.abs
import kotlin.ranges.coerceIn

@Composable
private fun TopBar(
    title: String?, online: Boolean,
    tab: Int, onTab: (Int) -> Unit, onBack: () -> Unit, showTabs: Boolean = true,
) {
    // Equal 4-way segmented control: the active pill slides under Control, Settings, Device, and Wi-Fi.
    Column(
        Modifier.fillMaxWidth()
            .background(T.topBar)
            .statusBarsPadding()
            .padding(16.dp, 8.dp, 16.dp, 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Connected controller name, centred on its own row at the top
        if (!title.isNullOrEmpty()) Text(
            text = title,
            color = T.fg, fontFamily = T.font, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().padding(0.dp, 2.dp, 0.dp, 6.dp)
        )
        Row(
            Modifier.fillMaxWidth().padding(0.dp, 2.dp, 0.dp, 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back arrow, logo, and product wordmark.
            Box(
                Modifier.clickableNoRipple(onBack).padding(0.dp, 0.dp, 6.dp, 0.dp), contentAlignment = Alignment.Center
            ) { Text("‹", color = T.acc, fontFamily = T.font, fontSize = 30.sp) }
            // Tapping the logo also goes back
            Box(
                Modifier.clickableNoRipple(onBack), contentAlignment = Alignment.TopStart
            ) { Logo() }
            Spacer(Modifier.width(10.dp))
            // The weight takes the remaining width, pushing the connection status to the right
            // edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Stair Lights", color = T.fg, fontFamily = T.font, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("by Northwind Devices", color = T.mut, fontFamily = T.font, fontSize = 11.sp,
                    modifier = Modifier.padding(0.dp, 1.dp, 0.dp, 0.dp))
            }
            // Connection status beside the title
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (online) T.grn else T.red))
                Spacer(Modifier.width(6.dp))
                Text(
                    if (online) "Connected" else "Offline",
                    color = if (online) T.grn else T.redText,
                    fontFamily = T.font, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Without tabs, only the title and header row are shown.
        if (!showTabs) return@Column
        // The list order sets each tab's index, which is both the value passed to onTab and the
        // value compared with tab.
        val tabLabels = listOf("Control", "Settings", "Device", "Wi-Fi")
        // Slide the pill smoothly (not cut between tabs)
        // With stillness on, the pill snaps straight to the active tab.
        val still = rememberStillness()
        // This animates the tab index itself as a float. A tab outside 0..3 would draw the pill
        // past the row's edges.
        val slide by animateFloatAsState(
            targetValue = tab.toFloat(),
            animationSpec = tween(if (still) 0 else 260, easing = FastOutSlowInEasing),
            label = "pill"
        )
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(T.fill)
                .border(1.dp, T.hair, RoundedCornerShape(10.dp)).padding(2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .drawBehind {
                        // The pill's position comes from the animated index. The divisor 4 must
                        // match the number of labels in tabLabels. Example: with a 400 px inner
                        // row, each cell is 100 px, and slide = 1.5 puts the pill at x = 150,
                        // halfway between Settings and Device.
                        val cell = size.width / 4f
                        // Drawing behind the row keeps the labels above the pill, and the pill
                        // always spans the row's full height.
                        drawRoundRect(T.fillStrong, topLeft = Offset(slide * cell, 0f), size = Size(cell, size.height), cornerRadius = CornerRadius(7.dp.toPx()))
                    },
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                tabLabels.forEachIndexed { i, label ->
                    val s = 1f - abs(slide - i).coerceIn(0f, 1f)
                    Box(
                        Modifier.weight(1f)
                            .clickableNoRipple { onTab(i) }
                            .padding(vertical = 14.dp)
                            .semantics {
                                role = Role.Tab
                                // Selection follows the target tab rather than the animated slide,
                                // so accessibility services report the new tab straight away while
                                // the pill is still moving.
                                selected = (i == tab)
                            },
                        contentAlignment = Alignment.Center)
                    { Text(label, color = lerp(T.dim, T.fg, s), fontFamily = T.font, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
