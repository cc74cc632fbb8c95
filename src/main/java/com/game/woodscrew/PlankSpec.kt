/*
 * Immutable plank data compared by value; kind defaults to NORMAL, order to 0, label to null.
 */
package com.game.woodscrew

data class PlankSpec(
    val id: String,
    val horizontal: Boolean,
    val pos: Float,
    val from: Float,
    val to: Float,
    val kind: PlankKind = PlankKind.NORMAL,
    val order: Int = 0,
    val label: String? = null
)
