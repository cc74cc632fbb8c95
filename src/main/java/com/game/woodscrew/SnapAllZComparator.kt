/*
 * Planks with equal z compare as zero, so a stable sort keeps their existing order.
 */
package com.game.woodscrew

// เรียงแผ่นไม้ตามค่า z จากน้อยไปมาก
internal class SnapAllZComparator : Comparator<BoxPlank> {
    override fun compare(o1: BoxPlank, o2: BoxPlank): Int = compareValues(o1.z, o2.z)
}
