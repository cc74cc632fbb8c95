package com.game.woodscrew

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {
    private var H = 0f
    private var W = 0f
    private var availH = 0f
    private var availTop = 0f
    private var barL = 0f
    private var barW = 0f
    private var boostH = 0f
    private var boostTop = 0f
    private var boxGap = 0f
    private var boxH = 0f
    private var boxTop = 0f
    private var boxW = 0f
    private var dbgH = 0f
    private var now = 0f
    private var overlay = 0
    private var ox = 0f
    private var oy = 0f
    private var pAlive = 0
    private var resH = 0f
    private var resTop = 0f
    private lateinit var st: BoxState
    private var topH = 0f

    private val DEBUG = false
    private val dp = resources.displayMetrics.density
    private val meta = Meta(context)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)

    // particle pool
    private val PN = 256
    /**
     * These are parallel arrays, so slot i is one particle across all of them. A slot with pLife
     * at or below 0 is free.
     */
    private val pX = FloatArray(PN)
    private val pY = FloatArray(PN)
    private val pLife = FloatArray(PN)
    private val pMax = FloatArray(PN)
    private val pSize = FloatArray(PN)
    private val pRot = FloatArray(PN)
    private val pCol = IntArray(PN)
    private val pType = ByteArray(PN)

    private var hintId = -1

    private val homeRect = RectF()
    private val restartRect = RectF()
    private val hintRect = RectF()
    private val dbgPrev = RectF()
    private val dbgNext = RectF()
    private val dbgWin = RectF()

    // board scale and offset
    private var S = 1f
    private val adBtn = RectF()
    private val rB = RectF()

    private var bMinX = 0.0; private var bMinY = 0.0; private var bMaxX = 0.0; private var bMaxY = 0.0

    private val boostKinds = arrayOf("undo", "slot", "hammer", "drill")
    private val boostRects = Array(4) { RectF() }

    /**
     * Zeroing every life frees every slot, so drawParts skips them all.
     */
    private fun clearParts() { pAlive = 0; for (i in 0 until PN) pLife[i] = 0f }

    // per-screw render state (screw id == index)
    private var rs: ArrayList<RS> = arrayListOf<RS>()

    private val ux = BoxUx()
    private var pending: String? = null

    /**
     * Every size here scales by s = H / (800 dp), clamped to 0.58..1. For example, H = 1200 px at
     * dp = 2 gives s = 0.75. The top bar and the booster row shrink less than s, because of their
     * 0.6 and 0.7 floors.
     */
    private fun computeLayout() {
        val wf = H / (dp * 800f)
        val s = max(0.58f, min(1f, wf))
        topH = (s * 0.4f + 0.6f) * (58f * dp)
        dbgH = if (DEBUG) 38f * dp * s else 0f
        boxTop = topH + dbgH + 6f * dp
        boxH = 84f * dp * s
        boxGap = 12f * dp
        // There are two boxes and three gaps: left, middle and right. For example, W = 1080 and dp
        // = 3 give boxW = (1080 − 108) / 2 = 486.
        boxW = (W - boxGap * 3) / 2f
        boostH = (s * 0.3f + 0.7f) * (62f * dp)
        boostTop = H - boostH - 6f * dp
        resH = 74f * dp * s
        resTop = boostTop - resH - 10f * dp * s
        barL = 12f * dp; barW = W - 24f * dp
        availTop = boxTop + boxH + 20f * dp * s
        availH = resTop - availTop - 22f * dp * s
        // fitBoard runs only after the vertical bands above are set, including availTop and
        // availH.
        fitBoard()

        // top bar: home | hint | restart, debug row below it
        val b = 48f * dp
        homeRect.set(8f * dp, topH / 2 - b / 2, 8f * dp + b, topH / 2 + b / 2)
        restartRect.set(W - 8f * dp - b, topH / 2 - b / 2, W - 8f * dp, topH / 2 + b / 2)
        hintRect.set(restartRect.left - b - 6f * dp, restartRect.top, restartRect.left - 6f * dp, restartRect.bottom)
        ux.layoutGear(homeRect)
        val y = topH + 4f * dp; val w = 90f * dp
        dbgPrev.set(10f * dp, y, 10f * dp + w, y + 30f * dp)
        dbgNext.set(W - 10f * dp - w, y, W - 10f * dp, y + 30f * dp)
        dbgWin.set(W / 2 - 36f * dp, y, W / 2 + 36f * dp, y + 30f * dp)
        // Four buttons, a 10 dp left margin and three 10 dp spacings leave exactly 10 dp on the
        // right: 10 + 3 × 10 + (W − 50) = W − 10 dp.
        val boostW = (W - 32f * dp - 18f * dp) / 4f
        for (i in 0 until 4) {
            val l = 10f * dp + i * (boostW + 10f * dp)
            boostRects[i].set(l, boostTop, l + boostW, boostTop + boostH)
        }
    }

    /**
     * -1 means no boss flash is showing.
     */
    private var fBossUntil = -1f

    private val tmpR = RectF()
    private val ovBtn1 = RectF(); private val ovBtn2 = RectF(); private val ovBtn3 = RectF()

    private fun darkC(c: Int, m: Float): Int {
        val r = ((Color.red(c) * (1 - m))).toInt(); val g = ((Color.green(c) * (1 - m))).toInt()
        // m = 0 keeps the colour and m = 1 gives black. For example, (200, 100, 50) at m = 0.25
        // becomes (150, 75, 37). Alpha is dropped, so the result is opaque.
        val b = ((Color.blue(c) * (1 - m))).toInt(); return Color.rgb(r, g, b)
    }

    private fun doTap(index: Int) {
        // Taps are ignored while an overlay is up or the game is not in PLAYING.
        if (overlay == 0 && st.status == BoxStatus.PLAYING) {
            // a tap while the boss flash is showing only dismisses it
            if (now < fBossUntil) { fBossUntil = -1f; invalidate(); return }
            hintId = -1
            handle(st.tap(index))
        }
    }

    private fun drawBoardPlate(c: Canvas) {
        rB.set(bMinX.toFloat() * S + ox, bMinY.toFloat() * S + oy, bMaxX.toFloat() * S + ox, bMaxY.toFloat() * S + oy)
        artPlate(c, rB)
        val hr = sr * 0.7f
        // paint is shared, so the reduced alpha for hole sprites is put back to 255 afterwards.
        paint.alpha = 215
        for (m in st.screws) {
            val x = wx(m.x); val y = wy(m.y)
            tmpR.set(x - hr, y - hr, x + hr, y + hr)
            c.drawBitmap(holeSprite, null, tmpR, paint)
        }
        paint.alpha = 255
    }

    private fun drawBoosters(c: Canvas) {
        val names = arrayOf(context.getString(R.string.bx_undo), context.getString(R.string.bx_slot),
            context.getString(R.string.bx_hammer), context.getString(R.string.bx_drill))
        val icons = arrayOf("", "\uff0b", "\ud83d\udd28", "\ud83d\udd29")
        for (i in 0 until 4) {
            val r = boostRects[i]
            val kind = boostKinds[i]
            val count = st.boosterCount(kind)
            val selected = pending == kind
            // Undo (index 0) is never dimmed at count 0, but its icon is drawn at alpha 130
            // instead.
            paint.alpha = if (count <= 0 && i != 0) 120 else 255
            Ui.fit(c, btnWood, RectF(r.left, r.top, r.right, r.bottom - dp * 14f))
            paint.alpha = 255
            // the button bitmap is fitted into the rect minus the label strip below it
            val h = r.height() - dp * 14f
            val k = min(r.width() / btnWood.width, h / btnWood.height)
            val hw = btnWood.width * k / 2f
            val hh = btnWood.height * k / 2f
            val my = h / 2f + r.top
            // btn reaches 14 dp below the bitmap into the label strip. The selection outline
            // subtracts that strip again.
            val btn = RectF(r.centerX() - hw, my - hh, r.centerX() + hw, dp * 14f + (my + hh))
            artBoosterSheen(c, btn, count > 0 || i == 0)
            if (selected) {
                stroke.color = -8090
                stroke.strokeWidth = dp * 4f
                c.drawRoundRect(btn.left, btn.top, btn.right, btn.bottom - dp * 14f, dp * 14f, dp * 14f, stroke)
            }
            val iy = (r.height() - dp * 14f) / 2f + r.top
            if (i == 0) {
                val ir = RectF(r.centerX() - dp * 20f, iy - dp * 20f, dp * 20f + r.centerX(), dp * 20f + iy)
                Ui.fit(c, icoUndo, ir, if (count <= 0) 130 else 255)
            } else {
                uiLabel(c, icons[i], r.centerX(), 11f * dp + iy, dp * 28f)
            }
            uiLabel(c, names[i], r.centerX(), r.bottom - 2f * dp, dp * 10.5f, -5704, maxW = r.width() * 0.95f)
            artBadge(c, r.right - dp * 9f, dp * 9f + r.top, count > 0)
            uiLabel(c, count.toString(), r.right - 9f * dp, 14f * dp + r.top, dp * 13f, shadow = -1442840576)
        }
    }

    private fun drawBtn(c: Canvas, bmp: Bitmap, r: RectF, label: String, shadow: Int) {
        Ui.fit(c, bmp, RectF(r.left, r.centerY() - r.height() * 0.75f, r.right, r.height() * 0.75f + r.centerY()))
        uiLabel(c, label, r.centerX(), 6f * dp + r.centerY(), dp * 18f, -1, shadow, r.width() * 0.84f)
    }

    private fun drawFlying(c: Canvas) {
        for (m in st.screws) {
            val anim = rs[m.id]
            // A screw in GONE is drawn only while its fade-out still has fade above 0. Otherwise,
            // only flying or fading screws not yet GONE are drawn.
            if ((!(anim.flying || (anim.fadeOut && m.loc != ScrewLoc.GONE)) || m.loc == ScrewLoc.GONE) && !(anim.fadeOut && anim.fade > 0f)) continue
            drawScrewAt(c, m, anim.x, anim.y, anim.sc, 1f)
        }
    }

    private fun drawLose(c: Canvas) {
        fill.color = 0xD9000000.toInt()
        c.drawRect(0f, 0f, W, H, fill)
        val cx = W / 2f
        val cy = H / 2f
        val top = cy - 150f * dp
        val pw = min(W * 0.9f, 360f * dp); val ph = 238f * dp
        val sc = pop()
        // The whole panel scales by pop() around the screen centre. This save is paired with the
        // final restore.
        c.save(); c.scale(sc, sc, W / 2f, cy)
        // wood panel
        Ui.nine(c, panelBmp, RectF(cx - pw / 2, top, cx + pw / 2, cy + ph), 100, 40f * dp)
        // ribbon header
        val ribR = Ui.byWidth(c, ribRed, cx, top - 52f * dp, pw * 0.86f)
        uiLabel(c, context.getString(R.string.label_game_over), cx, ribR.centerY() + 10f * dp, 28f * dp, 0xFFFFF3E0.toInt(), 0xCC5A0A04.toInt(), ribR.width() * 0.62f)
        uiLabel(c, context.getString(if (st.reason == "bomb") R.string.bx_lost_bomb else R.string.bx_lost_reserve), cx, cy - 62f * dp, 18f * dp, 0xFFFFE9B8.toInt(), maxW = pw * 0.86f)
        val bw = pw * 0.78f; val bh = 46f * dp; var ny = cy - 36f * dp
        if (st.canContinueAfterLoss()) {
            // continue offer: coin button, then the rewarded-ad button if configured
            val cost = contCost; val canAfford = meta.coins >= cost
            ovBtn3.set(cx - bw / 2, ny, cx + bw / 2, ny + bh)
            // The pulse is ±3.5% at 6 rad/s, which is about one beat per 1.05 s. It runs only when
            // the player has enough coins.
            val pulse = if (canAfford) 1f + 0.035f * sin(now * 6f) else 1f
            c.save(); c.scale(pulse, pulse, ovBtn3.centerX(), ovBtn3.centerY())
            paint.alpha = if (canAfford) 255 else 120
            drawBtn(c, btnGreen, ovBtn3, context.getString(R.string.bx_continue_slot, cost), -871679472)
            paint.alpha = 255; c.restore()
            if (!canAfford) uiLabel(c, context.getString(R.string.bx_need_coins, cost - meta.coins), cx, ovBtn3.bottom + 18f * dp, 12f * dp, 0xFFFFE9B8.toInt(), maxW = pw * 0.86f)
            if (Ads.rewardedConfigured()) {
                adBtn.set(cx - bw / 2, ovBtn3.bottom + 26f * dp, cx + bw / 2, ovBtn3.bottom + 26f * dp + bh)
                drawBtn(c, btnBlue, adBtn, context.getString(R.string.ads_watch_continue), -871683499)
                ny = adBtn.bottom + 16f * dp
            } else { adBtn.setEmpty(); ny = ovBtn3.bottom + (if (canAfford) 12f else 30f) * dp }
        } else { ovBtn3.setEmpty(); adBtn.setEmpty() }
        ovBtn1.set(cx - bw / 2, ny, cx + bw / 2, ny + bh)
        ovBtn2.set(cx - bw / 2, ovBtn1.bottom + 12f * dp, cx + bw / 2, ovBtn1.bottom + 12f * dp + bh)
        drawBtn(c, btnRed, ovBtn1, context.getString(R.string.btn_retry), -866514428)
        drawBtn(c, btnBlue, ovBtn2, context.getString(R.string.btn_menu), -871683499)
        c.restore()
    }

    private fun drawParts(c: Canvas) {
        if (pAlive <= 0) return
        for (i in 0 until PN) {
            val l = pLife[i]; if (l <= 0f) continue
            // t is the remaining life fraction, running from 1 at spawn down to 0.
            val t = (l / pMax[i]).coerceIn(0f, 1f)
            fill.color = pCol[i]
            when (pType[i]) {
                // Shard particles stay fully opaque until t falls below 0.4, then fade.
                1.toByte() -> { fill.alpha = (255 * min(1f, t * 2.5f)).toInt(); c.save(); c.translate(pX[i], pY[i]); c.rotate(pRot[i]); val s = pSize[i]; c.drawRect(-s, -s * 0.45f, s, s * 0.45f, fill); c.restore() }
                // |cos| squashes the height over time, which makes the rect look like it is
                // flipping.
                2.toByte() -> { fill.alpha = (255 * min(1f, t * 2f)).toInt(); c.save(); c.translate(pX[i], pY[i]); c.rotate(pRot[i]); val s = pSize[i]; val sq = abs(cos(pRot[i] * 0.05f + i)); c.drawRect(-s, -s * 0.5f * sq, s, s * 0.5f * sq, fill); c.restore() }
                // Puffs peak at alpha 110 and grow from 0.8 × size to 1.6 × size as they die.
                3.toByte() -> { fill.alpha = (110 * t).toInt(); c.drawCircle(pX[i], pY[i], pSize[i] * (1.6f - t * 0.8f), fill) }
                else -> { fill.alpha = (255 * min(1f, t * 2f)).toInt(); c.drawCircle(pX[i], pY[i], pSize[i] * (0.4f + 0.6f * t), fill) }
            }
        }
        // fill is shared, so alpha goes back to opaque for later draws.
        fill.alpha = 255
    }

}
