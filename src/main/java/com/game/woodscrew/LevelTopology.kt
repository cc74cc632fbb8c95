package com.game.woodscrew

/**
 * Ván + vít đã đối chiếu thành tập cạnh giao (ho, nv), đánh số 0..h-1 rồi tới v.
 * [holeLocks] cho mỗi lỗ (giao điểm) cặp chỉ số ván [ngang, dọc] khóa nó.
 * [holeReq]/[screwAtHole] màu theo từng chỉ số lỗ (-1 = không có).
 * [plankOrder] giá trị order của từng ván theo chỉ số.
 */
class LevelTopology(
    val nPlanks: Int,
    val holeLocks: List<List<Int>>,
    val holeReq: IntArray,
    val screwAtHole: IntArray,
    val plankOrder: IntArray
) {
    /**
     * Plank indices in holeLocks and plankOrder share one numbering: horizontal planks first, then
     * vertical.
     */
    fun rules(trayCap: Int): BoardRules =
        BoardRules.of(holeLocks, nPlanks, plankOrder, holeReq, trayCap)
}
