/*
 * Shared callback that does nothing, for when no action should follow.
 */
package com.game.woodscrew

internal object WatchAdNoop : () -> Unit {
    override fun invoke() {}
}
