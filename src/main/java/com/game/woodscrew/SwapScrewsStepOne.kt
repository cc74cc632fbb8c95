package com.game.woodscrew

import kotlin.jvm.internal.Ref

/**
 * Shares its counter with SwapScrewsStepTwo. The move is recorded once, when the count reaches
 * two.
 */
internal class SwapScrewsStepOne(
    private val done: Ref.IntRef,
    private val gameView: GameView,
    private val move: SolverMove
) : () -> Unit {
    override fun invoke() {
        // Runs the move bookkeeping once both swapped screws have landed.
        done.element += 1
        if (done.element == 2) {
            gameView.onPlayerMoved(move)
            gameView.checkFreePlanks(); gameView.checkLoss()
        }
    }
}
