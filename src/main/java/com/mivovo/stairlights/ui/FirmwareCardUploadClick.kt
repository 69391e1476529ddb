/*
 * Checks that a file was picked, then starts the upload task in the given coroutine scope.
 */
package com.mivovo.stairlights.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FirmwareCardUploadClick(private val scope: CoroutineScope, private val picked: MutableState<Uri?>, private val msg: MutableState<String>, private val busy: MutableState<Boolean>, private val ctx: Context, private val app: AppState) : () -> Unit {
    override fun invoke() {
        // If no file is picked, only the message is set. busy stays unchanged and nothing
        // launches.
        val uri = picked.value ?: run { msg.value = "Choose the firmware .bin file first"; return }
        // busy is set before launching so the upload button disables at once. The task clears busy
        // when it ends.
        busy.value = true; msg.value = "Uploading... KEEP POWER ON"
        scope.launch { FirmwareUploadTask(ctx, uri, app, msg, busy).upload() }
    }
}
