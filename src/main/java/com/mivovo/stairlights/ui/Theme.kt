/*
 * Provides two full-size box wrappers: one pads its content clear of the display cutout, the other
 * paints the app backdrop behind its content. The backdrop reads T.light while composing, so a
 * theme flip redraws a base fill plus three radial washes.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Full-size container padded clear of the display cutout. */
@Composable
fun ReadingColumn(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.fillMaxSize().displayCutoutPadding(),
        content = content,
    )
}

/**
 * The app backdrop: a solid base plus three soft radial washes, keyed to [T.light].
 */
@Composable
fun StairBackground(content: @Composable BoxScope.() -> Unit) {
    val light = T.light
    Box(
        modifier = Modifier.fillMaxSize().drawBehind {
            // Same base colors as T.bg, so the backdrop matches the palette.
            drawRect(color = if (light) Color(0xFFF2F3F7) else Color(0xFF030306))
            if (light) {
                // Both branches use identical positions and scales; only the tint alphas differ.
                wash(0.12f, 0.06f, 1.05f, Color(0x1A0A5AFF))
                wash(0.88f, 0.26f, 0.90f, Color(0x12783CFF))
                wash(0.50f, 0.92f, 1.00f, Color(0x0F00AABE))
            } else {
                wash(0.12f, 0.06f, 1.05f, Color(0x474078FF))
                wash(0.88f, 0.26f, 0.90f, Color(0x338C50FF))
                wash(0.50f, 0.92f, 1.00f, Color(0x2600BED2))
            }
        },
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

/** Radial fade from [color] to transparent, centered at a fraction ([xf], [yf]) of the canvas. */
private fun DrawScope.wash(xf: Float, yf: Float, scale: Float, color: Color) {
    // On a 1080x2400 canvas: max(1080, 1200) = 1200, times 1.05 gives r = 1260.
    val r = maxOf(size.minDimension, size.maxDimension * 0.5f) * scale
    val c = Offset(size.width * xf, size.height * yf)
    // Gradient and circle share center and radius, so the fade reaches transparent exactly at the
    // circle's edge.
    drawCircle(
        Brush.radialGradient(listOf(color, Color.Transparent), c, r),
        radius = r,
        center = c,
    )
}
