package com.game.woodscrew

import q2.b_2

/**
 * Data class equality compares all four lists element by element.
 */
data class LayoutTemplate(
    val hLines: List<Float>,
    val vLines: List<Float>,
    val hSpans: List<b_2>,
    val vSpans: List<b_2>
)
