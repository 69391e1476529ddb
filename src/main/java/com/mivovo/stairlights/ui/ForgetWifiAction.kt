/*
 * Suspending action that calls forgetWifi on the app's API and does nothing further with the
 * outcome.
 */
package com.mivovo.stairlights.ui

import com.mivovo.stairlights.AppState
import kotlinx.coroutines.CoroutineScope

internal class ForgetWifiAction(private val app: AppState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        app.api.forgetWifi()
    }
}
