/*
 * Callback that sends K.C_CAL_MARK with argument 0, used by the Mark Step button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabMarkStepAction(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_MARK, 0)
}
