/*
 * Lays out the firmware update card inside a column: a label with the live firmware version, a
 * file-pick button, an upload button and an optional status caption. All state comes in as
 * MutableState objects from outside. The upload handler receives the same busy and msg instances
 * that this content reads, so whatever it writes during an upload redraws the button state and the
 * caption here.
 */
package com.mivovo.stairlights.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.stairlights.AppState
import kotlinx.coroutines.CoroutineScope

internal class FirmwareCardContent(private val app: AppState, private val pickedName: MutableState<String>, private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>, private val busy: MutableState<Boolean>, private val scope: CoroutineScope, private val picked: MutableState<Uri?>, private val msg: MutableState<String>, private val ctx: Context) {
    @Composable
    operator fun invoke(col: ColumnScope) {
        FieldLabel("Update Firmware", "v${app.live.fw}", 2)
        Spacer(Modifier.height(8.dp))
        TintButton(
            text = pickedName.value.ifEmpty { "Choose .bin file" },
            modifier = Modifier.fillMaxWidth(), bg = T.s2, fg = T.mut,
            onClick = FirmwareCardPickClick(picker))
        Spacer(Modifier.height(12.dp))
        TintButton(
            text = "Upload & Install",
            modifier = Modifier.fillMaxWidth(), enabled = !busy.value,
            onClick = FirmwareCardUploadClick(scope, picked, msg, busy, ctx, app))
        // The caption and its spacer appear only while there is a message, so an empty msg takes
        // up no space.
        if (msg.value.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Caption(msg.value) }
    }
}
