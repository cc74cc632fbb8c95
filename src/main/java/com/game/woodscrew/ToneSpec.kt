/*
 * Immutable tone value; amplitude and wave fall back to defaults.
 */
package com.game.woodscrew

internal data class ToneSpec(
    val hz: Float,
    val startMs: Int,
    val durMs: Int,
    val amp: Float = 0.55f,
    val wave: Int = 0,
)
