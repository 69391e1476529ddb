/*
 * Dims tapped content: the layer block copies the current value of a into alpha each time it runs.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Alpha from the animated [a]. */
internal class TapDimGraphicsLayer(
    private val a: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = a.value
    }
}
