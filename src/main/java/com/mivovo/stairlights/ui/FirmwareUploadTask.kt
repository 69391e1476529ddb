/*
 * Runs one firmware upload: checks the file size, passes it to the API with progress reporting
 * into msg, then writes the outcome and clears busy.
 */
package com.mivovo.stairlights.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState

internal class FirmwareUploadTask(private val ctx: Context, private val uri: Uri, private val app: AppState, private val msg: MutableState<String>, private val busy: MutableState<Boolean>) {
    suspend fun upload() {
        val size = fileSize(ctx, uri)
        // A size of zero or less aborts early but still clears busy, which re-enables the button.
        if (size <= 0) { msg.value = "Could not read that file's size \u2014 pick the .bin from Files/Downloads."; busy.value = false; return }
        val r = app.api.otaUpdate(size, FirmwareCardStreamOpener(ctx, uri), FirmwareCardProgress(msg))
        // A failure result gets a hedged message, because the controller may already be
        // restarting.
        msg.value = if (r.isSuccess) "Installed ✓ restarting - reconnecting in ~10s"
            else "Connection dropped - if it reached 100%, the controller is restarting"
        busy.value = false
    }
}
