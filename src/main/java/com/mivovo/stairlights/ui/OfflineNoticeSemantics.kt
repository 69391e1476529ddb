package com.mivovo.stairlights.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

/** Accessibility role: the notice is announced as a button. */
internal object OfflineNoticeSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Only the role is set here; no label or click action is attached.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) { semantics.role = Role.Button }
}
