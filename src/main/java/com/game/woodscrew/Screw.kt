/*
 * Mutable per-screw state; holeId and traySlotId start null and scale starts at 1.
 */
package com.game.woodscrew

data class Screw(
    val id: Int,
    val colorId: Int,
    var holeId: Int? = null,
    var traySlotId: Int? = null,
    var x: Float = 0f,
    var y: Float = 0f,
    var rotation: Float = 0f,
    var isSelected: Boolean = false,
    var isAnimating: Boolean = false,
    var scale: Float = 1f
)
