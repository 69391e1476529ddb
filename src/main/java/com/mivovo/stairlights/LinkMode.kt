package com.mivovo.stairlights

// How the app is talking to the controller right now.
enum class LinkMode { UDP, WIFI, NONE }
