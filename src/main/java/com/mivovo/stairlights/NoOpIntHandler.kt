package com.mivovo.stairlights

// Callback that ignores its argument.
internal val NoOpIntHandler: (Int) -> Unit = {}
