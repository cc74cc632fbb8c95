/*
 * Finishes a screw's move animation by committing its new hole or tray slot and position, then
 * playing sound, vibration, a landing pop and a particle burst. The generation and detach check
 * stops a stale animation from writing into a rebuilt board.
 */
package com.game.woodscrew

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimateMoveEndListener(
    private val myGen: Int,
    private val gameView: GameView,
    private val screw: Screw,
    private val toHole: Int?,
    private val toTray: Int?,
    private val tx: Float,
    private val ty: Float,
    private val onEnd: (() -> Unit)?
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // A relayout or detach happened while the screw was moving: just reset its animation state.
        if (myGen != gameView.layoutGeneration || gameView.detached) { screw.isAnimating = false; screw.scale = 1f; return }
        screw.holeId = toHole; screw.traySlotId = toTray
        screw.x = tx; screw.y = ty; screw.isAnimating = false
        if (toTray != null) { gameView.sound.playTray(); gameView.vibrate(12) } else { gameView.sound.playPlace(); gameView.vibrate(22) }
        gameView.landPop(screw)
        gameView.spawnBurst(tx, ty, gameView.SCREW_GLOWS[screw.colorId], 9, gameView.dp * 2.4f, gameView.dp * 2.4f, 0.06f)
        // A supplied onEnd replaces the default free-plank and loss checks, so that caller must
        // run them itself.
        if (onEnd != null) onEnd.invoke() else { gameView.checkFreePlanks(); gameView.checkLoss() }
        gameView.invalidate()
    }
}
