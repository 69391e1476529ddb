/*
 * Opens the picked file's stream only when the uploader calls it. The !! throws if the resolver
 * returns null.
 */
package com.mivovo.stairlights.ui

import android.content.Context
import android.net.Uri
import java.io.InputStream

internal class FirmwareCardStreamOpener(private val ctx: Context, private val uri: Uri) : () -> InputStream {
    override fun invoke(): InputStream =
        ctx.contentResolver.openInputStream(uri)!!
}
