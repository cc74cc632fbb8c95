/*
 * Turns a parsed level into its board topology. Each horizontal plank that crosses a vertical
 * plank makes one hole, and the hole records the two plank indices, its required color and the
 * screw color placed on it.
 */
package com.game.woodscrew

data class LevelSpec(
    val id: String, val name: String, val tray: Int, val margin: Int, val thick: Float?,
    val planks: List<PlankSpec>, val screws: List<CrossSpec>, val holeColors: List<CrossSpec>,
    val par: Int
) {
    val hPlanks get() = planks.filter { it.horizontal }
    val vPlanks get() = planks.filter { !it.horizontal }
}

/**
 * Mỗi cặp ván ngang/dọc cắt nhau tạo một lỗ; ván ngang mang chỉ số 0..h-1, ván dọc tiếp theo từ h.
 */
fun LevelSpec.topology(): LevelTopology {
    val h = hPlanks
    val v = vPlanks
    val holeLocks = ArrayList<List<Int>>()
    val holeReq = ArrayList<Int>()
    val screwAtHole = ArrayList<Int>()
    h.forEachIndexed { hi, hp ->
        v.forEachIndexed { vi, vp ->
            if (vp.pos in hp.from..hp.to && hp.pos in vp.from..vp.to) {
                holeLocks.add(listOf(hi, vi + h.size))
                // Only the first entry whose ids match is used. Later duplicates are ignored, and
                // -1 marks a hole with no entry.
                holeReq.add(holeColors.firstOrNull { it.h == hp.id && it.v == vp.id }?.color ?: -1)
                screwAtHole.add(screws.firstOrNull { it.h == hp.id && it.v == vp.id }?.color ?: -1)
            }
        }
    }
    // The concatenation order h + v matches the lock indices, so plankOrder lines up with them.
    val all = h + v
    return LevelTopology(
        all.size, holeLocks, holeReq.toIntArray(), screwAtHole.toIntArray(),
        IntArray(all.size) { all[it].order }
    )
}
