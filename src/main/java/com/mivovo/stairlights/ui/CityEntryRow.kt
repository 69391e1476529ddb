/*
 * Renders the Weather City label and a row with a text field and a Save button. The text and the
 * saved flag live in MutableState owned by the caller. A click launches a coroutine on the given
 * scope that sends the typed city through app.api.setCity, clears the field and flashes a saved
 * label.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivovo.stairlights.AppState
import com.mivovo.stairlights.net.Status

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Weather city row: a text input plus Save button.
@Composable
fun ColumnScope.CityEntryRow(live: Status, cityState: MutableState<String>,
                             citySavedState: MutableState<Boolean>, scope: CoroutineScope, app: AppState) {
    FieldLabel("Weather City", "empty = auto", 8)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The placeholder shows the city from live.cty, marked as current, or a sample name when
        // live.cty is empty.
        TextInput(cityState.value, { cityState.value = it },
            if (live.cty.isNotEmpty()) "${live.cty} (current)" else "e.g. Katni",
            Modifier.weight(1f))
        Spacer(Modifier.width(9.dp))
        TintButton(if (citySavedState.value) "SAVED ✓" else "Save", onClick = {
            scope.launch {
                // The field clears and the flag is set only after setCity returns. If the call
                // throws, both states stay as they were.
                app.api.setCity(cityState.value)
                cityState.value = ""; citySavedState.value = true
                // The wait runs inside the launched coroutine, so the label stays on the saved
                // text for 1.5 s without blocking the UI.
                delay(1500); citySavedState.value = false
            }
        })
    }
}
