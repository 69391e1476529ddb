package com.mivovo.stairlights.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Controllers this phone has set up, kept as one JSON array in shared
 * preferences so they can be reached again later. At most [MAX] are kept.
 */
class SavedStore(ctx: Context) {
    private val prefs = ctx.applicationContext.getSharedPreferences("stairlights", Context.MODE_PRIVATE)

    fun all(): List<SavedController> {
        // A missing or blank entry means nothing has been saved yet, so the result is an empty
        // list.
        val raw = prefs.getString(KEY, "") ?: ""
        if (raw.isBlank()) return emptyList()
        // Any parse failure discards the whole list, not just the bad entry.
        return try {
            val a = JSONArray(raw)
            buildList {
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    val name = o.optString("n")
                    // Entries without a name are dropped, because the name is the key that
                    // remember and forget match on.
                    if (name.isBlank()) continue
                    // A missing "t" reads as 0, so such an entry sorts last and is the first to be
                    // trimmed.
                    add(SavedController(name, o.optString("ip"), o.optString("p", DEFAULT_AP_PASS), o.optLong("t")))
                }
            }.sortedByDescending { it.lastUsed }
        } catch (t: Throwable) { emptyList() }
    }

    /** The controller used most recently, if any. */
    fun lastUsed(): SavedController? = all().firstOrNull()

    /** Remember (or refresh) a controller. Without a password, the one already
     *  stored under this name is kept, else [DEFAULT_AP_PASS]. */
    fun remember(name: String, ip: String, apPass: String? = null) {
        if (name.isBlank()) return
        val saved = all()
        // The password comes from the argument first, then from the stored entry with this name,
        // then from the default.
        val pass = apPass ?: saved.firstOrNull { it.name == name }?.apPass ?: DEFAULT_AP_PASS
        // The new entry goes first, followed by the rest from newest to oldest. With 8 saved and a
        // new name, take(MAX) drops the least recently used one.
        val kept = buildList {
            add(SavedController(name, ip, pass, System.currentTimeMillis()))
            addAll(saved.filter { it.name != name })
        }.take(MAX)
        val a = JSONArray()
        kept.forEach {
            a.put(JSONObject().put("n", it.name).put("ip", it.ip)
                .put("p", it.apPass).put("t", it.lastUsed))
        }
        prefs.edit().putString(KEY, a.toString()).apply()
    }

    fun forget(name: String) {
        val a = JSONArray()
        all().filter { it.name != name }
            .forEach { a.put(JSONObject().put("n", it.name).put("ip", it.ip).put("p", it.apPass).put("t", it.lastUsed)) }
        prefs.edit().putString(KEY, a.toString()).apply()
    }

    companion object {
        private const val KEY = "saved_controllers"
        private const val MAX = 8
        /** Fallback AP password when none is known. */
        const val DEFAULT_AP_PASS = "12345678"
        /** SSID prefix of the controllers' access points. */
        const val SSID_PREFIX = "iotstair-"
    }
}
