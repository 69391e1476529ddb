package com.mivovo.stairlights

// Callback that ignores its argument.
private val NoOpIntHandler: (Int) -> Unit = {}
