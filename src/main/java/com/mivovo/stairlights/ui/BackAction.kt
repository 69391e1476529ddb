/*
 * Wraps the back callback as a function object that simply calls it.
 */
package com.mivovo.stairlights.ui

internal class BackAction(private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() {
        onBack()
    }
}
