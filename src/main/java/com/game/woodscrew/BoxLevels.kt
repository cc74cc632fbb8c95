/*
 * Loads box levels from JSON assets once and keeps them in memory. all reads each matching asset
 * file in name order, passes its text to parse, and caches the combined list, so later calls
 * return it without touching assets. parse turns each level's screws into BoxScrewSpec, its planks
 * into BoxPlankSpec, and fills BoxWorld defaults for missing counts.
 */
package com.game.woodscrew

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Загрузчик уровней коробок. Файлы assets/levels2/boxes*.json. */
object BoxLevels {
    /**
     * Read and written only inside the synchronized all, so the first completed load is returned
     * on every later call.
     */
    @Volatile
    private var cache: List<BoxLevel>? = null

    @Synchronized
    fun all(context: Context): List<BoxLevel> {
        cache?.let { return it }
        val out = ArrayList<BoxLevel>()
        try {
            // Names sort as strings, so boxes10.json comes before boxes2.json.
            val names = (context.assets.list("levels2") ?: emptyArray())
                .filter { it.startsWith("boxes") && it.endsWith(".json") }
                .sorted()
            for (n in names) runCatching {
                val text = context.assets.open("levels2/$n").bufferedReader().use { it.readText() }
                // Each file has its own catch, so a bad file is skipped and later files still load.
                out.addAll(parse(text))
            }
        } catch (_: Throwable) {}
        // при ошибке кешируется то, что успело загрузиться
        cache = out
        return out
    }

    /**
     * Throws on a missing required key such as id, planks, a plank's geometry or a screw's c.
     * Because all adds levels only after parse returns, one bad level drops every level in its
     * file.
     */
    fun parse(json: String): List<BoxLevel> {
        val arr = JSONObject(json).getJSONArray("levels")
        val result = ArrayList<BoxLevel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val planks = ArrayList<BoxPlankSpec>()
            val pa = o.getJSONArray("planks")
            for (j in 0 until pa.length()) {
                val pl = pa.getJSONObject(j)
                val screws = ArrayList<BoxScrewSpec>()
                val sa = pl.optJSONArray("screws") ?: JSONArray()
                for (k in 0 until sa.length()) {
                    val s = sa.getJSONObject(k)
                    // A missing or unrecognised kind becomes NORMAL rather than failing the level.
                    val kind = when (s.optString("kind", "normal")) {
                        "ice" -> ScrewKind.ICE
                        "key" -> ScrewKind.KEY
                        "lock" -> ScrewKind.LOCK
                        "bomb" -> ScrewKind.BOMB
                        else -> ScrewKind.NORMAL
                    }
                    // If p is absent, both coordinates become NaN; an array with fewer than two
                    // numbers throws instead.
                    val p = s.optJSONArray("p")
                    screws.add(BoxScrewSpec(
                        s.optDouble("u", 0.0), s.getInt("c"), kind,
                        if (s.has("by")) s.getString("by") else null,
                        if (s.has("id")) s.getString("id") else null,
                        s.optInt("fuse", 0),
                        p?.getDouble(0) ?: Double.NaN, p?.getDouble(1) ?: Double.NaN,
                    ))
                }
                planks.add(BoxPlankSpec(
                    id = pl.getString("id"),
                    cx = pl.getDouble("cx"), cy = pl.getDouble("cy"),
                    w = pl.getDouble("w"), h = pl.getDouble("h"),
                    angle = pl.optDouble("angle", 0.0),
                    z = pl.optInt("z", 1), screws = screws,
                    shape = if (pl.has("shape")) pl.getString("shape") else null,
                ))
            }
            // Stays null when absent, which keeps a missing queue distinct from an empty one.
            var queue: List<Int>? = null
            val qa = o.optJSONArray("queue")
            if (qa != null) queue = (0 until qa.length()).map { qa.getInt(it) }
            val boosters = HashMap<String, Int>()
            val ba = o.optJSONObject("boosters")
            // Every booster value must be an integer, or the whole file is dropped.
            if (ba != null) for (key in ba.keys()) boosters[key] = ba.getInt(key)
            // Missing reserve or openBoxes take the BoxWorld defaults.
            result.add(BoxLevel(
                id = o.getString("id"),
                name = o.optString("name", ""),
                reserve = o.optInt("reserve", BoxWorld.DEF_RESERVE),
                openBoxes = o.optInt("openBoxes", BoxWorld.DEF_OPEN),
                queue = queue, boosters = boosters, planks = planks,
            ))
        }
        return result
    }
}
