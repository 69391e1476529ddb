/*
 * Holds fixed lookup tables and small formatting helpers for the UI: colour, mode and effect
 * names, picker option pairs, weather-code words and icons, time and delay text, numeric
 * characteristic indices and a per-mode control visibility map. The lists are built once when the
 * object initialises and are not changed afterwards. Colours are parsed by prefixing each
 * six-digit hex string with an opaque "FF" alpha byte and reading it as a Long. Callers combine
 * the tables; modesFor, for example, filters MODE_NAMES through TYPE_MODES by installation model.
 */
package com.mivovo.stairlights.ui

import androidx.compose.ui.graphics.Color

/**
 * Pure lookup tables with no Compose dependency beyond Color.
 */
object K {

    // ---- Colour table (index = slot, 0-23) ----
    val COLORS: List<Color> = listOf(
        "FFAA5A", "FFD26E", "FFFFFF", "FFA040", "FFA723", "FFE91C",
        "FF6B0E", "FF5D43", "FFCF86", "FF5D9D", "FF0078", "FF00FF",
        "DC85FF", "7800FF", "4B0082", "0000FF", "0050FF", "0096FF",
        "AAFFFF", "00FFFF", "00FFB4", "8CFFBB", "00FF50", "64FF00"
    ).map { Color(("FF" + it).toLong(16)) }

    // ---- Preset mode names (index = slot, 1-15) ----
    val MODE_NAMES: List<String> = listOf(
        "",                                                       // 0 (unused)
        "Fade Flow", "Color Flow", "Rainbow", "Slide Group",
        "Breathe+Slide", "Soft Fade", "Step by Step", "Hue Step", "Group Burst",
        "Color Burst", "Mosfet Stairs", "Stairs Only",
        "Follow Me", "Slide Sync", "Slide Stairs"
    )

    // ---- Installation model -> allowed preset slots (1-based) ----
    val TYPE_MODES: Map<Int, List<Int>> = mapOf(
        1 to listOf(1, 2, 3, 4, 5, 6, 13),
        2 to listOf(7, 8, 9, 10),
        3 to listOf(11, 14),
        4 to listOf(12, 15)
    )

    fun modesFor(installType: Int): List<Pair<Int, String>> {
        // An unknown installType falls back to model 1's slot list, so the result is never empty;
        // the !! relies on key 1 being present in TYPE_MODES.
        val slots = TYPE_MODES[installType] ?: TYPE_MODES[1]!!
        // Labels are numbered by position within the model, not by slot: for type 2, slot 7
        // becomes (7, "1 Step by Step") and slot 10 becomes (10, "4 Color Burst").
        return slots.mapIndexed { i, slot -> slot to "${i + 1} ${MODE_NAMES[slot]}" }
    }

    // ---- Colour order pickers ----
    val COLOUR_ORDERS: List<Pair<Int, String>> = listOf(
        0 to "Auto (as the chip expects)",
        1 to "RGB", 2 to "RBG", 3 to "GRB", 4 to "GBR", 5 to "BRG", 6 to "BGR"
    )

    val STRIP_TYPES = listOf(
        1 to "WS2811", 2 to "TM1834 RGBW", 3 to "MT16703", 4 to "WS2815"
    )

    val PLACEMENTS = listOf(
        1 to "1 TOP - controller at the top of the stairs",
        2 to "2 BOTTOM - controller at the bottom"
    )

    /**
     * Keys match TYPE_MODES, so the chosen install type decides which modes modesFor offers.
     */
    val INSTALL_TYPES = listOf(
        1 to "1 FLOW - continuous strip",
        2 to "2 STEP - strip cut per stair",
        3 to "3 STAIRS + STRIP (MOSFET)",
        4 to "4 STAIRS ONLY (MOSFET)"
    )

    /** The effect names in slot order. */
    val EFFECTS: List<Pair<Int, String>> = buildList {
        // 1-10: Pixel animations
        val pixel = listOf(
            "Rainbow Flow", "Fire", "Plasma", "Comet", "Twinkle",
            "Confetti", "Bouncing Orbs", "Theater Chase", "Color Wipe", "Aurora"
        )
        // Sixteen motion names; combined with the eight palettes below, they give 128 slots.
        val motion = listOf(
            "Scroll", "Wave", "Plasma", "Noise", "Comet", "Scan", "Twinkle",
            "Runner", "Breathe", "Theater", "Wipe", "Confetti", "Sparkle",
            "Gradient", "Ripple", "Solid"
        )
        val palette = listOf(
            "Rainbow", "Party", "Ocean", "Forest", "Lava", "Cloud", "Heat", "Stripe"
        )
        // Pixel effects take slots 1-10, and each name is prefixed with its slot number.
        pixel.forEachIndexed { i, name -> add((i + 1) to "${i + 1} $name") }
        // 11-138: Motion (16) x Palette (8)
        for (n in 0 until 128) {
            val slot = 11 + n
            // n % 16 advances the motion fastest and n / 16 picks the palette, so slot 11 is
            // "Scroll Rainbow", 26 "Solid Rainbow", 27 "Scroll Party" and 138 "Solid Stripe".
            add(slot to "${motion[n % 16]} ${palette[(n / 16) % 8]}")
        }
    }

