package com.game.woodscrew

import android.content.Context
import android.util.Log

/**
 * Olay kaydı: olayları yerel depoya yazar ve eklenen sink'lere iletir.
 */
object Analytics {

    /** Olayları alan harici hedef. */
    interface Sink { fun log(event: String, params: Map<String, Any?>) }

    private var store: AnalyticsStore? = null
    private var debug = false
    private val sinks = ArrayList<Sink>()

    val isDebug: Boolean get() = debug

    /** Harici bir sink ekler. */
    fun addSink(s: Sink) { sinks.add(s) }

    /** Depoyu SharedPreferences üzerinde bir kez kurar. */
    fun init(context: Context) {
        // Repeat calls keep the first store and debug flag.
        if (store != null) return
        val sp = context.applicationContext
            .getSharedPreferences("woodscrew_stats", Context.MODE_PRIVATE)
        store = AnalyticsStore(object : StatsStorage {
            // With nothing stored, the store receives an empty string.
            override fun load(): String = sp.getString("data", "") ?: ""
            override fun save(text: String) { sp.edit().putString("data", text).apply() }
        })
        debug = (context.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /** Olayı loglar, depoya yazar ve sink'lere iletir; init edilmemişse yok sayılır. */
    fun log(event: String, params: Map<String, Any?> = emptyMap()) {
        // Before init, events are dropped and not passed to sinks either.
        val s = store ?: return
        runCatching { Log.d("WSAnalytics", "$event $params") }
        runCatching { s.record(event, params) }
        // Each sink is isolated, so one failing sink neither stops the others nor reaches the
        // caller.
        for (sink in sinks) runCatching { sink.log(event, params) }
    }

    /** Kayıtları JSON olarak döner; depo yoksa "{}". */
    fun exportJson(): String = store?.exportJson() ?: "{}"

    /** Seviye satırları; depo yoksa boş liste. */
    fun rows(): List<LevelRow> = store?.rows() ?: emptyList()
}
