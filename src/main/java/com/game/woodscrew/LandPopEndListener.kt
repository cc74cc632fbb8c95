/*
 * Resets a screw's scale to 1 after its landing pop animation, so it is drawn at normal size
 * again.
 */
package com.game.woodscrew

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class LandPopEndListener(
    private val screw: Screw,
    private val gameView: GameView
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        screw.scale = 1f
        gameView.invalidate()
    }
}
