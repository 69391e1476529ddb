/*
 * Handles the Send tap: a blank display code does nothing, and otherwise sendDisplayLicense runs
 * in the given scope.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendDisplayCode(
    private val scope: CoroutineScope,
    private val dcode: MutableState<String>,
    private val app: AppState,
    private val msgOk: MutableState<Boolean>,
    private val msg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only input counts as blank, so msg keeps its previous text.
        if (dcode.dcodeOf().isNotBlank()) scope.launch { app.sendDisplayLicense(dcode, msgOk, msg) }
    }
}
