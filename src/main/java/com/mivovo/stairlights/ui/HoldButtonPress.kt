package com.mivovo.stairlights.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Keeps [held] true from press until release or cancel. */
internal suspend fun PressGestureScope.holdButtonPress(held: MutableState<Boolean>, offset: Offset) {
    held.value = true
    // Returns on release or cancel alike; the result is ignored, so held is cleared either way.
    tryAwaitRelease()
    held.value = false
}
