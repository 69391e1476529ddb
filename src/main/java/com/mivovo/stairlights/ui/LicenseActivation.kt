/*
 * Sends the trimmed code to the device API and records the outcome in both msgOk and msg.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState

internal class LicenseActivation(private val app: AppState, private val code: MutableState<String>, private val msgOk: MutableState<Boolean>, private val msg: MutableState<String>) {
    suspend fun activate() {
        val c = code.value.trim()
        val ok = app.api.license(c)
        msgOk.value = ok; msg.value = if (ok) "License activated ✓" else "Invalid code for this device"
        // The field is cleared only on success, so a rejected code stays in place to be corrected.
        if (ok) code.value = ""
    }
}
