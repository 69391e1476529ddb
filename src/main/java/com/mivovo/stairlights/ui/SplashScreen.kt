/*
 * Shows an animated splash screen, then hands control back to the caller after a fixed time. A
 * headline word scales up and fades in, and a subtitle, an accent line, a tagline and a version
 * label then fade in one after another. Six remembered Animatable values are driven by one
 * launched effect. The layout reads their current values into scale and alpha modifiers on each
 * frame.
 */
package com.mivovo.stairlights.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onDone fires 2400 ms after the effect starts. The last fade ends at 1400 ms, so the finished
 * screen stays on view for about 1000 ms.
 */
@Composable
fun SplashScreen(version: String, onDone: () -> Unit) {
    val CYAN   = Color(0xFF19C3FF)
    val VIOLET = Color(0xFF7C4DFF)
    val FAINT  = Color(0xFF8A94A6)

    // The scale starts at 0.586 and grows to 1. With the overshoot easing it briefly passes full
    // size before it settles.
    val iotScale = remember { Animatable(0.586f) }
    val iotA     = remember { Animatable(0f) }
    val elecA    = remember { Animatable(0f) }
    val lineA    = remember { Animatable(0f) }
    val tagA     = remember { Animatable(0f) }
    val verA     = remember { Animatable(0f) }

    // Keyed on Unit, the effect runs once while the splash stays in composition, and
    // recompositions don't restart it. If the splash leaves composition before 2400 ms, the
    // coroutine is cancelled and onDone is never called.
    LaunchedEffect(Unit) {
        // Easing that overshoots past 1 before settling
        val overshoot = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.00f)

        // Each animation runs in its own child coroutine so they all play at once. Calling
        // animateTo in sequence would instead wait for each to finish before the next began.
        launch { iotScale.animateTo(1f, tween(850, easing = overshoot)) }
        launch { iotA.animateTo(1f, tween(700)) }
        // Staggered starts give end times of 950 ms ("electronics" and the line), 1250 ms (the
        // tagline) and 1400 ms (the version).
        launch { elecA.animateTo(1f, tween(700, delayMillis = 250)) }
        launch { lineA.animateTo(1f, tween(500, delayMillis = 450)) }
        launch { tagA.animateTo(1f, tween(600, delayMillis = 650)) }
        launch { verA.animateTo(1f, tween(600, delayMillis = 800)) }

        // The launches above return at once, so this wait is counted from the start of the effect,
        // not from the end of the animations.
        delay(2400)
        onDone()
    }

    // Each child is centred, and its y offset shifts it from the centre. Top to bottom the offsets
    // are -36, 20, 62 and 94 dp.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            "iot",
            Modifier
                .offset(y = (-36).dp)
                .scale(iotScale.value)
                .alpha(iotA.value),
            color        = CYAN,
            fontSize     = 48.sp,
            fontWeight   = FontWeight.Bold,
            fontFamily   = T.font
        )
        Text(
            "electronics",
            Modifier
                .offset(y = 20.dp)
                .alpha(elecA.value),
            color      = T.fg,
            fontSize   = 26.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = T.font
        )
        // The alpha comes before the clip and the background, so the rounded violet bar fades as a
        // whole.
        Box(
            Modifier
                .offset(y = 62.dp)
                .size(width = 170.dp, height = 5.dp)
                .alpha(lineA.value)
                .clip(RoundedCornerShape(3.dp))
                .background(VIOLET)
        )
        Text(
            "SMART STAIR CONTROL",
            Modifier
                .offset(y = 94.dp)
                .alpha(tagA.value),
            color         = FAINT,
            fontSize      = 13.sp,
            letterSpacing = 1.2.sp,
            fontFamily    = T.font,
            textAlign     = TextAlign.Center
        )
        // The version label is aligned to the bottom instead of the centre. It sits above the
        // navigation bar inset, plus another 34 dp.
        Text(
            "v$version",
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 34.dp)
                .alpha(verA.value),
            color      = FAINT,
            fontSize   = 12.sp,
            fontFamily = T.font
        )
    }
}
