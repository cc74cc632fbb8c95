package com.game.woodscrew

/**
 * Tipo de [Plank].
 */
enum class PlankKind {
    /** Tábua comum. */
    NORMAL,
    /** Tábua numerada ([Plank.label]/[Plank.order]). */
    NUMBERED,
    /** Tábua de letra. */
    LETTER,
}
