/*
 * Holds one level's play counts and averages, and derives win and quit percentages of starts from
 * them.
 */
package com.game.woodscrew

data class LevelRow(
    val level: Int, val starts: Int, val wins: Int, val loses: Int, val quits: Int,
    val avgStars: Double, val avgTaps: Double, val avgSecs: Double,
    val avgPeak: Double, val boosters: Int, val continues: Int
) {
    /**
     * Zero starts yields 0.0 rather than dividing by zero; for example, 3 wins from 4 starts gives
     * 75.0.
     */
    val winPct: Double get() = if (starts > 0) wins * 100.0 / starts else 0.0
    val quitPct: Double get() = if (starts > 0) quits * 100.0 / starts else 0.0
    /** Уровень-проблема: победы < 40% либо уходы > 40% */
    val problem: Boolean get() = starts >= 3 && (winPct < 40 || quitPct > 40)
}
