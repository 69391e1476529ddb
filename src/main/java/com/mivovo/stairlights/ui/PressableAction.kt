package com.mivovo.stairlights.ui

/** Tap action: tick, then the wrapped onClick. */
internal class PressableAction(
    private val tick: () -> Unit,
    private val onClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // tick runs first, so the feedback fires even if onClick throws.
        tick()
        onClick()
    }
}
