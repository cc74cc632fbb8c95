package com.game.woodscrew

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {
    // ===== Engine =====
    private lateinit var level: BoxLevel
    private lateinit var state: BoxState
    private lateinit var boxUx: BoxUx
    private val dp = context.resources.displayMetrics.density
    private val DEBUG = false

    // ===== State =====
    private lateinit var meta: Meta
    private var levelIdx = 0
    private lateinit var freeLeft: HashMap<String, Int>
    private lateinit var initCount: HashMap<String, Int>
    private lateinit var boostKinds: Array<String>
    private var overlay = 0

    // Cache / paints
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var bgCache: Bitmap? = null

    // ===== Flying pieces =====
    private lateinit var screwStates: ArrayList<RS>
    private lateinit var boxViews: HashMap<Int, BV>

    // ===== Animations / juice =====
    private var now = 0f
    private var shakeAmp = 0f
    private var loseAt = -1f

    // ===== Chest overlay =====
    private lateinit var chestOv: BoxChestOverlay
    private var chestReward: Reward? = null
    private var chestBig = false
    private var chestAfter: (() -> Unit)? = null

    // ===== UI rects =====
    private lateinit var homeRect: RectF
    private lateinit var restartRect: RectF
    private lateinit var hintRect: RectF

    // ===== Sound / levels =====
    private lateinit var sound: SoundManager
    private var loaded = false

    // ====== PROJECT → VIEW ======
    private val boardRect = RectF()
    private var bMinX = 0.0
    private var bMaxX = 0.0
    private var bMinY = 0.0
    private var bMaxY = 0.0
    private var boxW = 0f
    private var boxH = 0f
    private var boxTop = 0f

    // ===== Hint =====
    private var hintBusy = false

    // ===== Debug controles (fase anterior/win/siguiente) =====
    private lateinit var dbgPrev: RectF
    private lateinit var dbgWin: RectF
    private lateinit var dbgNext: RectF

    // ===== Overlay/FX =====
    private val tmpR = RectF(); private val tmpR2 = RectF()

    // Layout runtime
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var topH = 0f
    private var dbgH = 0f
    private lateinit var COLORS: IntArray

    /**
     * A pending chest reward while overlay is 1 defers next until the chest overlay (mode 3)
     * finishes. The big-chest flag applies to one opening only. Otherwise next runs at once.
     */
    private fun afterChest(next: () -> Unit) {
        val r = chestReward
        if (overlay == 1 && r != null) {
            chestReward = null
            chestAfter = next
            chestOv.start(now, r, chestBig); chestBig = false
            overlay = 3
        } else next()
    }

    // =========================
    //  BACKDROP con caché
    // =========================
    private fun artBackdrop(canvas: Canvas) {
        var b = bgCache
        // The backdrop is rebuilt only when the view size changes. Otherwise the cached bitmap is
        // reused every frame.
        if (b == null || b.width != viewWidth.toInt() || b.height != viewHeight.toInt()) {
            if (b != null) b.recycle()
            // The size is clamped to at least 1 because createBitmap rejects zero width or height,
            // as on a draw before layout.
            b = Bitmap.createBitmap(viewWidth.toInt().coerceAtLeast(1), viewHeight.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val c2 = Canvas(b)
            Ui.cover(c2, getBgWood(), viewWidth, viewHeight)
            fill.color = 0x55000000
            c2.drawRect(0f, 0f, viewWidth, viewHeight, fill)
            fill.shader = RadialGradient(viewWidth/2f, viewHeight*0.46f,
                maxOf(viewWidth, viewHeight)*0.72f,
                intArrayOf(0x00000000, 0x00000000, 0x99000000.toInt()),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            c2.drawRect(0f, 0f, viewWidth, viewHeight, fill)
            fill.shader = LinearGradient(0f, 0f, 0f, viewHeight*0.5f,
                0x22FFD890, 0x00FFD890, Shader.TileMode.CLAMP)
            c2.drawRect(0f, 0f, viewWidth, viewHeight*0.5f, fill)
            // The shared fill paint must drop its shader, or later fills would draw with the
            // gradient.
            fill.shader = null
            bgCache = b
        }
        canvas.drawBitmap(b, 0f, 0f, null)
    }

    // =========================
    //  Boosters desde meta
    // =========================
    private fun commitBoosters() {
        if (!loaded || initCount.isEmpty()) return
        for (k in boostKinds) {
            val init = initCount[k] ?: 0
            // Boosters used equals the count at start minus the count left. It is clamped at 0 in
            // case the count grew.
            var used = init - (state.boosterCount(k))
            if (used < 0) used = 0
            val free = freeLeft[k] ?: 0
            // Free boosters are spent first and only the rest is charged. With init 3, 0 left and
            // 1 free: used 3, paid 2, freeLeft 0.
            val paid = maxOf(0, used - free)
            repeat(paid) { meta.consumeBooster(k) }
            freeLeft[k] = maxOf(0, free - used)
        }
        // Clearing makes repeat calls return early, so the same use is never charged twice.
        initCount.clear()
    }

    // ============ Bounds ============
    private fun computeBounds() {
        // The starting extremes of ±9 assume plank corners lie inside that range.
        var minX = 9.0; var maxX = -9.0; var minY = 9.0; var maxY = -9.0
        for (pl in level.planks) {
            val rr = Math.toRadians(pl.angle.toDouble())
            val hx = pl.w/2.0; val hy = pl.h/2.0
            for ((sx, sy) in listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1)) {
                // These are the plank's corner offsets rotated by its angle, so tilted planks
                // widen the bounds.
                val px = pl.cx + sx*hx*cos(rr) - sy*hy*sin(rr)
                val py = pl.cy + sx*hx*sin(rr) + sy*hy*cos(rr)
                minX = minOf(minX, px); maxX = maxOf(maxX, px)
                minY = minOf(minY, py); maxY = maxOf(maxY, py)
            }
        }
        minX -= 0.05; maxX += 0.05; minY -= 0.05; maxY += 0.05
        // evitar ancho ridícula
        if (maxX - minX < 0.7) { val c = (minX+maxX)/2; minX = c-0.35; maxX = c+0.35 }
        bMinX = minX; bMaxX = maxX; bMinY = minY; bMaxY = maxY
    }

    private fun continueAfterLoss(free: Boolean) {
        if (!state.canContinueAfterLoss()) return
        if (!free) {
            // Payment is checked before any state changes, so a failed spend leaves the loss
            // screen as it was.
            if (!meta.spend(contCost)) { sound.playInvalid(); return }
        }
        // Reset UI/estado
        overlay = 0
        loseAt = -1f
        shakeAmp = 0f

        // Compensar solo lo que hayas comprado (paid) durante este intento.
        for (k in boostKinds) initCount[k] = state.boosterCount(k)

        // Telemetría
        Analytics.log("continue_used", mapOf("level" to levelIdx, "cost" to contCost))

        // Continuar en el motor
        handle(state.continueAfterLoss())

        sound.playCoin()
        // Reanudar música
        sound.startMusic(sound.songForBoxLevel(levelIdx, level.name.startsWith("boss", ignoreCase = true)))

        invalidate()
    }

    // =========================
    //  RENDER: cajas y tuercas
    // =========================
    private fun drawBoxes(g: Canvas) {
        val pad = 6f * dp
        boardRect.set(pad, boxTop - pad, viewWidth - pad, boxTop + boxH + 8f * dp)
        fill.color = 0x66000000
        g.drawRoundRect(boardRect, 14 * dp, 14 * dp, fill)
        stroke.color = 0x22FFFFFF
        stroke.strokeWidth = 1.2f * dp
        g.drawRoundRect(boardRect, 14 * dp, 14 * dp, stroke)

        // At most 6 queue dots are drawn, centred 18dp apart. For n=3 they sit at −18, 0 and +18dp
        // from the middle.
        val n = state.queue.size.coerceAtMost(6)
        var ix = viewWidth / 2f - (n - 1) * 9f * dp
        for (i in 0 until n) {
            val cx = ix; val cy = boxTop + boxH + 14f * dp
            // The colour index is taken mod 8, so COLORS needs at least 8 entries.
            g.artQueueDot(cx, cy, COLORS[state.queue[i] % 8])
            ix += 18f * dp
        }

        // primero las cajas que se están yendo, después las vivas
        for (pass in 0..1) {
            // Pass 0 draws dying boxes (dieAt ≥ 0) and pass 1 draws live ones on top of them.
            val boxesPass = boxViews.values.filter { (it.dieAt >= 0f) == (pass == 0) }
            for (bv in boxesPass) {
                if (bv.alpha <= 0.01f) continue
                g.save()
                // Scaling happens about the box centre, so pop and shrink effects stay in place.
                g.translate(bv.x + boxW/2f, bv.y + boxH/2f)
                g.scale(bv.sc, bv.sc)
                g.translate(-boxW/2f, -boxH/2f)

                // body + simbolo
                g.artBoxBody(bv.c % 8, bv.alpha)
                boxUx.symbol(g, bv.c % 8, boxW/2f, boxH*0.20f, 9f * dp, bv.alpha)

                if (bv.flash > 0f) {
                    tmpR.set(0f, 0f, boxW, boxH)
                    fill.color = Color.argb((200 * bv.flash * bv.alpha).toInt(), 255, 255, 255)
                    g.drawRoundRect(tmpR, 12 * dp, 12 * dp, fill)
                    stroke.color = Color.argb((230 * bv.flash).toInt(), 255, 240, 160)
                    stroke.strokeWidth = 4 * dp
                    tmpR2.set(-2 * dp, -2 * dp, boxW + 2 * dp, boxH + 2 * dp)
                    // The shared stroke paint's alpha is reset to 255 after the flash outline.
                    g.drawRoundRect(tmpR2, 14 * dp, 14 * dp, stroke); stroke.alpha = 255
                }
                g.restore()
            }
        }

        // tuercas asignadas a su caja (en espacio local de la caja)
        for (s in state.screws) {
            if (s.loc != ScrewLoc.BOX) continue
            // Screws still in flight are skipped here. The list is indexed by screw id, so ids
            // must match positions.
            val ss = screwStates[s.id]; if (ss.flying) continue
            val bv = boxViews[s.boxUid] ?: continue
            if (bv.alpha <= 0.05f) continue
            drawScrewAt(g, s, ss.x, ss.y, ss.sc, bv.alpha)
        }
    }

    // ============ Top bar & debug ============
    private fun drawTopBar(g: Canvas) {
        fill.shader = LinearGradient(0f, 0f, 0f, topH, 0xFF3A200C.toInt(), 0xFF1E0F05.toInt(), Shader.TileMode.CLAMP)
        g.drawRect(0f, 0f, viewWidth, topH, fill); fill.shader = null
        Ui.fit(g, getIcoHome(), homeRect)
        boxUx.drawGear(g)

        Ui.fit(g, getIcoRestart(), restartRect)
        // The hint icon is dimmed to alpha 120 while a hint is busy.
        Ui.fit(g, getIcoHint(), hintRect, if (hintBusy) 120 else 255)

        // Labels are capped at the width minus 232dp, which keeps them clear of the icons on both
        // sides.
        g.uiLabel(context.getString(R.string.label_level_n, levelIdx + 1), viewWidth / 2f, topH * 0.5f, 19f * dp, 0xFFFFE9B8.toInt(), maxW = viewWidth - 232f * dp)
        g.uiLabel(level.name, viewWidth / 2f, topH * 0.84f, 12f * dp, 0xFFE8C98A.toInt(), maxW = viewWidth - 232f * dp)

        if (DEBUG) {
            fill.color = 0xFF3A2A6A.toInt(); g.drawRect(0f, topH, viewWidth, topH + dbgH, fill)
            for ((r, text) in listOf(dbgPrev to "◀ FASE", dbgWin to "WIN", dbgNext to "FASE ▶")) {
                fill.color = if (text == "WIN") 0xFF9A5B14.toInt() else 0xFF6A3FD0.toInt()
                g.drawRoundRect(r, 8 * dp, 8 * dp, fill)
                g.uiLabel(text, r.centerX(), r.centerY() + 5 * dp, 14 * dp, maxW = r.width() * 0.9f)
            }
            g.uiLabel(level.id, viewWidth * 0.3f, dbgPrev.centerY() + 5 * dp, 12 * dp, 0xFFD0C8FF.toInt())
        }
    }
}
