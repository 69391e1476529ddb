/*
 * Suspending wrapper that runs doScan with the app, the scanning flag, the network list and the
 * saved-name state, so a scan can be launched as an action.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.AppState
import com.mivovo.stairlights.net.WifiNet
import kotlinx.coroutines.CoroutineScope

internal class ScanAction(private val app: AppState, private val scanning: MutableState<Boolean>, private val nets: MutableState<List<WifiNet>>, private val current: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        doScan(app, scanning, nets, current)
    }
}
