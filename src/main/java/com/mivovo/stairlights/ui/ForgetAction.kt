/*
 * Zero-argument callback that hands the saved controller's name to onForget when invoked.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.net.SavedController

class ForgetAction(private val onForget: (String) -> Unit, private val controller: SavedController) : () -> Unit {
    override fun invoke() = onForget(controller.name)
}
