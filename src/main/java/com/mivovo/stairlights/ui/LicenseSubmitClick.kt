/*
 * Starts license activation in the given scope only when the code has non-whitespace text. Blank
 * input does nothing and leaves the previous message in place.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LicenseSubmitClick(private val scope: CoroutineScope, private val code: MutableState<String>, private val app: AppState, private val msgOk: MutableState<Boolean>, private val msg: MutableState<String>) : () -> Unit {
    override fun invoke() {
        if (code.value.isNotBlank()) scope.launch { LicenseActivation(app, code, msgOk, msg).activate() }
    }
}
