/*
 * Callback that sends K.C_CAL_MOVE with argument 1001, used by the forward-one hold button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabMoveForwardOne(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_MOVE, 1001)
}
