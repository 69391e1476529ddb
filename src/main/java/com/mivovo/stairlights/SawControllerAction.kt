/*
 * A function object that forwards each Controller to sawController together with the found list it
 * holds.
 */
package com.mivovo.stairlights

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivovo.stairlights.net.Controller

internal class SawControllerAction(private val found: SnapshotStateList<Controller>) : (Controller) -> Unit { override fun invoke(it: Controller) = sawController(found, it) }
