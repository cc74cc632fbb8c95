/*
 * Callback that runs onOk first, then calls invalidate on the view.
 */
package com.game.woodscrew

internal class WatchAdOnOk(
    private val onOk: () -> Unit,
    private val view: BoxGameView
) : () -> Unit {
    override fun invoke() {
        onOk.invoke()
        view.invalidate()
    }
}
