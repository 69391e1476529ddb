/*
 * Password field whose hint says an empty entry keeps the saved password when the target is the
 * saved network.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.PasswordField(target: String, pass: MutableState<String>, current: MutableState<String>) {
    // The isNotEmpty check stops a blank target from matching a blank saved name; without it, ""
    // == "" would show the keep-saved hint when neither is set.
    TextInput(pass.value, remember { { value: String -> pass.value = value } }, if (target.isNotEmpty() && target == current.value) "leave empty to keep saved" else "Wi-Fi password", Modifier.fillMaxWidth(), 15, true)
}
