/*
 * Probes the saved controllers' stored addresses in parallel and reports each controller that
 * answers to sawController with the shared found list.
 */
package com.mivovo.stairlights

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivovo.stairlights.net.Controller
import com.mivovo.stairlights.net.Discovery
import com.mivovo.stairlights.net.SavedStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Probe up to 4 saved controllers over HTTP, each in its own coroutine.
internal suspend fun CoroutineScope.probeSaved(store: SavedStore, found: SnapshotStateList<Controller>) {
    // take(4) comes before the blank filter, so a blank address among the first four lowers the
    // count rather than being replaced by a later entry.
    store.all().take(4).filter { it.ip.isNotBlank() }.forEach { controller ->
        launch {
            val hit = Discovery.probeHttp(controller.ip)
            if (hit != null) sawController(found, hit)
        }
    }
}
