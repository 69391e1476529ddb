/*
 * Sends the target SSID and the password held in state to the controller; if it refuses, this
 * records an error message and moves the screen to the failed phase.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState
import kotlinx.coroutines.CoroutineScope

internal class JoinWifiAction(private val app: AppState, private val target: String, private val pass: MutableState<String>, private val error: MutableState<String>, private val phase: MutableState<Phase>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only a false return is handled, so on success neither state is touched.
        if (!app.api.joinWifi(target, pass.value)) {
            error.value = "The controller did not accept the request."
            phase.value = Phase.FAILED
        }
    }
}
