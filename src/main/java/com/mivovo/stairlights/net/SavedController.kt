package com.mivovo.stairlights.net

/** A controller we've joined before, with its AP password and when it was last used. */
data class SavedController(val name: String, val ip: String, val apPass: String, val lastUsed: Long)
