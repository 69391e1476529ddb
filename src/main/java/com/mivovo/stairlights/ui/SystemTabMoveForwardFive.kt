/*
 * Callback that sends K.C_CAL_MOVE with argument 1005, used by the forward-five hold button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabMoveForwardFive(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_MOVE, 1005)
}
