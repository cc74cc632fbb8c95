package com.game.woodscrew

/** Правила поля, выраженные битовыми масками. */
class BoardRules(
    val nHoles: Int,
    val plankLock: LongArray,   // доска -> маска дырок, запирающих доску
    val plankPred: LongArray,   // доска -> маска досок, под которыми она лежит (убрать их раньше)
    val holeReq: IntArray,      // дырка -> цвет (или без требования)
    val trayCap: Int,
) {
    val nPlanks: Int get() = plankLock.size
    /**
     * Kotlin masks shift counts to 6 bits, so 1L shl 64 == 1L. That is why 64 planks is a special
     * case. For 3 planks the mask is 0b111.
     */
    val fullMask: Long = if (nPlanks >= 64) -1L else (1L shl nPlanks) - 1L
    val hasColoredHoles: Boolean = holeReq.any { it >= 0 }

    /** Каскадно убирает все доски, которые не заперты занятыми дырками и над которыми
     *  не осталось досок. Пока есть что убрать - убираем. Возвращает новое множество removed. */
    fun settle(occ: Long, removed0: Long): Long {
        var removed = removed0
        var changed = true
        // Repeat passes, because removing a plank can free one with a lower index. Stop once
        // everything is removed.
        while (changed && removed != fullMask) {
            changed = false
            for (p in 0 until nPlanks) {
                val bit = 1L shl p
                if (removed and bit != 0L) continue                      // уже убрана
                if (occ and plankLock[p] != 0L) continue                 // заперта занятой дыркой
                // True while some predecessor is not in removed yet.
                if (removed.inv() and plankPred[p] != 0L) continue      // над ней ещё что-то лежит
                removed = removed or bit                                 // выдёргиваем
                changed = true
            }
        }
        return removed
    }

    companion object {
        fun of(holeLocks: List<List<Int>>, nPlanks: Int, plankOrder: IntArray, holeReq: IntArray, trayCap: Int): BoardRules {
            // Plank indexes outside 0 until nPlanks are ignored.
            val plankLock = LongArray(nPlanks); for ((h, planks) in holeLocks.withIndex()) for (p in planks) if (p in 0 until nPlanks) plankLock[p] = plankLock[p] or (1L shl h)
            val plankPred = LongArray(nPlanks)
            // An order of 0 or less means no predecessors. Otherwise every plank with order
            // 1..order-1 must go first, so order 3 waits for orders 1 and 2.
            for (p in 0 until nPlanks) if (plankOrder[p] > 0) for (q in 0 until nPlanks) if (plankOrder[q] in 1 until plankOrder[p]) plankPred[p] = plankPred[p] or (1L shl q)
            return BoardRules(holeLocks.size, plankLock, plankPred, holeReq, trayCap)
        }
    }
}
