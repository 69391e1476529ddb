/*
 * Sets the screen phase back to PICK, whatever phase it was in.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

internal class ResetToPickAction(private val phase: MutableState<Phase>) : () -> Unit {
    override fun invoke() {
        phase.value = Phase.PICK
    }
}
