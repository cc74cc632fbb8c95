/*
 * Puts a screw's x back to baseX when the animation ends, so any offset the animation left is
 * cleared before the redraw.
 */
package com.game.woodscrew

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class InvalidMoveEndListener(
    private val screw: Screw,
    private val baseX: Float,
    private val gameView: GameView
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        screw.x = baseX
        gameView.invalidate()
    }
}
