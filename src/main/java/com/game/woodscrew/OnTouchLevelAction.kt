/*
 * Callback that, when invoked, passes nx to the view's loadLevel.
 */
package com.game.woodscrew

internal class OnTouchLevelAction(
    private val view: BoxGameView,
    private val nx: Int
) : () -> Unit {
    override fun invoke(): Unit = loadLevelStep()
    private fun loadLevelStep() {
        view.loadLevel(nx)
    }
}
