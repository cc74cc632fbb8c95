package com.game.woodscrew

import java.util.TimeZone

/**
 * Tudo se apoia em [KeyValueStore]. [clock] e [tzOffset] são injetáveis e definem o que é "hoje".
 */
class Meta(
    private val store: KeyValueStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val tzOffset: (Long) -> Long = { TimeZone.getDefault().getOffset(it).toLong() },
) {

    // ---------------- Moedas ----------------

    val coins: Int get() = store.getInt(K_COINS, 0)

    fun earn(amount: Int) {
        // Amounts ≤ 0 are ignored, so a reward with 0 coins leaves the balance untouched.
        if (amount <= 0) return
        store.putInt(K_COINS, coins + amount)
    }

    /** Debita [amount]; false (sem alterar nada) se faltar saldo. */
    fun spend(amount: Int): Boolean {
        // Negative amounts are rejected. spend(0) always succeeds and rewrites the same balance.
        if (amount < 0 || coins < amount) return false
        store.putInt(K_COINS, coins - amount)
        return true
    }

    /** Credita a recompensa da vitória e devolve o valor creditado. */
    fun claimWin(stars: Int, levelIndex: Int): Int =
        rewardForWin(stars, levelIndex).also { earn(it) }

    // ---------------- Loja de boosters ----------------

    fun stock(kind: String): Int {
        // An unknown kind throws here, and addBooster and consumeBooster inherit this through
        // stock().
        require(kind in KINDS) { "booster desconhecido: $kind" }
        // A kind never written reports INITIAL_STOCK (2), so the first consume stores 1.
        return store.getInt(K_STOCK_PREFIX + kind, INITIAL_STOCK)
    }

    fun stocks(): Map<String, Int> = KINDS.associateWith { stock(it) }

    fun addBooster(kind: String, qty: Int = 1) {
        if (qty <= 0) return
        store.putInt(K_STOCK_PREFIX + kind, stock(kind) + qty)
    }

    /** Gasta 1 unidade do booster em estoque. Devolve se havia (e foi gasto) estoque. */
    fun consumeBooster(kind: String): Boolean {
        val s = stock(kind)
        if (s <= 0) return false
        store.putInt(K_STOCK_PREFIX + kind, s - 1)
        return true
    }

    /** Compra 1 unidade por [price], ou um pacote de [PACK_SIZE] por [packPrice]. */
    fun buy(kind: String, pack: Boolean = false): Boolean {
        val p = if (pack) packPrice(kind) else price(kind)
        // Coins are debited before stock is added. On failure nothing changes and no event is
        // logged.
        if (!spend(p)) return false
        addBooster(kind, if (pack) PACK_SIZE else 1)
        Analytics.log("shop_buy", mapOf("kind" to kind, "cost" to p, "pack" to pack))
        return true
    }

    // ---------------- Bônus diário ----------------

    /** dia-de-casa atual (índice inteiro, usando o fuso injetado). */
    private fun today(): Long {
        val now = clock()
        // floorDiv keeps days correct for negative sums. With offset −3h at now = 1h, it gives
        // floorDiv(−7_200_000, DAY_MS) = −1, not 0.
        return Math.floorDiv(now + tzOffset(now), DAY_MS)
    }

    fun dailyStatus(): DailyStatus {
        val today = today()
        // A never-written key reads as Long.MIN_VALUE, which matches neither today nor yesterday,
        // so a fresh store starts at day 1.
        val last = store.getLong(K_DAILY_LAST, Long.MIN_VALUE)
        val saved = store.getInt(K_DAILY_STREAK, 0)
        return when (last) {
            today -> {
                // já resgatado hoje: mostra o prêmio de hoje como informativo
                val day = Math.floorMod(saved - 1, DAILY.size)
                DailyStatus(canClaim = false, dayIndex = day, streak = saved, reward = DAILY[day])
            }
            today - 1 -> { // dia seguido: o prêmio avança no ciclo de 7
                // After 7 claims in a row, 7 % 7 = 0, so the eighth day repeats the day-1 prize
                // while streak keeps growing.
                val day = saved % DAILY.size
                DailyStatus(canClaim = true, dayIndex = day, streak = saved, reward = DAILY[day])
            }
            else -> { // quebrou a sequência: volta ao dia 1
                DailyStatus(canClaim = true, dayIndex = 0, streak = 0, reward = DAILY[0])
            }
        }
    }

    /** Resgata o prêmio de hoje; devolve-o, ou null se já foi resgatado hoje. */
    fun claimDaily(): Reward? {
        val st = dailyStatus()
        if (!st.canClaim) return null
        grant(st.reward)
        // Recording today marks the prize as claimed, so a second call the same day hits the first
        // branch.
        store.putLong(K_DAILY_LAST, today())
        store.putInt(K_DAILY_STREAK, st.streak + 1)
        return st.reward
    }

    /** ms até a troca de dia (fuso casa) — p/ exibir a contagem regressiva. */
    fun millisUntilNextDay(): Long {
        val now = clock()
        val intoDay = Math.floorMod(now + tzOffset(now), DAY_MS)
        // The result is in 1..DAY_MS. Exactly at local midnight it returns a full DAY_MS, never 0.
        return DAY_MS - intoDay
    }

    // ---------------- Baú surpresa ----------------

    /** Vitórias *novas* acumuladas no total. Baú pronto a cada [CHEST_EVERY]. */
    val chestWins: Int get() = store.getInt(K_CHEST_WINS, 0)
    /** Quantos baús estão aguardando abertura. */
    val chestPending: Int get() = store.getInt(K_CHEST_PENDING, 0)

    /** A *new* win: more stars than the best stored. */
    fun isNewWin(best: Int, stars: Int): Boolean = stars > best

    /**
     * Contabiliza uma vitória *nova* (melhoria de estrela). A cada [CHEST_EVERY] vitórias,
     * enfileira um baú. Devolve true se um baú ficou pronto *agora*.
     */
    fun registerWin(): Boolean {
        val wins = chestWins + 1
        store.putInt(K_CHEST_WINS, wins)
        // K_CHEST_WINS is never reset, so the modulo fires on wins 5, 10, 15 and so on.
        return if (wins % CHEST_EVERY == 0) {
            store.putInt(K_CHEST_PENDING, chestPending + 1)
            true
        } else false
    }

    /**
     * Abre um baú da fila e credita o prêmio: devolve a espécie sorteada, ou null se não
     * houver baú pendente. O sorteio é determinístico pela contagem de baús já abertos.
     */
    fun openChest(): Reward? {
        if (chestPending <= 0) return null
        // The reward is read before the opened count rises, so it matches the preview
        // nextChestReward showed.
        val reward = nextChestReward()
        store.putInt(K_CHEST_PENDING, chestPending - 1)
        store.putInt(K_CHEST_OPENED, store.getInt(K_CHEST_OPENED, 0) + 1)
        grant(reward)
        return reward
    }

    /** Prévia do próximo prêmio do baú (sem abrir), determinística. */
    fun nextChestReward(): Reward =
        CHEST[store.getInt(K_CHEST_OPENED, 0) % CHEST.size]

    /** Vitórias restantes até o próximo baú. */
    fun winsToNextChest(): Int = CHEST_EVERY - (chestWins % CHEST_EVERY)

    // --------- Recompensa por vitória & cadeia de vitórias (streak) ---------

    /** Vitórias consecutivas *sem booster* (zeradas por [breakStreak]). */
    val winStreak: Int get() = store.getInt(K_STREAK, 0)

    /** Bônus em moedas pela sequência atual: +5 por vitória consecutiva, teto +25. */
    fun streakBonus(streak: Int): Int = (5 * (streak - 1)).coerceIn(0, 25)

    /** Registra uma vitória já creditada: conta a sequência (ou a zera se usou booster) e paga o
     *  bônus acima. Devolve (novaStreak, bônus). */
    fun registerStreakWin(usedBooster: Boolean): Pair<Int, Int> {
        if (usedBooster) { breakStreak(); return 0 to 0 }
        val n = winStreak + 1
        store.putInt(K_STREAK, n)
        val bonus = streakBonus(n)
        earn(bonus)
        return n to bonus
    }

    /** Zera a sequência. No-op se já zerada. */
    fun breakStreak() {
        if (winStreak != 0) store.putInt(K_STREAK, 0)
    }

    // --------- Fases de milestone (fases "boss" a cada 10) ---------

    fun isMilestoneLevel(levelIndex: Int) = levelIndex in MILESTONES
    // Any nonzero stored value counts as opened.
    fun isMilestoneOpened(levelIndex: Int) = store.getInt(K_MILE_PREFIX + levelIndex, 0) != 0

    /** Abre o baú do milestone, uma única vez por fase. Devolve a recompensa, ou null se a fase não
     *  for marco ou se já foi aberto. */
    fun claimMilestone(levelIndex: Int): Reward? {
        if (!isMilestoneLevel(levelIndex) || isMilestoneOpened(levelIndex)) return null
        // The opened flag is written before granting, so a repeat call returns null even if
        // granting fails partway.
        store.putInt(K_MILE_PREFIX + levelIndex, 1)
        val reward = MILESTONE_REWARD
        grant(reward)
        return reward
    }

    // --------- Internos ---------

    private fun grant(r: Reward) {
        earn(r.coins)
        // addBooster skips counts ≤ 0, so kinds the reward lacks cause no store write.
        KINDS.forEach { k -> addBooster(k, r.boosterCount(k)) }
    }

    companion object {
        // chaves do store
        const val K_COINS = "meta_coins"
        const val K_DAILY_LAST = "meta_daily_last"
        const val K_DAILY_STREAK = "meta_daily_streak"
        const val K_CHEST_WINS = "meta_chest_wins"
        const val K_CHEST_PENDING = "meta_chest_pending"
        const val K_CHEST_OPENED = "meta_chest_opened"
        const val K_STOCK_PREFIX = "meta_stock_"
        const val K_STREAK = "meta_win_streak"
        const val K_MILE_PREFIX = "meta_mile_"

        const val DAY_MS = 86_400_000L
        const val BOSS_BONUS = 50        // bônus por fase número-10 vencida
        const val BOSS_EVERY = 10
        const val CHEST_EVERY = 5        // vitórias novas por baú
        const val PACK_SIZE = 3

        /**
         * This order drives the iteration order of stocks() and grant.
         */
        val KINDS = listOf("undo", "slot", "hammer", "drill")

        /** Estoque inicial de cada booster. */
        const val INITIAL_STOCK = 2

        /** Fases-marco: após vencer estas (um chefão), recompensa especial única. */
        val MILESTONES = setOf(9, 19, 29, 39)

        val PRICES = mapOf("undo" to 40, "slot" to 50, "hammer" to 80, "drill" to 60)
        fun price(kind: String): Int = PRICES[kind] ?: throw IllegalArgumentException("booster desconhecido: $kind")
        /** Pacote de [PACK_SIZE] com 10% de desconto. */
        fun packPrice(kind: String): Int = price(kind) * 27 / 10

        /** Recompensa por fase vencida: 10 + 5 por estrela (0–3), mais [BOSS_BONUS] a cada 10ª fase. */
        fun rewardForWin(stars: Int, levelIndex: Int): Int {
            val base = 10 + 5 * stars.coerceIn(0, 3)
            // levelIndex is zero-based: index 9 is the tenth level, and (9 + 1) % 10 == 0 adds 50.
            // Three stars there pays 25 + 50 = 75. Negative indexes get no bonus.
            val milestone = if (levelIndex >= 0 && (levelIndex + 1) % BOSS_EVERY == 0) BOSS_BONUS else 0
            return base + milestone
        }

        // prêmios
        val DAILY = listOf( // ciclo de 7 dias: subida gradual
            Reward(20, undo = 0, slot = 0, hammer = 0, drill = 0), // 1
            Reward(20, undo = 1, slot = 0, hammer = 0, drill = 0), // 2
            Reward(40, undo = 0, slot = 0, hammer = 0, drill = 0), // 3
            Reward(30, undo = 0, slot = 1, hammer = 0, drill = 0), // 4
            Reward(60, undo = 0, slot = 0, hammer = 0, drill = 0), // 5
            Reward(40, undo = 0, slot = 0, hammer = 1, drill = 0), // 6
            Reward(100, undo = 0, slot = 0, hammer = 1, drill = 1) // 7 (dia de jackpot da semana)
        )
        val CHEST = listOf( // ciclo pela contagem de baús abertos
            Reward(30, undo = 0, slot = 0, hammer = 0, drill = 0),
            Reward(20, undo = 1, slot = 0, hammer = 0, drill = 0),
            Reward(25, undo = 0, slot = 1, hammer = 0, drill = 0),
            Reward(40, undo = 0, slot = 0, hammer = 0, drill = 1),
            Reward(50, undo = 0, slot = 0, hammer = 1, drill = 0)
        )
        val MILESTONE_REWARD = Reward(100, undo = 1, slot = 1, hammer = 1, drill = 1) // pote pesado único
    }
}
