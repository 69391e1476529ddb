package com.mivovo.stairlights.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Scale and alpha from the animated [k]/[a], read inside the layer block. */
internal class PressableGraphicsLayer(
    private val k: State<Float>,
    private val a: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // One factor drives both axes, so the press keeps the aspect ratio.
        val s = k.value
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
        graphicsLayer.alpha = a.value
    }
}
