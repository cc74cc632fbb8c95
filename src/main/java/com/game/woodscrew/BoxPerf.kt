/*
 * Process-wide mutable counter, exposed as a plain Java field.
 */
package com.game.woodscrew

object BoxPerf {
    @JvmField var skip: Int = 0
}
