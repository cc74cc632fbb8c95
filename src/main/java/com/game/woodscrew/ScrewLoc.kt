/*
 * Enumerates the four values a screw's location can take.
 */
package com.game.woodscrew

enum class ScrewLoc { BOARD, BOX, RES, GONE }
