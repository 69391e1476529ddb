package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

/** Lift-off ends the drag and commits the final value once. */
internal class SliderCommitListener(
    private val onCommit: (Int) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val local: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // Dragging is cleared before onCommit runs; the value truncates like a drag, so 7.8
        // commits 7.
        dragging.value = false
        onCommit(local.value.toInt())
    }
}