    // ---- Weather: WMO code -> word/icon, compass, calendar ----
    fun wxWord(c: Int) = when {
        c == 0 -> "Clear"
        // Branches are tested in order, so each bound closes a range that starts just above the
        // previous one: code 45 gives Fog and 51 gives Drizzle.
        c <= 3 -> "Cloudy"
        c <= 48 -> "Fog"
        c <= 57 -> "Drizzle"
        c <= 67 -> "Rain"
        c <= 77 -> "Snow"
        c <= 82 -> "Showers"
        // Codes 83-86 return to Snow after Showers, and anything above 86 is Storm.
        c <= 86 -> "Snow"
        else -> "Storm"
    }

    /**
     * Uses the same ranges as wxWord, except that the drizzle and rain ranges together with 80-82
     * share a single icon.
     */
    fun wxIcon(c: Int) = when {
        c == 0 -> "\u2600\ufe0f"
        c <= 3 -> "\u26c5"
        c <= 48 -> "\ud83c\udf2b\ufe0f"
        c <= 67 -> "\ud83c\udf27\ufe0f"
        c <= 77 -> "\u2744\ufe0f"
        c <= 82 -> "\ud83c\udf27\ufe0f"
        c <= 86 -> "\u2744\ufe0f"
        else -> "\u26c8\ufe0f"
    }

    private val COMPASS = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    /**
     * Rounds to the nearest 45-degree sector; % 8 folds the top sector back to N, e.g. 350 / 45 =
     * 7.78 rounds to 8, giving index 0.
     */
    fun windDir(d: Int): String = COMPASS[(Math.round(d / 45.0).toInt()) % 8]

    val WEEKDAYS = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /**
     * Shows AUTO when v equals the top of its range, e.g. auto(10, 10).
     */
    fun auto(v: Int, max: Int) = if (v == max) "AUTO" else "$v"
    /**
     * Values 25 and 26 stand for automatic settings; any other value is shown as seconds, e.g. 7
     * gives "7s".
     */
    fun delay(v: Int) = when (v) { 25 -> "AUTO"; 26 -> "AUTO+EXIT"; else -> "${v}s" }

    /** Formats seconds as h:mm:ss. */
    fun uptime(t: Long): String {
        // Hours do not wrap at 24, so 90061 seconds gives "25:01:01".
        val h = t / 3600
        val m = (t / 60) % 60
        val s = t % 60
        return "%d:%02d:%02d".format(h, m, s)
    }

    // ---- Characteristic indices ----
    const val C_SPEED = 1
    const val C_MODE = 2
    const val C_COLOR = 3
    const val C_PIXFADE = 4
    const val C_OFFDELAY = 5
    const val C_GROUP = 6
    const val C_PIXLEN = 7
    const val C_UP = 8
    const val C_DOWN = 9
    const val C_EFFECT = 10
    const val C_STOP = 11
    const val C_RESTART = 13
    const val C_STRIPTYPE = 14
    const val C_MANUAL = 15
    const val C_MANUAL_EXIT = 16
    const val C_CAL_START = 17
    const val C_CAL_MOVE = 18
    const val C_CAL_MARK = 19
    const val C_CAL_SAVE = 20
    const val C_CAL_CANCEL = 21
    const val C_CAL_RECOVER = 22
    const val C_STAIRCOUNT = 23
    const val C_BRIGHT = 26
    const val C_STAIRFADE = 25
    const val C_AUTOCYCLE = 29
    const val C_CYCLETIME = 30
    const val C_ANIM = 31
    const val C_PLACEMENT = 34
    const val C_COLORDER = 36
    const val C_FACTORY = 35
    const val C_GREET = 33
    const val C_INSTALL = 32
    const val C_NIGHT = 28
    /**
     * Unlike the constants above, these two are plain values rather than characteristic indices.
     */
    const val FACTORY_MAGIC = 1234
    const val MANUAL_OFFSET = 1000

    /** Which controls are meaningful for the current mode. */
    fun visible(mode: Int): Map<String, Boolean> {
        // cal covers modes 7-10, manual only 12 and 15, and stair the slots 11, 12, 14 and 15 that
        // TYPE_MODES gives to types 3 and 4.
        val cal = mode in 7..10
        val manual = mode == 12 || mode == 15
        val stair = mode == 11 || mode == 12 || mode == 14 || mode == 15
        // For example, mode 6 shows col, fd, pl and st and hides the rest; mode 12 shows only sc
        // and sf.
        return mapOf(
            "col" to !manual,
            "sp" to (mode !in 6..8 && mode != 11 && mode != 14 && !manual),
            "fd" to (mode in 5..8),
            "gp" to (mode == 4 || mode == 5 || mode == 14),
            "pl" to (!cal && !manual),
            "sc" to stair,
            "sf" to stair,
            "st" to !manual,
            "cal" to cal
        )
    }
}
