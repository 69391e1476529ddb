package com.mivovo.stairlights.ui

/**
 * Pools are split into top and bottom when either raw value is non-zero;
 * otherwise the combined value is used.
 */
internal class Pools(combined: Int, rawTop: Int, rawBot: Int, n: Int, cp: Int) {
    val split = !(rawTop == 0 && rawBot == 0)
    val top = order(rawTop, n, cp)
    val bot = order(rawBot, n, cp)
    /**
     * When split, any combines top and bot with or and ignores combined.
     */
    val any = if (split) top or bot else order(combined, n, cp)
}

/** Low [n] bits of [raw] with step 0 at the bottom: a top controller (cp 1) counts from the top, so its bits are reversed. */
internal fun order(raw: Int, n: Int, cp: Int): Int {
    var out = 0
    for (i in 0 until n) if ((raw shr i) and 1 == 1) out = out or (1 shl (if (cp == 1) n - 1 - i else i))
    return out
}
