/*
 * Two-value enum that each Plank stores to mark itself horizontal or vertical.
 */
package com.game.woodscrew

enum class Orientation { HORIZONTAL, VERTICAL }
