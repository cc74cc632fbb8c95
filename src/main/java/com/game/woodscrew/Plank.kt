package com.game.woodscrew

/**
 * As a data class, equals, hashCode and copy include the mutable slide and removed fields, so
 * equality changes while sliding.
 */
data class Plank(
    val id: Int,
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
    val color: Int,
    val orientation: Orientation,
    var slideY: Float = 0f,
    var slideX: Float = 0f,
    var isSliding: Boolean = false,
    var isRemoved: Boolean = false,
    /** Rotação aplicada durante o deslize. */
    var slideRot: Float = 0f,
    /** Rótulo da tábua numerada; null nas tábuas comuns. */
    val label: String? = null,
    /** Ordem da tábua numerada; 0 nas tábuas comuns. */
    val order: Int = 0,
    /** Tipo de tábua. */
    val kind: PlankKind = PlankKind.NORMAL,
)
