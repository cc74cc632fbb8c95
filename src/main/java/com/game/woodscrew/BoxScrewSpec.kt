/*
 * Plain data holder; px and py default to NaN when omitted.
 */
package com.game.woodscrew

data class BoxScrewSpec(
    val u: Double, val c: Int, val kind: ScrewKind,
    val by: String?, val keyId: String?, val fuse: Int,
    val px: Double = Double.NaN, val py: Double = Double.NaN
)
