/*
 * An immutable pairing of two indices with float coordinates, where equality compares all four
 * fields.
 */
package com.game.woodscrew

data class Cross(val hIdx: Int, val vIdx: Int, val x: Float, val y: Float)
