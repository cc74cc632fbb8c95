/*
 * An immutable set of four Int tuning values plus an optional fifth that defaults to 1.
 */
package com.game.woodscrew

data class DiffParams(
    val colorCount: Int, val minMoves: Int, val marginMoves: Int, val layoutComplexity: Int,
    val screwsPerPlank: Int = 1   // 每块板的螺丝数
)
