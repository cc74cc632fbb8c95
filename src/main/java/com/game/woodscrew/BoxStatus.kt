/*
 * These are the game outcome states; the solver searches only from PLAYING and treats WON as
 * success.
 */
package com.game.woodscrew

enum class BoxStatus { PLAYING, WON, LOST }
