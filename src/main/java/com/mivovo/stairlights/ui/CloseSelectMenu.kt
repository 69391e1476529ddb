package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

/** Dismiss the dropdown ([open] = false). */
internal class CloseSelectMenu(private val open: MutableState<Boolean>) : () -> Unit {
    /**
     * Calling this when already closed leaves open false and changes nothing.
     */
    override fun invoke() { open.value = false }
}
