/*
 * Solves the starting board with no tray colors and no removed planks. It then posts back to the
 * view to replace par, the move budget and the stored solution with the moves found. The solve
 * aborts as soon as the layout generation changes.
 */
package com.game.woodscrew

internal class RefineSolutionTask(
    private val rules: BoardRules,
    private val holeColors: IntArray,
    private val gameView: GameView,
    private val gen: Int,
    private val isPackLevel: Boolean,
    private val margin: Int
) : () -> Unit {
    override fun invoke() {
        val result = Solver.solve(rules, holeColors, emptyList(), 0L) { gen != gameView.layoutGeneration }
        val moves = (result as? SolveResult.Solved)?.moves ?: return
        if (moves.isEmpty()) return
        gameView.post {
            if (gen != gameView.layoutGeneration || gameView.detached) return@post
            if (gameView.gameWon || gameView.gameLost) return@post
            // On generated boards the found solution is used only if it is strictly shorter than
            // generatedMinMoves.
            if (!isPackLevel && moves.size >= gameView.generatedMinMoves) return@post
            // Only apply the refined solution while the player has not started playing.
            if (gameView.undoStack.isNotEmpty() || gameView.hintScrewId != null) return@post
            // Skips while any screw is mid-animation, since a moving screw's hole is not committed
            // until its animation ends.
            if (gameView.screws.any { it.isAnimating }) return@post
            gameView.generatedMinMoves = moves.size
            gameView.parMoves = moves.size
            // Example: 10 moves, margin 3 and 8 screws give 10 + 3 + 4 = 17 on a generated board,
            // or 13 on a pack board.
            val budget = moves.size + margin + if (isPackLevel) 0 else (gameView.screws.size / 2)
            gameView.totalMaxMoves = budget
            gameView.movesLeft = gameView.totalMaxMoves
            gameView.solutionMoves = moves
            gameView.solutionStep = 0
            gameView.invalidate()
        }
    }
}
