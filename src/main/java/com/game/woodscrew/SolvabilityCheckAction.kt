/*
 * Solves the current board and then, on the view, marks the game lost with the no-exit reason when
 * no solution exists. A result for an outdated stateVersion is discarded and a fresh check is
 * started instead.
 */
package com.game.woodscrew

internal class SolvabilityCheckAction(
    private val rules: BoardRules,
    private val holeColors: IntArray,
    private val trayColors: List<Int>,
    private val removedMask: Long,
    private val gameView: GameView,
    private val gen: Int,
    private val ver: Int
) : () -> Unit {
    override fun invoke() {
        val result = Solver.solve(rules, holeColors, trayColors, removedMask, Solver.DEFAULT_MAX_STATES) { gen != gameView.layoutGeneration }
        gameView.post {
            if (gen != gameView.layoutGeneration || gameView.detached) return@post
            gameView.solvabilityCheckRunning = false
            // The board changed while solving: re-check once nothing is moving.
            if (ver != gameView.stateVersion) {
                // While something still moves, no re-check starts here and the stale result is
                // simply dropped.
                if (gameView.screws.any { it.isAnimating }) return@post
                if (gameView.planks.any { it.isSliding }) return@post
                gameView.checkSolvabilityAsync()
                return@post
            }
            // Only Unsolvable ends the game; any other result leaves play unchanged.
            if (result is SolveResult.Unsolvable && !gameView.gameWon && !gameView.gameLost) {
                gameView.gameLost = true
                gameView.lostReason = gameView.str(R.string.lost_no_exit)
                gameView.invalidate()
            }
        }
    }
}
