package com.game.woodscrew

/**
 * Persistensi statistik sebagai teks.
 */
interface StatsStorage {
    /**
     * Nullable result: callers must handle there being no stored text.
     */
    fun load(): String?
    fun save(text: String)
}
