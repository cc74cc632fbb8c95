/*
 * Solves the current board, including tray colors and removed planks, with a 400000 cap. It then
 * hands the moves to the view, which applies the first hint step. Results from an older layout
 * generation are dropped.
 */
package com.game.woodscrew

internal class ShowHintSolveTask(
    private val rules: BoardRules,
    private val holeColors: IntArray,
    private val trayColors: List<Int>,
    private val removedMask: Long,
    private val gameView: GameView,
    private val gen: Int
) : () -> Unit {

    companion object {
        /**
         * Always posts, even without a solution, so bfsRunning gets cleared. A null moves becomes
         * empty and only triggers a redraw.
         */
        fun postHintResult(gameView: GameView, gen: Int, moves: List<SolverMove>?) {
            gameView.post {
                if (gameView.layoutGeneration != gen || gameView.detached) return@post
                gameView.bfsRunning = false
                gameView.solutionMoves = moves ?: emptyList()
                gameView.solutionStep = 0
                if (gameView.solutionMoves.isNotEmpty()) gameView.applyHintStep() else gameView.invalidate()
            }
        }
    }

    override fun invoke() {
        // The cancel lambda turns true once the layout generation moves on, so the solver can stop
        // early.
        val result = Solver.solve(rules, holeColors, trayColors, removedMask, 400000) { gen != gameView.layoutGeneration }
        postHintResult(gameView, gen, (result as? SolveResult.Solved)?.moves)
    }
}
