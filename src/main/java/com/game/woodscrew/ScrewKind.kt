/*
 * Five screw variants: NORMAL plus four special kinds.
 */
package com.game.woodscrew

enum class ScrewKind {
    NORMAL,
    ICE,
    LOCK,
    KEY,
    BOMB
}
