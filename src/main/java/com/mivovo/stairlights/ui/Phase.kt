package com.mivovo.stairlights.ui

/**
 * Private to this file, so no other file can use it.
 */
private enum class Phase { PICK, JOINING, DONE, FAILED }
