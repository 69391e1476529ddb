/*
 * Passes the joined IP to the done callback, reading the state at call time rather than at
 * construction.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

internal class DoneAction(private val onDone: (String) -> Unit, private val joinedIp: MutableState<String>) : () -> Unit {
    override fun invoke() {
        onDone(joinedIp.value)
    }
}
