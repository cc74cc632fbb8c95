/*
 * Loads level specs from the "levels" asset folder once and caches them. all() reads each
 * pack*.json file, parses it with parse() and appends the results, and get() indexes into that
 * combined list. parse() maps the JSON fields onto LevelSpec, PlankSpec and CrossSpec, filling in
 * defaults and clamping the optional values.
 */
package com.game.woodscrew

import android.content.Context
import org.json.JSONObject

object Levels {
    private var cache: List<LevelSpec>? = null

    @Synchronized
    fun all(context: Context): List<LevelSpec> {
        // A cached list is returned even if it was cut short by an earlier read error, so loading
        // is not retried.
        cache?.let { return it }
        val list = ArrayList<LevelSpec>()
        try {
            val files = context.assets.list("levels") ?: emptyArray()
            // Files are sorted by string order, so "pack10.json" comes before "pack2.json".
            for (f in files.filter { it.startsWith("pack") && it.endsWith(".json") }.sorted()) {
                val json = context.assets.open("levels/$f")
                    .bufferedReader().use { it.readText() }
                list.addAll(parse(json))
            }
        } catch (_: Throwable) { /* lỗi đọc: giữ các màn đã nạp */ }
        // If a file fails to read or parse, the levels from earlier files are kept and the rest
        // are skipped.
        cache = list
        return list
    }

    /**
     * Returns null when the index is out of range.
     */
    fun get(context: Context, index: Int): LevelSpec? = all(context).getOrNull(index)

    fun parse(json: String): List<LevelSpec> {
        val arr = JSONObject(json).getJSONArray("levels")
        val out = ArrayList<LevelSpec>(arr.length())
        fun crosses(o: JSONObject, key: String): List<CrossSpec> {
            val ja = o.optJSONArray(key) ?: return emptyList()
            return (0 until ja.length()).map { i ->
                val jo = ja.getJSONObject(i)
                val at = jo.getJSONArray("at")
                // "at" holds two plank ids, which are passed in that order to CrossSpec, and "c"
                // is the color.
                CrossSpec(at.getString(0), at.getString(1), jo.getInt("c"))
            }
        }
        for (i in 0 until arr.length()) {
            val lo = arr.getJSONObject(i)
            val planks = ArrayList<PlankSpec>()
            val pa = lo.getJSONArray("planks")
            for (k in 0 until pa.length()) {
                val p = pa.getJSONObject(k)
                // Any unrecognised or missing kind falls back to NORMAL.
                val kind = when (p.optString("kind", "normal")) {
                    "numbered" -> PlankKind.NUMBERED
                    "letter" -> PlankKind.LETTER
                    else -> PlankKind.NORMAL
                }
                val n = if (kind == PlankKind.NUMBERED) p.getInt("n") else 0
                // A non-null label always wins. Otherwise a numbered plank is labelled with its
                // number, for example n=3 gives "3".
                val label = when {
                    p.has("label") && !p.isNull("label") -> p.getString("label")
                    kind == PlankKind.NUMBERED -> n.toString()
                    else -> null
                }
                planks.add(PlankSpec(
                    p.getString("id"), p.getString("o") == "H",
                    p.getDouble("pos").toFloat(), p.getDouble("from").toFloat(), p.getDouble("to").toFloat(),
                    kind, n, label
                ))
            }
            // Example: tray 7 is clamped to 4 and margin 25 to 20. A missing thick gives null and
            // a missing par gives 0. A missing required field throws, which aborts the remaining
            // packs.
            out.add(LevelSpec(
                lo.getString("id"), lo.optString("name", ""),
                lo.optInt("tray", 4).coerceIn(2, 4), lo.optInt("margin", 4).coerceIn(0, 20),
                if (lo.has("thick")) lo.getDouble("thick").toFloat() else null,
                planks, crosses(lo, "screws"), crosses(lo, "holes"), lo.optInt("par", 0)
            ))
        }
        return out
    }
}
