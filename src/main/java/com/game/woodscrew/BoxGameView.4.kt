package com.game.woodscrew

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.Toast
import kotlin.math.ceil
import kotlin.math.sin

/**
 * The box screw-sort game view: owns the current level and its [BoxState], input,
 * time-stepped animation and painting.
 */
class BoxGameView(
    ctx: Context,
    private val sound: SoundManager,
    startLevel: Int,
    autoBot: Boolean = false,
    onExit: () -> Unit,
) : View(ctx) {

    private val dp = resources.displayMetrics.density
    private val levels: List<BoxLevel> = Levels.base
    private val prefs = ctx.getSharedPreferences("hplank", Context.MODE_PRIVATE)
    private val meta = Meta(prefs)
    private val ux: BoxUx

    private var levelIdx = 0
    private lateinit var level: BoxLevel
    private lateinit var state: BoxState
    private var loaded = false

    private var scale = 0f
    private var W = 0f
    private var H = 0f

    // per-frame
    private var now = 0f
    private var winAt = -1f
    private var loseAt = -1f

    // help
    private var hintId = -1
    private var hintPath: List<Int> = emptyList()
    private var botNext = 1.2f

    // juice feel: shake, hit-stop freeze and reserve kick
    private var shakeAmp = 0f
    private var shakeBoard = 0f
    private var hitStop = 0f
    private var resKick = 0f
    private var lastNano = 0L

    // UX state
    private var pending: String? = null     // queued tap-apply booster kind (not undo/slot)
    private var overlay = 0                 // 0 none · 1 win · 2 lose
    private var overlayT0 = 0f              // overlay open time
    private var rewardText: String? = null  // “+coins” text after a win
    private var wonStars = 0                // win overlay: stars earned
    private var coinShown = 0               // win overlay: coins display value
    private var starsShown = 0              // win overlay: stars display value
    private var chestWon = false            // win overlay: a reward chest dropped (new win or milestone)
    private var chestReward: Reward? = null // the reward the chest holds
    private var chestBig = false            // the drop included a milestone chest
    private var streakShown = 0             // win overlay: win-streak value
    private var streakCoins = 0             // the streak bonus this win added
    private var winCoins = 0                // TOTAL coins this win granted
    private var coinsDoubled = false        // a watched ad doubled the win's coins

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val rA = RectF()

    // Box piece id → view for the currently animated boxes, plus boxes playing their death animation.
    private val boxViews = HashMap<Int, BV>()
    private val dyingBoxes = ArrayList<BV>()

    // One cached bevel-box bitmap per plank, valid for the scale it was rendered at.
    private val plankCache = HashMap<Int, Bitmap>()
    private var plankCacheS = 0f

    private fun isBossLevel(): Boolean {
        val n = level.name.lowercase(); val id = level.id.lowercase()
        // Any single test is enough. The name and id are compared lowercased, and levelIdx is the
        // clamped index into levels.
        return n.contains("boss") || n.contains("chef") || levelIdx in intArrayOf(9, 14, 19, 26, 29, 39, 44, 49, 54, 59) ||
            id.contains("c03") || id.contains("c04") || id.contains("c06")
    }

    /** Lightens a colour by adding [f] of full intensity to each channel (clamped at 255). */
    private fun lightC(c: Int, f: Float): Int {
        // Alpha is dropped: Color.rgb always returns an opaque colour. For example, with f = 0.2 a
        // red channel of 230 becomes 230 + 51 = 281 and is capped at 255.
        val add = 255 * f
        val r = minOf((Color.red(c) + add).toInt(), 255)
        val g = minOf((Color.green(c) + add).toInt(), 255)
        val b = minOf((Color.blue(c) + add).toInt(), 255)
        return Color.rgb(r, g, b)
    }

    fun loadLevel(idx: Int) {
        // Plank bitmaps are cached by plank index alone, and the new level reuses those indices.
        // Setting this to -1 makes the next plankBitmap call see a scale mismatch, so it recycles
        // and rebuilds every cached bitmap rather than drawing the old level's planks.
        plankCacheS = -1f
        // restarting a level that was already being played counts as quitting it
        if (loaded && state.status == BoxStatus.PLAYING && state.taps > 0) {
            Analytics.log("level_quit", mapOf("level" to levelIdx, "reason" to "restart"))
            meta.breakStreak()
        }
        // An out-of-range index is clamped to the first or last level. An empty levels list makes
        // coerceIn throw, because the upper bound falls below 0.
        levelIdx = idx.coerceIn(0, levels.size - 1)
        prefs.edit().putInt("box_level", levelIdx).apply()
        // This runs before state is replaced, so it still sees the outgoing level's state.
        commitBoosters()
        level = levels[levelIdx]
        state = BoxState.start(level)
        loaded = true
        computeBounds()
        fitBoard()
        initStock()
        now = 0f
        lastNano = 0L
        pending = null
        overlay = 0
        winAt = -1f
        loseAt = -1f
        shakeBoard = 0f
        hintId = -1
        hintPath = emptyList()
        botNext = 1.2f
        clearParts()
        boxViews.clear()
        dyingBoxes.clear()
        shakeAmp = 0f
        hitStop = 0f
        resKick = 0f
        feelLoad()
        snapAll()
        ux.onLevelLoaded(levelIdx)
        Analytics.log("level_start", mapOf("level" to levelIdx, "level_id" to level.id))
        sound.startMusic(sound.songForBoxLevel(levelIdx, level.name.contains("boss", ignoreCase = true)))
        invalidate()
    }

    private fun onBooster(kind: String) {
        if (state.status != BoxStatus.PLAYING) return
        if (state.boosterCount(kind) <= 0) {
            sound.playInvalid()
            return
        }
        Analytics.log("booster_used", mapOf("level" to levelIdx, "kind" to kind))
        // Only undo and slot act at once. Every other kind is merely armed here, and its count is
        // not spent by this method.
        if (kind == "undo" || kind == "slot") {
            handle(state.useBooster(kind))
        } else {
            // tap-apply boosters are armed here and toggled off by a second tap
            pending = if (pending == kind) null else kind
            sound.playBtnSoft()
            invalidate()
        }
    }

    private fun plankBitmap(p: BoxPlank, len: Float, thk: Float): Bitmap {
        if (plankCacheS != scale) {
            for (bmp in plankCache.values) bmp.recycle()
            plankCache.clear()
            plankCacheS = scale
        }
        // A cache hit ignores len and thk, so a plank's size must stay fixed while the scale is
        // unchanged. Bitmaps handed out here are recycled on the next scale change and must not be
        // kept past it.
        plankCache[p.idx]?.let { return it }
        // The padding totals 16dp and is split evenly around the body. For example, with dp = 2
        // and len = 100 the width is ceil(132) = 132 px. The floor of 4 px keeps createBitmap from
        // receiving a zero or negative size.
        val pad = dp * 8f * 2f
        val w = ceil(len + pad).toInt().coerceAtLeast(4)
        val h = ceil(pad + thk).toInt().coerceAtLeast(4)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The canvas origin is moved to the bitmap centre, so renderPlankBody draws around (0, 0).
        c.translate(w / 2f, h / 2f)
        renderPlankBody(c, p, len, thk)
        plankCache[p.idx] = bmp
        return bmp
    }

    private fun showLose() {
        Ads.onLevelLost()
        overlay = 2
        overlayT0 = now
        commitBoosters()
        meta.breakStreak()
        Analytics.log(
            "level_lose", mapOf(
                "level" to levelIdx,
                "reason" to state.reason,
                "taps" to state.taps,
                "peak" to state.peak,
                "seconds" to now.toInt(),
            )
        )
    }

    private fun showWin() {
        overlay = 1
        overlayT0 = now
        wonStars = state.stars()
        commitBoosters()
        val claimed = meta.claimWin(wonStars, levelIdx)
        // The flag passed in is whether any booster was used this level.
        val (streak, bonus) = meta.registerStreakWin(state.used > 0)
        streakShown = streak
        streakCoins = bonus
        // The total includes the streak bonus. For example, 50 claimed plus a 10 bonus shows 60.
        winCoins = claimed + bonus
        chestWon = false
        starsShown = 0
        coinShown = 0
        coinsDoubled = false
        Ads.onLevelWon(context)
        rewardText = context.getString(R.string.bx_reward_coins, winCoins)
        val key = "box_stars_$levelIdx"
        // The stored best is read before the write at the end of this method. isNewWin therefore
        // compares against the previous best; saving first would make no win count as new.
        val best = prefs.getInt(key, 0)
        chestBig = false
        var reward: Reward? = null
        // Because of the short-circuit, registerWin runs only when the win beats the stored best.
        if (meta.isNewWin(best, wonStars) && meta.registerWin()) {
            reward = meta.openChest()
            if (reward != null) chestWon = true
        }
        val milestone = meta.claimMilestone(levelIdx)
        if (milestone != null) {
            chestBig = true
            // The milestone chest merges into the win chest one field at a time. For example, 20 +
            // 100 coins gives a single chest holding 120.
            reward = if (reward == null) milestone else Reward(
                reward.coins + milestone.coins,
                reward.undo + milestone.undo,
                reward.slot + milestone.slot,
                reward.hammer + milestone.hammer,
                reward.drill + milestone.drill,
            )
        }
        if (reward != null) chestWon = true
        chestReward = reward
        // Stars are only ever raised, never lowered, by a weaker replay.
        if (wonStars > best) prefs.edit().putInt(key, wonStars).apply()
        sound.playWin()
        Analytics.log(
            "level_win", mapOf(
                "level" to levelIdx,
                "stars" to wonStars,
                "taps" to state.taps,
                "peak" to state.peak,
                "boosters" to state.used,
                "seconds" to now.toInt(),
                "coins" to winCoins,
            )
        )
        if (reward != null) {
            Analytics.log("chest_opened", mapOf("level" to levelIdx, "coins" to reward.coins))
        }
        burst(W / 2f, H * 0.35f, 0xFFFFE066.toInt(), 26, 6f, 1)
        burst(W / 2f, H * 0.35f, 0xFFFFFFFF.toInt(), 14, 5f, 2)
    }

    private fun watchAd(onReward: () -> Unit) {
        // The view's context may not be an Activity, for example a wrapped context; in that case
        // no ad can be shown.
        val activity = context as? Activity
        if (activity == null) {
            adToast(context.getString(R.string.ads_unavailable))
            return
        }
        // The view is redrawn only after a reward is granted. The second callback does nothing,
        // and the third reports that ads are unavailable.
        Ads.showRewarded(
            activity,
            { onReward(); invalidate() },
            {},
            { adToast(context.getString(R.string.ads_unavailable)) },
        )
    }

    private fun adToast(s: String) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
    }

    /** Whether the board art is still animating on its own (hint shown, reserve nearly full or a bomb on the board). */
    private fun artAlive(): Boolean {
        if (!loaded || overlay != 0 || state.status != BoxStatus.PLAYING) return false
        // With reserveMax = 5 this is already true at 4 reserved screws, one short of full.
        if (hintId >= 0 || state.reserve.size >= state.reserveMax - 1) return true
        val screws = state.screws
        for (i in 0 until screws.size) {
            val screw = screws[i]
            if (screw.loc == ScrewLoc.BOARD && screw.kind == ScrewKind.BOMB) return true
        }
        return false
    }

    /** Round chip with a drop shadow, a highlight and a white rim; [hot] paints it red. */
    private fun artBadge(c: Canvas, cx: Float, cy: Float, hot: Boolean) {
        fill.color = 0x66000000; c.drawCircle(cx + dp * .8f, cy + dp * 1.4f, dp * 11.5f, fill)
        fill.color = if (hot) 0xFFE83030.toInt() else 0xFF555555.toInt()
        c.drawCircle(cx, cy, dp * 11f, fill)
        fill.color = if (hot) 0x55FFFFFF else 0x33FFFFFF
        c.drawCircle(cx - dp * 2.5f, cy - dp * 3f, dp * 4.5f, fill)
        stroke.color = 0xFFFFFFFF.toInt(); stroke.strokeWidth = dp * 1.8f
        c.drawCircle(cx, cy, dp * 11f, stroke)
    }

    /** Bomb screw of radius [r] with a pulsing fuse spark and its countdown [fuse]; the pulse speeds up at 2 or less. */
    private fun artBomb(c: Canvas, r: Float, fuse: Int, sc: Float) {
        val urgent = fuse <= 2
        // pulse stays in 0..1. At 14 rad/s a cycle lasts about 0.45 s, compared with about 1.05 s
        // at 6 rad/s.
        val pulse = sin(now * (if (urgent) 14f else 6f)) * 0.5f + 0.5f
        fill.color = 0x66000000
        c.drawCircle(0.04f * r, 0.08f * r, 0.86f * r, fill)
        fill.color = 0xFF1B1B20.toInt()
        c.drawCircle(0f, 0f, 0.82f * r, fill)
        fill.color = 0xFF3A3A44.toInt()
        c.drawCircle(-r * 0.14f, -r * 0.16f, 0.6f * r, fill)
        fill.color = 0xFF24242B.toInt()
        c.drawCircle(0.05f * r, 0.06f * r, r * 0.5f, fill)
        fill.color = 0x99FFFFFF.toInt()
        c.drawCircle(-r * 0.42f, -r * 0.46f, 0.15f * r, fill)
        stroke.color = 0xFF8A6A3A.toInt()
        stroke.strokeWidth = r * 0.14f
        c.drawLine(r * 0.38f, -r * 0.62f, r * 0.62f, -r * 0.98f, stroke)
        // fuse spark
        fill.color = if (pulse > 0.5f) 0xFFFFE060.toInt() else 0xFFFF8A20.toInt()
        val sparkX = 0.64f * r
        val sparkY = -r * 1.0f
        // The spark radius swings between 0.14r and 0.24r with the pulse.
        c.drawCircle(sparkX, sparkY, (pulse * 0.1f + 0.14f) * r, fill)
        fill.color = 0xAAFFFFFF.toInt()
        c.drawCircle(sparkX, sparkY, 0.07f * r, fill)
        stroke.color = if (urgent) {
            if (pulse > 0.5f) 0xFFFF3030.toInt() else 0xFFB01818.toInt()
        } else {
            0xFFFFA030.toInt()
        }
        stroke.strokeWidth = dp * 3f * sc
        c.drawCircle(0f, 0f, 1.1f * r, stroke)
        uiLabel(c, fuse.toString(), 0f, r * 0.4f, r * 1.15f, 0xFFFFFFFF.toInt(), 0xFF000000.toInt())
    }

    /** Gloss band over the top of a booster button, plus a dark shade over its face when not [pressed]. */
    private fun artBoosterSheen(c: Canvas, r: RectF, pressed: Boolean) {
        val h = r.height()
        // The gloss starts 3dp inside the top and ends at 42% of the height above the bottom 14dp.
        // For example, at h = 70dp it ends 23.5dp below the top.
        rA.set(r.left + dp * 3f, r.top + dp * 3f, r.right - dp * 3f, r.top + (h - dp * 14f) * 0.42f)
        fill.color = 0x26FFFFFF
        c.drawRoundRect(rA, dp * 11f, dp * 11f, fill)
        if (!pressed) {
            // The shade covers everything except the bottom 14dp strip.
            rA.set(r.left, r.top, r.right, r.bottom - dp * 14f)
            fill.color = 0x77000000
            c.drawRoundRect(rA, dp * 14f, dp * 14f, fill)
        }
    }
}
