package com.game.woodscrew

internal class ShowHintSolveTask(
    private val rules: BoardRules,
    private val hc: IntArray,
    private val tc: List<Int>,
    private val rm: Long,
    private val gameView: GameView,
    private val token: Int
) : () -> Unit {

    companion object {
        /**
         * Always posts, even without a solution, so bfsRunning gets cleared. A null list becomes
         * empty and only triggers a redraw.
         */
        fun postHintResult(gameView: GameView, token: Int, list: List<SolverMove>?) {
            gameView.post {
                if (gameView.layoutGeneration != token || gameView.detached) return@post
                gameView.bfsRunning = false
                gameView.solutionMoves = list ?: emptyList()
                gameView.solutionStep = 0
                if (gameView.solutionMoves.isNotEmpty()) gameView.applyHintStep() else gameView.invalidate()
            }
        }
    }

    override fun invoke() {
        // Larger cap than the solvability check. The search is dropped once the layout changes.
        val result = Solver.solve(rules, hc, tc, rm, 400000, object : () -> Boolean {
            override fun invoke(): Boolean = token != gameView.layoutGeneration
        })
        postHintResult(gameView, token, (result as? SolveResult.Solved)?.moves)
    }
}
