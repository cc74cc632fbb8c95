/*
 * Immutable hole record: id, position, ids of planks it locks, required color.
 */
package com.game.woodscrew

data class Hole(val id: Int, val x: Float, val y: Float, val lockedPlankIds: List<Int>, val requiredColorId: Int)
