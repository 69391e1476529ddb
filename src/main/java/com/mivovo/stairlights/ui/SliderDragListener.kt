package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

/** Drag: marks dragging, stamps the touch time, stores the value and reports it to [onDrag]. */
internal class SliderDragListener(
    private val onDrag: (Int) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val lastTouch: MutableState<Long>,
    private val local: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(v: Float) {
        dragging.value = true
        // Stamped on every drag step, so it holds the time of the latest move.
        lastTouch.value = System.currentTimeMillis()
        local.value = v
        // toInt truncates toward zero: a drag at 3.9 reports 3.
        onDrag(v.toInt())
    }
}
