/*
 * Copies each edit of the code field into the shared state.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState

internal class LicenseCodeChange(private val code: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { code.value = v }
}
