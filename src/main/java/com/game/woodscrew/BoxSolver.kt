/*
 * solve calls within once per reserve cap, and each call gets a fresh fail set and counter, so the
 * limit applies per level: a reserveMax of 5 allows up to 6 × 150000 nodes.
 */
package com.game.woodscrew

/** 盒关解题器：迭代加深 L=0..reserveMax，每层在预备区不超过 L 枚的前提下 DFS（失败态记忆），
 *  命中返回 tap 序列；无解、超预算或 abort 时返回 null。abort 每 256 个节点检查一次。 */
object BoxSolver {
    fun solve(from: BoxState, limit: Int = 150000, abort: () -> Boolean = { false }): List<Int>? {
        // A state that is already WON or LOST yields null, not an empty list.
        if (from.status != BoxStatus.PLAYING) return null
        for (L in 0..from.reserveMax) {
            val seq = within(from, L, limit, abort)
            if (seq != null) return seq
            if (abort()) return null
        }
        return null
    }

    private fun within(state: BoxState, reserve: Int, limit: Int, abort: () -> Boolean): List<Int>? {
        // This set is rebuilt for each level, because a state that failed under a smaller cap may
        // succeed under a larger one.
        val fail = HashSet<String>()
        var counter = 0
        val seq = ArrayList<Int>()

        fun dfs(state: BoxState): Boolean {
            if (state.status == BoxStatus.WON) return true
            if (state.status == BoxStatus.LOST) return false
            if (state.reserve.size > reserve) return false
            counter++
            if (counter > limit) return false
            if ((counter and 0xff) == 0 && abort()) return false
            if (!fail.add(state.key())) return false   // 已探且未胜
            val ids = state.tappableIds()
            for (id in ids) {
                val ns = state.copyForHistory()
                ns.tap(id)
                // Children that overflow the cap are pruned before recursing.
                if (ns.reserve.size > reserve) continue
                seq.add(id)
                if (dfs(ns)) return true
                // Backtrack so seq always mirrors the current path.
                seq.removeAt(seq.size - 1)
                // Once over budget, the remaining siblings are skipped and the whole search
                // unwinds.
                if (counter > limit) return false
            }
            return false
        }

        return if (dfs(state)) ArrayList(seq) else null
    }
}
