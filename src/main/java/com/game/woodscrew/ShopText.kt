/*
 * Holds the shop's Portuguese interface strings and turns rewards and booster kind keys into
 * display text. STOCK, BOUGHT, CLAIMED_MSG and DAY are format patterns with a %d or %s
 * placeholder.
 */
package com.game.woodscrew

object ShopText {
    const val TITLE = "LOJA"
    const val DAILY_TITLE = "RECOMPENSA DIÁRIA"
    const val STOCK = "Estoque: %d"
    const val BUY = "COMPRAR"
    const val CLAIM = "RESGATAR"
    const val CLAIMED = "VOLTE AMANHÃ"
    const val BOUGHT = "Comprado: %s"
    const val NO_COINS = "Moedas insuficientes"
    const val CLAIMED_MSG = "Resgatado: %s"
    const val ALREADY = "Já resgatada hoje. Volte amanhã!"
    const val DAY = "Dia %d"
    const val COINS_WORD = "moedas"

    /**
     * Coins come first, then boosters in Meta.KINDS order, skipping zero counts; e.g. Reward(coins
     * = 50, hammer = 2) gives "50 moedas + 2 Martelo" if KINDS holds "hammer", and an all-zero
     * reward gives "".
     */
    fun describe(r: Reward): String {
        val parts = mutableListOf<String>()
        if (r.coins > 0) parts.add("${r.coins} $COINS_WORD")
        for (k in Meta.KINDS) {
            val n = r.boosterCount(k)
            if (n > 0) parts.add("$n ${name(k)}")
        }
        return parts.joinToString(" + ")
    }

    /**
     * Unknown kind keys are returned unchanged.
     */
    fun name(kind: String) = when (kind) {
        "undo" -> "Desfazer"; "slot" -> "Vaga extra"; "hammer" -> "Martelo"; "drill" -> "Furadeira"
        else -> kind
    }

    /**
     * Abbreviated labels; unknown keys also pass through unchanged.
     */
    fun short(kind: String) = when (kind) {
        "undo" -> "Desf."; "slot" -> "Vaga"; "hammer" -> "Mart."; "drill" -> "Fura."
        else -> kind
    }
}
