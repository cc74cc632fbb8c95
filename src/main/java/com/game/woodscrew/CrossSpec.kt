/*
 * A value type pairing two strings with an Int color, where data-class equality covers all three.
 */
package com.game.woodscrew

data class CrossSpec(val h: String, val v: String, val color: Int)
