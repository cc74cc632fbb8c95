/*
 * Mutable plank on the board; copy clones its geometry and the gone flag, so snapshots stay
 * independent.
 */
package com.game.woodscrew

/** Доска на столе. */
class BoxPlank(
    val idx: Int, val id: String,
    val cx: Double, val cy: Double, val w: Double, val h: Double,
    val angle: Double, val z: Int,
    val shape: String? = null,
) {
    var gone: Boolean = false
    fun copy() = BoxPlank(idx, id, cx, cy, w, h, angle, z, shape).also { it.gone = gone }
}
