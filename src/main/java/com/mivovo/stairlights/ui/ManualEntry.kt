/*
 * Lays out a row with an address field and an Open button, then a hint caption. The text lives in
 * the parent's MutableState and is passed trimmed to onPickManual.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Inline IP fallback for when a router blocks device-to-device broadcast. The typed value is
 *  held by the parent. */
@Composable
fun ColumnScope.ManualEntry(checking: String?, onPickManual: (String) -> Unit, manual: MutableState<String>) {
    // Busy only when checking equals the trimmed typed text, so a check of another address leaves
    // the button enabled, and a blank field never counts.
    val checkingThis = checking == manual.value.trim() && manual.value.isNotBlank()
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextInput(manual.value, { manual.value = it }, "192.168.1.42", Modifier.weight(1f), 15)
        Spacer(Modifier.width(9.dp))
        // While busy, the label shows an ellipsis and the button is disabled. Blank input is
        // ignored on click.
        TintButton(
            if (checkingThis) "…" else "Open",
            enabled = !checkingThis,
            onClick = { if (manual.value.isNotBlank()) onPickManual(manual.value.trim()) },
        )
    }
    Spacer(Modifier.height(9.dp))
    Caption("Only needed if your router blocks device-to-device broadcast. Find the address in your router's device list.", T.faint)
}
