package com.game.woodscrew

/** One step of a solution: a screw moved between holes and the tray. */
data class SolverMove(
    val screwColorId: Int,
    val fromHole: Int?,
    val toHole: Int?,
    val fromTrayIdx: Int? = null,
    val toTrayIdx: Int? = null,
)
