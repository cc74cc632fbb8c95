/*
 * Live screw state: fixed identity and position, plus mutable fuse, ice and location. copy
 * duplicates every field, including box placement, so a copy can change independently of the
 * original.
 */
package com.game.woodscrew

/** Живой саморез игрового поля. */
class BoxScrew(
    val id: Int, val plank: Int, val c: Int, val x: Double, val y: Double,
    val kind: ScrewKind, val by: String?, val keyId: String?,
    var fuse: Int, var iced: Boolean,
) {
    var loc: ScrewLoc = ScrewLoc.BOARD
    var boxUid: Int = -1
    var boxSlot: Int = -1
    fun copy() = BoxScrew(id, plank, c, x, y, kind, by, keyId, fuse, iced).also {
        it.loc = loc; it.boxUid = boxUid; it.boxSlot = boxSlot
    }
}
