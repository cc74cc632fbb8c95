/*
 * Declares a closed family of game event values: each data class carries the ids and the box, slot
 * or plank indices of one change, and because the class is sealed a when over BoxEvent can be
 * exhaustive without an else branch.
 */
package com.game.woodscrew

sealed class BoxEvent {
    data class Fuse(val id: Int, val fuse: Int) : BoxEvent()
    data class IceBreaks(val id: Int) : BoxEvent()
    data class KeyTaken(val id: Int, val keyId: String) : BoxEvent()
    data class SlotAdded(val reserveMax: Int) : BoxEvent()
    data class ToBox(val id: Int, val box: Int, val slot: Int) : BoxEvent()
    data class ToReserve(val id: Int, val slot: Int) : BoxEvent()
    data class ResToBox(val id: Int, val box: Int, val slot: Int) : BoxEvent()
    data class BoxClosed(val box: Int) : BoxEvent()
    /**
     * uid is -1 whenever callers leave it out.
     */
    data class BoxEnters(val box: Int, val c: Int, val uid: Int = -1) : BoxEvent()
    object Undone : BoxEvent()
    data class ReserveRepack(val ids: List<Int>) : BoxEvent()
    data class Blocked(val id: Int) : BoxEvent()
    data class Lost(val reason: String) : BoxEvent()
    data class PlankFalls(val plank: Int) : BoxEvent()
    data class Hammer(val plank: Int) : BoxEvent()
    data class ScrewGone(val id: Int) : BoxEvent()
    object Won : BoxEvent()
}
