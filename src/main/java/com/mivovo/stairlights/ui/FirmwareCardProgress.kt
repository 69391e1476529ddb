/*
 * Turns each upload percentage into the status text. For example, 42 becomes "Uploading 42% - KEEP
 * POWER ON".
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

internal class FirmwareCardProgress(private val msg: MutableState<String>) : (Int) -> Unit {
    override fun invoke(p: Int) { msg.value = "Uploading $p% - KEEP POWER ON" }
}
