/*
 * Three outcomes: Solved carries its move list, while Unsolvable and Unknown are singletons.
 */
package com.game.woodscrew

sealed class SolveResult {
    class Solved(val moves: List<SolverMove>) : SolveResult()
    object Unsolvable : SolveResult()
    object Unknown : SolveResult()
}
