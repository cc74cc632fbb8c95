/*
 * Stores and reads integer and long values in a private SharedPreferences file named "woodscrew",
 * as the KeyValueStore implementation.
 */
package com.game.woodscrew

import android.content.Context
import android.content.SharedPreferences

class PrefsStore(context: Context) : KeyValueStore {
    private val sp: SharedPreferences = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)
    override fun getInt(key: String, def: Int): Int = sp.getInt(key, def)
    override fun getLong(key: String, def: Long): Long = sp.getLong(key, def)
    /**
     * apply() writes to disk in the background and returns at once, while reads in the same
     * process see the new value immediately.
     */
    override fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    override fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
}
