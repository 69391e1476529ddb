/*
 * Text field for typing a network name by hand, writing each edit into the manual state.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.ManualSsidField(manual: MutableState<String>) {
    // remember keeps one lambda across recompositions, and because it holds the state object,
    // later edits still land.
    TextInput(manual.value, remember { { value: String -> manual.value = value } }, "Wi-Fi name (SSID)", Modifier.fillMaxWidth(), 15)
}
