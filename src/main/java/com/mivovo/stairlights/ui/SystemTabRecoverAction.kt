/*
 * Callback that sends K.C_CAL_RECOVER with argument 0, used by the Recover Last button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabRecoverAction(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_RECOVER, 0)
}
