package com.game.woodscrew

/**
 * Tema visual — palet warna.
 */
data class Theme(
    val bgColor: Int,
    val grainColor: Int,
    val panelBgColor: Int,
    val panelEdgeColor: Int,
    val trayBgColor: Int,
    val trayLineColor: Int,
    val hPlankColors: IntArray,    // papan horizontal
    val vPlankColors: IntArray,    // papan vertikal
    val topTextColor: Int,
    val name: String
)
