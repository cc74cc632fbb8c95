/*
 * Immutable plank description parsed from level JSON, carrying its screw specs.
 */
package com.game.woodscrew

data class BoxPlankSpec(
    val id: String, val cx: Double, val cy: Double, val w: Double, val h: Double,
    val angle: Double, val z: Int, val screws: List<BoxScrewSpec>,
    val shape: String? = null,
)
