/*
 * Eases a tread target into a smoothed position, speed, stride phase, amplitude and visibility,
 * with one step call per frame. Within step, pos moves first and speed comes from that change.
 * Duty and stride time come from speed, and those then advance phase.
 */
package com.mivovo.stairlights.ui

import kotlin.math.abs
import kotlin.math.floor

/** Walking-gait animation state, eased toward a target tread each frame. */
class Gait {
    var pos = 0f; private set        // eased tread position
    var phase = 0f; private set      // 0..1 cycle phase
    var amp = 0f; private set        // amplitude 0..1
    var vis = 0f; private set        // visibility 0..1
    private var speed = 0f
    var duty = 0.62f; private set
    var sHalfT = 0.26f
    var treadPerH = 0.4f

    /** Step the gait. target = tread index, negative to fade out. dt = seconds.
     *  Returns true while animating. */
    fun step(target: Int, dt: Float): Boolean {
        if (target < 0) {
            speed = 0f
            amp += (0f - amp) * (1f - kotlin.math.exp(-dt / 0.18f))
            vis += (0f - vis) * (1f - kotlin.math.exp(-dt / 0.13f))
            // Clamping below 0.004 lets the fade finish, so step then returns false.
            if (vis < 0.004f) { vis = 0f; amp = 0f }
            return vis > 0f
        }
        // On first appearance, or on a jump of more than 6 treads, pos snaps to the target instead
        // of easing across.
        if (vis <= 0f || abs(target - pos) > 6f) {
            pos = target.toFloat(); speed = 0f; amp = 0f; phase = 0.12f
        }
        val prev = pos
        pos += (target.toFloat() - pos) * (1f - kotlin.math.exp(-dt / 0.085f))
        val instant = if (dt > 0) abs(pos - prev) / dt else 0f
        speed += (instant - speed) * (1f - kotlin.math.exp(-dt / 0.13f))
        val m = (speed * 0.3f * treadPerH + 0.55f).coerceIn(0.85f, 1.9f)
        val tPhys = (speed / m).coerceAtLeast(0.0001f)
        // For example, speed 2 with treadPerH 0.4 gives m 0.79, clamped to 0.85. That makes tPhys
        // about 2.35 and duty about 0.221, clamped to 0.22.
        duty = (sHalfT * 2f / tPhys).coerceIn(0.22f, 0.62f)
        val stepTime = sHalfT * 2f / duty

        // Phase advances by tread distance per stride time, capped at 3 cycles per second.
        val domega = Math.min(abs(pos - prev) / stepTime, dt * 3f)
        phase += domega; phase -= floor(phase)  // fmod 1
        val ampT = (speed / 1.6f).coerceIn(0f, 1f)
        amp += (ampT - amp) * (1f - kotlin.math.exp(-dt / 0.09f))
        vis += (1f - vis) * (1f - kotlin.math.exp(-dt / 0.07f))
        return (abs(target - pos) > 0.004f || amp > 0.01f || vis < 0.999f)
    }
}
