/*
 * Stores int and long values by string key, with a caller-supplied default for reads.
 */
package com.game.woodscrew

interface KeyValueStore {
    fun getInt(key: String, def: Int): Int
    fun getLong(key: String, def: Long): Long
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
}
