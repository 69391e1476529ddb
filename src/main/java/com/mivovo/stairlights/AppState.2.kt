package com.mivovo.stairlights

// Link timing thresholds.
private const val UDP_COVER_MS = 1_200L
private const val UDP_FRESH = 2_500L
private const val WIN_MS = 3_000L
