/*
 * Plain holder pairing two fixed Int values, c and uid, with a mutable n that starts at zero.
 */
package com.game.woodscrew

class OpenBox(val c: Int, var n: Int = 0, val uid: Int = 0)
