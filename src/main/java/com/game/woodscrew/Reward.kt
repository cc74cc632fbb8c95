package com.game.woodscrew

/** Moedas e quantidade de cada booster concedidas por uma recompensa. */
data class Reward(val coins: Int = 0, val undo: Int = 0, val slot: Int = 0, val hammer: Int = 0, val drill: Int = 0) {
    /**
     * Unknown kind names yield 0 instead of throwing.
     */
    fun boosterCount(kind: String): Int = when (kind) {
        "undo" -> undo; "slot" -> slot; "hammer" -> hammer; "drill" -> drill; else -> 0
    }
}
