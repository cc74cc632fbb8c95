/*
 * Holds horizontal and vertical line positions and their spans for a layout.
 */
package com.game.woodscrew

data class LayoutTemplate(
    val hLines: List<Float>,
    val vLines: List<Float>,
    val hSpans: List<ClosedFloatingPointRange<Float>>,
    val vSpans: List<ClosedFloatingPointRange<Float>>
)
