/*
 * Holds one snapshot of the device's reported settings and readings as an immutable value, and
 * builds it from a JSON object through the companion's parse. Each field is read by the JSON key
 * of the same name, with the same fallback as the constructor default, so a partial object fills
 * in only what it carries. Callers get a new Status per parse and can compare or copy snapshots
 * with the data-class equals and copy.
 */
package com.mivovo.stairlights.net

import org.json.JSONObject

/** Device status as reported in a JSON object; missing keys fall back to the defaults below. */
data class Status(
    val mode: Int = 1,
    val col: Int = 1,
    val br: Int = 100,
    val sp: Int = 10,
    val wt: Int = 1,
    val fd: Int = 5,
    val gp: Int = 10,
    val pl: Int = 200,
    val sc: Int = 24,
    val sf: Int = 5,
    val st: Int = 1,
    val up: Long = 0,
    val top: Int = 0,
    val bot: Int = 0,
    val act: Int = 0,
    val pos: Int = 0,
    val wtd: Int = 0,
    val wtl: Long = 0,
    val pu: Int = 0,
    val pd: Int = 0,
    val hs: Int = 0,
    val w: Int = 0,
    val hf: Int = 0,
    val cal: Int = 0,
    val cs: Int = 0,
    val stp: Int = 0,
    val pty: Int = 0,
    val sm: Int = 0,
    val lc: Int = 0,
    val pm: Int = 0,
    val smt: Int = 0,
    val smb: Int = 0,
    val pmt: Int = 0,
    val pmb: Int = 0,
    val pa: Int = 0,
    val pcs: Int = 10,
    val pan: Int = 1,
    val net: Int = 0,
    val ep: Long = 0,
    val wxt: Int = 0,
    val wxc: Int = -1,
    val hum: Int = -1,
    val wnd: Int = -1,
    val wdr: Int = -1,
    val ap: Int = 0,
    val no: Int = 0,
    val id: Int = -1,
    val cty: String = "",
    val lic: Int = 0,
    val licd: Int = 0,
    val mac: String = "",
    val dl: Int = 0,
    val dw: String = "",
    val wnm: String = "",
    val it: Int = 1,
    val ge: Int = 0,
    val fw: String = "",
    val cp: Int = 1,
    val dlic: Int = 0,
    val ho: Long = -2,
    val eo: Int = 0,
    val cl: Int = 0,
    val co: Int = 0,
) {
    /**
     * Keeps construction from JSON next to the defaults it has to mirror.
     */
    companion object {
        /**
         * Never throws on missing or mistyped keys, because each opt call returns its fallback
         * instead. The explicit fallbacks, and the implicit 0 of the one-argument optInt and
         * optLong, match the constructor defaults field by field, so parse(JSONObject()) equals
         * Status(); a default changed above has to change here too. Numeric strings are coerced,
         * so "br":"80" gives 80, and 12.7 truncates to 12. A value that cannot be read as a
         * number, such as "abc", yields the fallback, for example 100 for br.
         */
        fun parse(o: JSONObject) = Status(
            mode = o.optInt("mode", 1), col = o.optInt("col", 1),
            br = o.optInt("br", 100), sp = o.optInt("sp", 10),
            wt = o.optInt("wt", 1), fd = o.optInt("fd", 5),
            gp = o.optInt("gp", 10), pl = o.optInt("pl", 200),
            sc = o.optInt("sc", 24), sf = o.optInt("sf", 5),
            st = o.optInt("st", 1), up = o.optLong("up", 0),
            top = o.optInt("top"), bot = o.optInt("bot"),
            act = o.optInt("act"), pos = o.optInt("pos"),
            wtd = o.optInt("wtd"), wtl = o.optLong("wtl"),
            pu = o.optInt("pu"), pd = o.optInt("pd"),
            hs = o.optInt("hs"), w = o.optInt("w"),
            hf = o.optInt("hf"), cal = o.optInt("cal"),
            cs = o.optInt("cs"), stp = o.optInt("stp"),
            pty = o.optInt("pty"),
            sm = o.optInt("sm"), lc = o.optInt("lc"),
            pm = o.optInt("pm"), smt = o.optInt("smt"),
            smb = o.optInt("smb"), pmt = o.optInt("pmt"),
            pmb = o.optInt("pmb"), pa = o.optInt("pa"),
            pcs = o.optInt("pcs", 10), pan = o.optInt("pan", 1),
            net = o.optInt("net"), ep = o.optLong("ep"),
            wxt = o.optInt("wxt"), wxc = o.optInt("wxc", -1),
            hum = o.optInt("hum", -1), wnd = o.optInt("wnd", -1),
            wdr = o.optInt("wdr", -1), ap = o.optInt("ap"),
            no = o.optInt("no"), id = o.optInt("id", -1),
            cty = o.optString("cty", ""), lic = o.optInt("lic"),
            licd = o.optInt("licd"), mac = o.optString("mac", ""),
            dl = o.optInt("dl"), dw = o.optString("dw", ""),
            wnm = o.optString("wnm", ""), it = o.optInt("it", 1),
            ge = o.optInt("ge"), fw = o.optString("fw", ""),
            cp = o.optInt("cp", 1), dlic = o.optInt("dlic"),
            ho = o.optLong("ho", -2),
            eo = o.optInt("eo"), cl = o.optInt("cl"), co = o.optInt("co"),
        )
    }
}
