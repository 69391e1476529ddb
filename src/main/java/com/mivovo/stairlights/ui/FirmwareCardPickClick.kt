package com.mivovo.stairlights.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class FirmwareCardPickClick(private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() { picker.launch(arrayOf("application/octet-stream", "*/*")) }
}
