/*
 * Keeps cumulative gameplay counters in a string-keyed map that is loaded from StatsStorage as
 * key=value lines and written back the same way. record turns each event name into increments of
 * global g.* keys and per-level L.<n>.* keys. It saves the whole sorted map after every call, so
 * the counters survive restarts. rows and exportJson read the same map back, grouping the L.* keys
 * by level number into averages and a JSON report.
 */
package com.game.woodscrew

import java.util.Locale

/** Локальная аналитика пройденности: кумулятивные счётчики, ничего никуда не шлём. */
class AnalyticsStore(
    private val storage: StatsStorage,
    private val dayOf: () -> Long = { System.currentTimeMillis() / Meta.DAY_MS },
) {
    // Holds every counter in memory; get treats an absent key as zero.
    private val counters = HashMap<String, Long>()

    init {   // загружаем "ключ=значение\n..."
        for (line in storage.load().orEmpty().lines()) {
            // Lines without '=' or with an empty key (index 0) are skipped, and values that fail
            // to parse are dropped silently.
            val i = line.indexOf('='); if (i <= 0) continue
            line.substring(i + 1).toLongOrNull()?.let { counters[line.substring(0, i)] = it }
        }
    }

    fun get(key: String): Long = counters[key] ?: 0L

    private fun add(key: String, delta: Long = 1L) {
        // A zero delta leaves an absent key absent, so an event field that is missing creates no
        // entry.
        if (delta == 0L) return
        counters[key] = get(key) + delta
    }

    /** Наш лёгкий трекер-сборщик событий: глобальные и посуровневые счётчики. */
    fun record(event: String, p: Map<String, Any?> = emptyMap()) {
        // A missing level gives -1, so the per-level branches skip; a non-numeric level string
        // goes through num and becomes level 0.
        val lvl = p["level"]?.let { num(it).toInt() } ?: -1   // посуровневый префикс L.<n>.
        val L = "L.$lvl."
        when (event) {
            "level_start" -> if (lvl >= 0) add(L + "start")
            "level_win" -> if (lvl >= 0) {
                // g.levels_won counts distinct levels because it is incremented only when this
                // level's win count reaches exactly 1.
                add(L + "win"); if (get(L + "win") == 1L) add("g.levels_won")
                add(L + "stars", num(p["stars"])); add(L + "taps", num(p["taps"]))
                add(L + "secs", num(p["seconds"])); add(L + "peak", num(p["peak"]))
                add(L + "boost", num(p["boosters"]))
                add("g.coins_earned", num(p["coins"]))
            }
            "level_lose" -> if (lvl >= 0) {
                // Losses also add taps, seconds and peak, which is why rows divides those totals
                // by wins plus losses.
                add(L + "lose"); add(L + "taps", num(p["taps"]))
                add(L + "secs", num(p["seconds"])); add(L + "peak", num(p["peak"]))
            }
            "level_quit" -> if (lvl >= 0) add(L + "quit")
            "continue_used" -> { if (lvl >= 0) add(L + "cont"); add("g.continues"); add("g.coins_spent", num(p["cost"])) }
            "booster_used" -> { if (lvl >= 0) add(L + "boost"); add("g.boosters") }
            "shop_buy" -> { add("g.shop_buys"); add("g.coins_spent", num(p["cost"])) }
            "chest_opened" -> { add("g.chests"); add("g.coins_earned", num(p["coins"])) }
            "ad_rewarded_shown" -> add("g.ad_shown")
            "ad_rewarded_completed" -> add("g.ad_completed")
            "tutorial_step" -> add("g.tutorial_steps")
            "tutorial_skip" -> add("g.tutorial_skips")
            "session_start" -> {
                add("g.sessions")
                // Storing day+1 keeps day 0 distinct from an absent key; for example, day 19000
                // stores 19001, and a second session that day adds nothing to g.days.
                val d = dayOf(); if (get("g.lastDay") != d + 1) { counters["g.lastDay"] = d + 1; add("g.days") }
            }
        }
        // The full map is rewritten on every call, even for unknown event names that change
        // nothing.
        storage.save(counters.entries.sortedBy { it.key }.joinToString("\n") { "${it.key}=${it.value}" })
    }

    // Saving an empty string means init reads back no counters.
    fun clear() { counters.clear(); storage.save("") }

    /** Глобальные счётчики + строки по уровням (1-based) в JSON. */
    fun exportJson(): String {
        // g.lastDay is bookkeeping and is left out; the g. prefix is stripped, so g.sessions is
        // exported as "sessions".
        val global = counters.entries.filter { it.key.startsWith("g.") && it.key != "g.lastDay" }
            .sortedBy { it.key }.joinToString(",") { "\"${it.key.substring(2)}\":${it.value}" }
        val levels = rows().joinToString(",") { r ->
            "{\"level\":${r.level + 1},\"starts\":${r.starts},\"wins\":${r.wins},\"loses\":${r.loses}," +
                "\"quits\":${r.quits},\"win_pct\":${fmtDecimal(r.winPct)},\"quit_pct\":${fmtDecimal(r.quitPct)}," +
                "\"avg_stars\":${fmtDecimal(r.avgStars)},\"avg_taps\":${fmtDecimal(r.avgTaps)}," +
                "\"avg_secs\":${fmtDecimal(r.avgSecs)},\"avg_peak\":${fmtDecimal(r.avgPeak)}," +
                "\"boosters\":${r.boosters},\"continues\":${r.continues},\"problem\":${r.problem}}"
        }
        return "{\"global\":{$global},\"levels\":[$levels]}"
    }

    // Locale.US forces a dot as the decimal separator so the JSON stays valid; for example, 2.5
    // becomes 2.50.
    private fun fmtDecimal(v: Double) = String.format(Locale.US, "%.2f", v)

    // Numbers are truncated by toLong, booleans count as 1 or 0, and anything else counts as 0.
    private fun num(v: Any?): Long = when (v) {
        is Number -> v.toLong(); is String -> v.toLongOrNull() ?: 0L
        is Boolean -> if (v) 1L else 0L; null -> 0L; else -> 0L
    }

    /** Агрегация по уровням (level — 0-based; на экране 1-based). */
    fun rows(): List<LevelRow> =
        counters.keys.filter { it.startsWith("L.") }
            .mapNotNull { it.split('.').getOrNull(1)?.toIntOrNull() }.toSet().sorted()
            .map { lvl ->
                val L = "L.$lvl."
                // avg_stars divides by wins only, while taps, seconds and peak divide by all
                // attempts; for example, 2 wins, 2 losses and 40 taps give 10.0.
                val starts = get(L + "start").toInt(); val wins = get(L + "win").toInt()
                val loses = get(L + "lose").toInt(); val attempts = wins + loses
                val quits = get(L + "quit").toInt()
                LevelRow(
                    lvl, starts, wins, loses, quits,
                    if (wins > 0) get(L + "stars").toDouble() / wins else 0.0,
                    if (attempts > 0) get(L + "taps").toDouble() / attempts else 0.0,
                    if (attempts > 0) get(L + "secs").toDouble() / attempts else 0.0,
                    if (attempts > 0) get(L + "peak").toDouble() / attempts else 0.0,
                    get(L + "boost").toInt(),
                    get(L + "cont").toInt(),
                )
            }
}
