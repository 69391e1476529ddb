/*
 * A function object that forwards each Controller to its AppState's sawPeer.
 */
package com.mivovo.stairlights

import com.mivovo.stairlights.net.Controller

internal class SawPeerAction(private val app: AppState) : (Controller) -> Unit { override fun invoke(it: Controller) = app.sawPeer(it) }
