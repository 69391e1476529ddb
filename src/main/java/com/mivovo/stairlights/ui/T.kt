package com.mivovo.stairlights.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/**
 * Theme palette. Every color is a function of [light] (false = dark, true = light).
 * [light] is Compose-observable, so every UI that reads a color re-renders when it flips.
 * Hex values are 0xAARRGGBB.
 */
object T {

    // Type sizes.
    const val Title1 = 30
    const val Title2 = 22
    const val Title3 = 20
    const val Body = 17
    const val Callout = 16
    const val Subhead = 15
    const val Footnote = 13
    const val Caption1 = 12
    const val Caption2 = 11

    /**
     * Defaults to dark. Every getter below reads this state on each access, so a composable that
     * reads any color subscribes to it and recomposes when it flips.
     */
    var light by mutableStateOf(false)

    /** Picks the dark or the light variant of a color according to [light]. */
    private fun pickColor(dark: Long, lite: Long): Color = if (light) Color(lite) else Color(dark)

    // Surfaces and accents — flip with [light].
    val s1 get() = pickColor(0x14FFFFFF, 0x0A000000)
    /**
     * Alpha sits in the top byte: 0x1F out of 0xFF is about 12%, so these surfaces tint whatever
     * lies beneath rather than hiding it.
     */
    val s2 get() = pickColor(0x1FFFFFFF, 0x14000000)
    val sep get() = pickColor(0x1FFFFFFF, 0x1A000000)
    val mut get() = pickColor(0xFFA6A6AD, 0xFF5A5A5F)
    val acc get() = pickColor(0xFF0A84FF, 0xFF007AFF)
    val link get() = pickColor(0xFF4DA3FF, 0xFF0062CC)
    val grn get() = pickColor(0xFF30D158, 0xFF1E7A34)
    val red get() = pickColor(0xFFFF453A, 0xFFD70015)
    val org get() = pickColor(0xFFFF9F0A, 0xFFA75800)
    /** Red for text. */
    val redText get() = pickColor(0xFFFF6B60, 0xFFC40012)

    // Core colors — flip with [light].
    val bg get() = pickColor(0xFF030306, 0xFFF2F3F7)
    /**
     * StairBackground paints the same two base values as literals instead of reading bg, so a
     * change here does not reach the backdrop.
     */
    val fg get() = pickColor(0xFFFFFFFF, 0xFF1C1C1E)
    val dim get() = pickColor(0xFF98989F, 0xFF6C6C70)
    val faint get() = pickColor(0xFF909098, 0xFF737378)
    val tintText get() = pickColor(0xFFCFE6FF, 0xFF00457F)
    val off get() = pickColor(0xFF2B333F, 0xFFC7C7CC)
    /** Off stroke for the power button/ring; deeper than [off] in dark mode. */
    val offDot get() = pickColor(0xFF28313D, 0xFFC7C7CC)
    val idle get() = pickColor(0xFF3A4250, 0xFFB8B8BE)
    val liveOn get() = pickColor(0xFF21E07A, 0xFF14803C)
    /** LED dots: on = green, off = red. */
    val dotOn get() = pickColor(0xFF2ED573, 0xFF1E7A34)
    val dotOff get() = pickColor(0xFFFF5A5A, 0xFFC9302B)

    // Backdrop ends and direction rings (face, rim) — flip with [light].
    val top get() = pickColor(0xFF19C3FF, 0xFF0071A4)
    val bot get() = pickColor(0xFF8051FF, 0xFF5B32C4)
    /**
     * Each ring is a (face, rim) pair. The face is translucent, with 0x57 giving about 34% alpha
     * in dark. The rim is opaque.
     */
    val ringUp get() = pickColor(0x570A84FF, 0x1F007AFF) to pickColor(0xFF8EC2FF, 0xFF0062CC)
    val ringStop get() = pickColor(0x4DFF453A, 0x24FF3B30) to pickColor(0xFFFF9D94, 0xFFC4241B)
    val ringDown get() = pickColor(0x4D30D158, 0x2E34C759) to pickColor(0xFF7CE8A3, 0xFF18702F)
    val ringNight get() = pickColor(0x52BF5AF2, 0x26AF52DE) to pickColor(0xFFDCAAFF, 0xFF7B2FA8)
    val ringEffect get() = pickColor(0x4D64D2FF, 0x2B32ADE6) to pickColor(0xFFA8E6FF, 0xFF0E6E97)
    val ringGreet get() = pickColor(0x4DFFCC00, 0x3AFFCC00) to pickColor(0xFFFFE08A, 0xFF8A6200)

    // Hairlines, fills, and the translucent faces/edges — flip with [light].
    val hair get() = pickColor(0x24FFFFFF, 0x1F000000)
    val hairStrong get() = pickColor(0x33FFFFFF, 0x2E000000)
    val fill get() = pickColor(0x1AFFFFFF, 0x0F000000)
    val fillStrong get() = pickColor(0x4DFFFFFF, 0x24000000)
    val warnFace get() = pickColor(0xE0381C1F, 0xFFFDECEC)
    val warnEdge get() = pickColor(0x4DFF453A, 0x33FF3B30)
    val warnText get() = pickColor(0xFFFF8A80, 0xFFA51C15)
    val tintFace get() = pickColor(0x420A84FF, 0x1A007AFF)
    val menu get() = pickColor(0xFF15161A, 0xFFFFFFFF)
    val chevron get() = pickColor(0xFFC7C7CF, 0xFF6C6C70)

    /**
     * 0xCC is about 80% opaque in dark and 0xE8 about 91% in light, so content under the bar stays
     * faintly visible.
     */
    val topBar get() = pickColor(0xCC0C0C0E, 0xE8F7F8FB)
    val switchOff get() = pickColor(0x52787880, 0x33787880)

    /**
     * A generic family, so the actual face comes from the device.
     */
    val font: GenericFontFamily = FontFamily.SansSerif

    /** Tabular figures, so numbers keep their width as they change. */
    val Num = TextStyle(fontFeatureSettings = "tnum")

    /** Card face: a vertical gradient. */
    val cardBrush: Brush
        get() =
            if (light) Brush.verticalGradient(
                listOf(Color(0xF7FFFFFF), Color(0xEDFFFFFF))
            ) else Brush.verticalGradient(
                listOf(Color(0xCF22242A), Color(0xCE1A1C22))
            )
    /**
     * Pairs with cardBrush. cardBrush, like bigBrush, picks its gradient from [light] directly
     * rather than through pickColor.
     */
    val cardBorder get() = pickColor(0x24FFFFFF, 0x14000000)
    /** Brighter face for the big panel. */
    val bigBrush: Brush
        get() =
            if (light) Brush.verticalGradient(
                listOf(Color(0xFFFFFFFF), Color(0xF2FFFFFF))
            ) else Brush.verticalGradient(
                listOf(Color(0xC3313338), Color(0xC0202228))
            )
    val bigBorder get() = pickColor(0x38FFFFFF, 0x1F000000)
}
