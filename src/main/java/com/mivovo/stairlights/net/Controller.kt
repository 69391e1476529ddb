package com.mivovo.stairlights.net

/** A controller found on the LAN and when it was last seen. */
data class Controller(val name: String, val ip: String, val lastSeen: Long = 0L)
