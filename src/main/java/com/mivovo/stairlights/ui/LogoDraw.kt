/*
 * Draws a white polyline of stair steps from bottom-left to top-right, with round caps and joins,
 * scaled to the canvas's smaller side.
 */
package com.mivovo.stairlights.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** The app's stair-step mark, drawn to a 24-unit viewBox so it scales to any size. */
object LogoDraw : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // On a 48×96 canvas s is 2, so the mark stays square and sits in the top-left 48-pixel
        // square.
        val s = canvas.size.minDimension / 24f
        val p = Path().apply {
            moveTo(3 * s, 20 * s); lineTo(7 * s, 20 * s); lineTo(7 * s, 15.5f * s)
            lineTo(11 * s, 15.5f * s); lineTo(11 * s, 11 * s); lineTo(15 * s, 11 * s)
            lineTo(15 * s, 6.5f * s); lineTo(19 * s, 6.5f * s)
        }
        // The stroke width scales too: 2.6 units is 5.2 px at s = 2.
        canvas.drawPath(p, Color.White, style = Stroke(width = 2.6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
