/*
 * Callback that sends K.C_CAL_START with argument 0, used by the Start button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabStartAction(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_START, 0)
}
