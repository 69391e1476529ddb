package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

/** Open [open] so the dropdown shows its options. */
internal class OpenSelectMenu(private val open: MutableState<Boolean>) : () -> Unit {
    /**
     * Sets the shared flag to true; repeated taps leave it true.
     */
    override fun invoke() { open.value = true }
}
