package com.mivovo.stairlights.ui

/** The Wi-Fi setup screen's steps. */
internal enum class Phase { PICK, JOINING, DONE, FAILED }
