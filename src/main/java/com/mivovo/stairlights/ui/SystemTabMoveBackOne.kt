/*
 * Callback that sends K.C_CAL_MOVE with argument 999, used by the back-one hold button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabMoveBackOne(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_MOVE, 999)
}
