/*
 * Marks a plank removed when its slide-out animation ends, then re-checks free planks, win and
 * loss, ignoring stale generations.
 */
package com.game.woodscrew

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class SlidePlankEndListener(
    private val myGen: Int,
    private val gameView: GameView,
    private val plank: Plank
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (myGen != gameView.layoutGeneration || gameView.detached) return
        plank.isRemoved = true
        plank.isSliding = false
        plank.slideRot = 0f
        gameView.checkFreePlanks()
        gameView.checkWin()
        // Loss is checked only if this removal did not win the game.
        if (!gameView.gameWon) gameView.checkLoss()
        gameView.invalidate()
    }
}
