/*
 * Each call flips showDisplayLic, so two calls restore its original value.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

internal class ToggleDisplayLic(private val showDisplayLic: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showDisplayLic.value = !showDisplayLic.value }
}
