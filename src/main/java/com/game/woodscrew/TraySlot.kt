/*
 * Immutable tray slot with an id and an x, y position.
 */
package com.game.woodscrew

data class TraySlot(
    val id: Int,
    val x: Float,
    val y: Float
)
