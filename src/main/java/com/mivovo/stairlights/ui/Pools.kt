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
