/*
 * Forwards each edit of the display code field, unchanged, into the shared dcode state.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

internal class DcodeChange(
    private val dcode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        dcode.setDcode(value)
    }
}
