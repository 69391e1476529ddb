package com.mivovo.stairlights.ui

/** An icon: path data plus its stroke and join values. */
internal class Ico(val d: String, val stroke: Float = 0f, val join: Float = 0f)
