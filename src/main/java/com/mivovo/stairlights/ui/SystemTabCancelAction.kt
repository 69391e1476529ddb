/*
 * Callback that sends K.C_CAL_CANCEL with argument 0 through app.send, used by the Cancel button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabCancelAction(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_CANCEL, 0)
}
