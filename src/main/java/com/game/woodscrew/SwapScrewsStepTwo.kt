/*
 * Counts a swap's landed screws in the shared counter and, on the second one, records the move and
 * runs the plank and loss checks.
 */
package com.game.woodscrew

import kotlin.jvm.internal.Ref

internal class SwapScrewsStepTwo(
    private val done: Ref.IntRef,
    private val gameView: GameView,
    private val move: SolverMove
) : () -> Unit {
    override fun invoke() {
        done.element += 1
        if (done.element == 2) {
            gameView.onPlayerMoved(move)
            gameView.checkFreePlanks(); gameView.checkLoss()
        }
    }
}
