/*
 * Callback that sends K.C_CAL_SAVE with argument 0, used by the green Save button.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState

internal class SystemTabSaveAction(private val app: AppState) : () -> Unit {
    override fun invoke() = app.send(K.C_CAL_SAVE, 0)
}
