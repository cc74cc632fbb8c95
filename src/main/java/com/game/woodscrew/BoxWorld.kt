/*
 * Compile-time constants are grouped in one object and inlined wherever they are referenced.
 */
package com.game.woodscrew

object BoxWorld {
    const val BOX_SIZE = 3
    const val DEF_RESERVE = 5       // 预备区默认容量
    const val DEF_OPEN = 2          // 初始开槽格数
    const val SCREW_R = 0.045       // 钉圆半径（标准坐标单位）
    const val BOARD_H = 1.35        // 世界盒高
}
