package com.mivovo.stairlights.net

import org.json.JSONObject

/** One live status sample, decoded from a SLC1F frame (24-byte status block + flags) or from JSON. */
data class LiveTick(
    val sm: Int, val smt: Int, val smb: Int,
    val pm: Int, val pmt: Int, val pmb: Int,
    val top: Int, val bot: Int,
    val act: Int, val hf: Int,
) {
    companion object {
        /**
         * Missing keys decode as 0 because optInt falls back to 0, which matches a cleared flag
         * bit in binary frames.
         */
        fun parse(o: JSONObject) = LiveTick(
            o.optInt("sm"), o.optInt("smt"), o.optInt("smb"),
            o.optInt("pm"), o.optInt("pmt"), o.optInt("pmb"),
            o.optInt("top"), o.optInt("bot"),
            o.optInt("act"), o.optInt("hf"),
        )
    }
}
