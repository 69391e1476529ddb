/*
 * An effect result that stops the WifiBinder when its DisposableEffect leaves composition.
 */
package com.mivovo.stairlights

import androidx.compose.runtime.DisposableEffectResult
import com.mivovo.stairlights.net.WifiBinder

internal class WifiBinderDisposable(private val binder: WifiBinder) : DisposableEffectResult {
    override fun dispose() = binder.stop()
}
