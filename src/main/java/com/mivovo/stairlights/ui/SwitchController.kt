/*
 * Click handler that passes the chosen controller's ip to the onSwitch callback.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.net.Controller

internal class SwitchController(
    private val onSwitch: (String) -> Unit,
    private val p: Controller
) : () -> Unit {
    override fun invoke() {
        onSwitch(p.ip)
    }
}
