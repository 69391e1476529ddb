package com.mivovo.stairlights.ui

/** Tap action: tick, then the wrapped onClick. */
internal class TapDimAction(
    private val tick: () -> Unit,
    private val onClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Feedback precedes the action, so it fires even if onClick throws.
        tick()
        onClick()
    }
}
