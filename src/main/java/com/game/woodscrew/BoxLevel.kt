/*
 * Immutable record of one level, built by BoxLevels.parse from one JSON entry.
 */
package com.game.woodscrew

data class BoxLevel(
    val id: String,
    val name: String,
    val reserve: Int,
    val openBoxes: Int,
    val queue: List<Int>?,
    val boosters: Map<String, Int>,
    val planks: List<BoxPlankSpec>,
)
