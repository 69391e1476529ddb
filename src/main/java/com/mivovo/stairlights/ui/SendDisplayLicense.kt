/*
 * Sends the trimmed display code through api.displayLicense and reports the Boolean result through
 * msgOk and msg.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState

internal suspend fun AppState.sendDisplayLicense(
    dcode: MutableState<String>,
    msgOk: MutableState<Boolean>,
    msg: MutableState<String>
) {
    val ok = api.displayLicense(dcode.dcodeOf().trim())
    msgOk.setMsgOk(ok)
    msg.setMsg(if (ok) "Sent to display ✓ (its Pair page shows the result)" else "Display not connected or bad code")
    // The field is cleared only on success, so a rejected code stays for editing.
    if (ok) dcode.setDcode("")
}
