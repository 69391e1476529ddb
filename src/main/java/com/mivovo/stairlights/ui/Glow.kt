package com.mivovo.stairlights.ui

import kotlin.math.exp

/** Per-step brightness levels that fade in fast and decay slowly. */
class Glow(n: Int) {
    val v = FloatArray(n)
    /** Advance one frame toward [mask] (bit i set = step i lit at full), for the first [count]
     *  steps. Returns whether any step is still lit. */
    fun step(mask: Int, count: Int, dt: Float): Boolean {
        var residual = false
        for (i in v.indices) {
            // Steps at or past count stay dark, whatever their mask bit says.
            val on = i < count && (mask shr i) and 1 == 1
            val target = if (on) 1f else 0f
            // The time constants are 55 ms to brighten and 190 ms to dim.
            val k = if (target > v[i]) 0.055f else 0.19f   // fast attack, slower decay
            v[i] += (target - v[i]) * (1f - exp(-dt / k))
            // Levels under 0.004 snap to zero, so fading finishes and step can return false.
            if (v[i] > 0.004f) residual = true else v[i] = 0f
        }
        return residual
    }
}
