/*
 * Callback that sends K.C_CAL_MOVE with argument 995, used by the back-five hold button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabMoveBackFive(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_MOVE, 995)
}
