package com.game.woodscrew

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@SuppressLint("ClickableViewAccessibility")
class BoxGameView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    // ===== state / ui =====
    private val boxUx = BoxUx(context)
    private lateinit var state: BoxState
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true; isDither = true }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val tint = ScrewArt.palette.map { PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN) }
    private val zTint = (0..7).map { PorterDuffColorFilter(ScrewArt.woodZone[it], PorterDuff.Mode.SRC_IN) }
    private val GLOWS = IntArray(8) { ScrewArt.woodZone[it] }
    private var fBossUntil = 0f
    private var screwStates = ArrayList<RS>()
    private var plankStates = ArrayList<PS>()
    private var plankOrder = IntArray(0)
    private var winAt = -1f; private var loseAt = -1f
    private var overlay = 0
    private var now = 0f
    private var hintId = -1
    private val dp = 2f
    private var scale = 1f
    private var boxTop = 0f; private var boxH = 0f
    private var resTop = 0f; private var resH = 0f
    private var resKick = 0f
    private var barL = 0f; private var barW = 0f
    private var boostTop = 0f; private var boostH = 0f
    private val boostRects: Array<RectF> = Array(4) { RectF() }
    private var viewWidth = 1f
    private var viewHeight = 1f
    private val srcR = Rect()
    private val tmpR = RectF(); private val tmpR2 = RectF()

    private fun drawPlank(canvas: Canvas, p: BoxPlank) {
        val ps = plankStates[p.idx]
        // A gone plank is skipped if it never got a fall time or has finished falling.
        if (p.gone && (ps.fallAt < 0 || ps.dead)) return
        val px = wx(p.cx)
        val py = wy(p.cy)
        val settled = p.gone && ps.started
        canvas.save()
        val pivot = pivotId(p.idx)
        val pivX: Float; val pivY: Float
        if (pivot >= 0) {
            pivX = wx(state.screws[pivot].x)
            pivY = wy(state.screws[pivot].y)
        } else {
            pivX = px; pivY = py
        }
        var jit = 0f
        // Before the fall starts the plank shakes, growing over the last 0.3 s. For example, with
        // 0.15 s left, left = 0.5 and the swing is 0.9 degrees; 0.3 s or more away it is 0.
        if (p.gone && !ps.started) {
            val left = (ps.fallAt - now) / 0.3f
            jit = sin(now * 75f) * (1.8f) * (1f - left.coerceIn(0f, 1f))
        }
        // Once falling, the spin is centred on where the plank centre lands after the swing by
        // ps.sw around the pivot, not on its resting centre.
        if (settled) {
            canvas.translate(ps.ox, ps.oy)
            val ar = Math.toRadians(ps.sw.toDouble())
            val c = cos(ar); val s = sin(ar)
            val dx = (px - pivX).toDouble(); val dy = (py - pivY).toDouble()
            val rx = pivX + (dx * c - dy * s).toFloat()
            val ry = pivY + (dx * s + dy * c).toFloat()
            canvas.rotate(ps.rot, rx, ry)
        }
        if (abs(ps.sw) + abs(jit) > 0.01f) {
            canvas.rotate(ps.sw + jit, pivX, pivY)
        }
        val s = scale
        val pw = (p.w * s).toFloat(); val ph = (p.h * s).toFloat()
        canvas.translate(px, py)
        canvas.rotate(p.angle.toFloat())

        // The shadow drops lower and fades as the plank falls. With dp = 2, oy = 200 gives k =
        // 0.5, a drop of 18 px and alpha 71 instead of 102. It is capped at oy = 400.
        val k = if (settled) (abs(ps.oy) / (dp * 200f)).coerceAtMost(1f) else 0f
        val shy = k * 18f * dp
        val sd = 6f * dp
        fill.color = Color.argb((102 * (1f - 0.6f * k)).toInt(), 0, 0, 0)
        val rect = tmpR
        if (p.shape != null) {
            shapePath(p, pw, ph)
            canvas.save()
            canvas.translate(4f * dp, shy + sd)
            canvas.drawPath(shapePath, fill)
            canvas.restore()
        } else {
            rect.set(-pw / 2 + 4f * dp, -ph / 2 + shy + sd, pw / 2 + 4f * dp, ph / 2 + shy + sd)
            canvas.drawRoundRect(rect, ph * 0.4f, ph * 0.4f, fill)
        }
        val bmp = plankBitmap(p, pw, ph)
        canvas.drawBitmap(bmp, -bmp.width / 2f, -bmp.height / 2f, plankBmpPaint)

        canvas.restore()
    }

    // ===== drawing: planks + screws =====
    private val plankBmpPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val shapePath = Path()
    private fun drawPlanksAndScrews(canvas: Canvas) {
        // Each plank's screws are drawn right after it, so planks later in plankOrder cover both
        // the earlier planks and their screws.
        for (k in plankOrder.indices) {
            val p = state.planks[plankOrder[k]]
            drawPlank(canvas, p)
            if (p.gone) continue
            val n = state.screws.size
            var i = 0
            while (i < n) {
                val sc = state.screws[i]
                // Only screws sitting on this plank are drawn here; flying ones are skipped.
                if (sc.plank != p.idx || sc.loc != ScrewLoc.BOARD || screwStates[sc.id].flying) { i++; continue }
                val s = screwStates[sc.id]
                drawScrewAt(canvas, sc, s.x, s.y, s.sc, s.fade)
                i++
            }
        }
    }

    private val hintRect = RectF()

    private fun drawReserve(canvas: Canvas) {
        // Danger is 1 when the reserve is one short of full and 2 when full, else 0.
        val danger = if (state.status == BoxStatus.PLAYING && state.reserve.size >= state.reserveMax - 1)
            (state.reserve.size - (state.reserveMax - 2)).coerceIn(0, 2) else 0
        canvas.save()
        // the bar shakes on a kick, and rumbles and pulses while the reserve is nearly full
        val jx = sin(now * 62f) * 2.2f * dp * resKick + (if (danger > 0) sin((danger * 6f + 12f) * now) * 0.9f * dp * danger else 0f)
        val pulse = if (danger > 0) 1f + 0.012f * danger * (1f + sin(now * 7f)) else 1f
        // This translate keeps the point (viewWidth / 2, bar centre) fixed when the next scale
        // applies the pulse.
        canvas.translate(viewWidth / 2f * (1 - pulse) + jx, (resTop + resH / 2f) * (1 - pulse))
        canvas.scale(pulse, pulse)
        val bar = RectF(barL, resTop, barL + barW, resTop + resH)
        fill.color = 0xFF3A2112.toInt()
        canvas.drawRoundRect(bar, resH * 0.5f, resH * 0.5f, fill)
        run {
            val pad = 3f * dp
            // The bar is a three-slice of the sprite. The 90 px source caps keep their aspect at
            // the inner bar height, and the middle strip stretches. The sprite must be wider than
            // 180 px for the middle source to be non-empty.
            val dw = (bar.height() - 6f * dp) / getPlankSprite().height * 90f
            val src = getPlankSprite().width; val srcTail = src - 90
            paint.colorFilter = zTint[0]
            srcR.set(0, 0, 90, getPlankSprite().height)
            tmpR.set(bar.left + pad, bar.top + pad, bar.left + pad + dw, bar.bottom - pad)
            canvas.drawBitmap(getPlankSprite(), srcR, tmpR, paint)
            srcR.set(90, 0, srcTail, getPlankSprite().height)
            tmpR.set(bar.left + pad + dw, bar.top + pad, bar.right - pad - dw, bar.bottom - pad)
            canvas.drawBitmap(getPlankSprite(), srcR, tmpR, paint)
            srcR.set(srcTail, 0, src, getPlankSprite().height)
            tmpR.set(bar.right - pad - dw, bar.top + pad, bar.right - pad, bar.bottom - pad)
            canvas.drawBitmap(getPlankSprite(), srcR, tmpR, paint)
            paint.colorFilter = null
        }
        artReserveGlow(canvas, bar)
        uiLabel(canvas, context.getString(R.string.bx_reserve, state.reserve.size, state.reserveMax),
            viewWidth / 2f, resTop - 5f * dp, 13f * dp,
            if (state.reserve.size >= state.reserveMax - 1) 0xFFFF7A5A.toInt() else 0xFFFFE9B8.toInt())

        for (k in 0 until state.reserveMax) {
            val hx = resSlotX(k); val hy = resSlotY()
            val r = getResR() * 1.05f
            canvas.drawBitmap(getHoleSprite(), null, RectF(hx - r, hy - r, hx + r, hy + r), paint)
        }
        // Reserve screws are drawn inside the shaken and scaled canvas, so they move with the bar.
        for (sc in state.screws) {
            if (sc.loc != ScrewLoc.RES || screwStates[sc.id].flying) continue
            val s = screwStates[sc.id]
            drawScrewAt(canvas, sc, s.x, s.y, s.sc, 1f)
        }
        canvas.restore()
    }

    private fun drawScrewAt(canvas: Canvas, sc: BoxScrew, x: Float, y: Float, scale: Float, fade: Float) {
        val s = screwStates[sc.id]
        val tx = if (s.shake > 0f) sin(s.shake * 70f) * 5f * dp else 0f
        var r = getSr() * scale
        // A bomb pulses faster as its fuse runs down: 6 rad/s at fuse 5 up to 21 rad/s at fuse 0.
        if (sc.kind == ScrewKind.BOMB && sc.loc == ScrewLoc.BOARD) r *= 1f + 0.07f * sin(((5 - sc.fuse.coerceIn(0, 5)) * 3f + 6f) * now)
        // Screws that are too small or almost transparent are not drawn.
        if (r < 1f) return
        val alpha = (255 * fade * s.fade).toInt().coerceIn(0, 255)
        if (alpha <= 2) return
        canvas.save()
        canvas.translate(x + tx, y)
        // Squash widens the screw by sq and flattens it by 0.7·sq.
        if (s.sq != 0f) canvas.scale(1f + s.sq, 1f - 0.7f * s.sq)
        fill.color = Color.argb((90 * fade * s.fade).toInt(), 0, 0, 0)
        canvas.drawCircle(3f * dp * scale, 4f * dp * scale, r + 2f * dp * scale, fill)

        // The colour index wraps modulo 8 to fit the tint tables.
        paint.colorFilter = tint[sc.c % 8]
        paint.alpha = alpha
        val hr = r * 1.08f
        tmpR2.set(-hr, -hr, hr, hr)
        if (s.rot == 0f) {
            canvas.drawBitmap(getScrewSprite(), null, tmpR2, paint)
        } else {
            canvas.save(); canvas.rotate(s.rot)
            canvas.drawBitmap(getScrewSprite(), null, tmpR2, paint)
            canvas.restore()
        }
        // The shared paint is reset so later draws don't inherit this tint or alpha.
        paint.colorFilter = null
        paint.alpha = 255

        artScrewGloss(canvas, r, alpha)
        if (sc.kind != ScrewKind.KEY && sc.kind != ScrewKind.BOMB) {
            boxUx.symbol(canvas, sc.c % 8, 0f, 0f, r * 0.5f, alpha / 255f)
        }

        // The hint ring pulses at 7 rad/s, with alpha between 140 and 240.
        if (sc.id == hintId && sc.loc == ScrewLoc.BOARD) {
            val b = 0.5f + 0.5f * sin(now * 7f)
            stroke.color = 0xFFFFFFFF.toInt(); stroke.strokeWidth = 4f * dp; stroke.alpha = (140 + 100 * b).toInt()
            canvas.drawCircle(0f, 0f, r * (1.35f + 0.25f * b), stroke)
            stroke.alpha = 255; stroke.color = GLOWS[sc.c % 8]; stroke.strokeWidth = 8f * dp; stroke.alpha = 90
            canvas.drawCircle(0f, 0f, r * (1.6f + 0.2f * b), stroke); stroke.alpha = 255
        }

        if (sc.loc == ScrewLoc.BOARD) {
            if (sc.iced) artIce(canvas, r, scale)
            else if (sc.kind == ScrewKind.KEY) artKey(canvas, r)
            else if (sc.kind == ScrewKind.BOMB) artBomb(canvas, r, sc.fuse, scale)
            // The lock stays until the key this screw depends on has been taken.
            if (sc.by != null && sc.by !in state.keysTaken) {
                val a = r * 1.5f
                canvas.drawBitmap(getLockBmp(), null, RectF(-a / 2, -a / 2, a / 2, a / 2), paint)
            }
        }
        canvas.restore()
    }

    private fun drawUx(c: Canvas): Boolean {
        val r = boxUx.tg
        r.box.set(0f, boxTop, viewWidth, boxTop + boxH)
        r.res.set(barL, resTop, barL + barW, resTop + resH)
        r.boost.set(boostRects[0].left, boostTop, boostRects[3].right, boostTop + boostH)
        r.hint.set(hintRect)
        r.resCount = state.reserve.size; r.resMax = state.reserveMax
        // Taps count as live only while playing with no overlay, no pending win or loss, and after
        // the boss intro ends.
        r.taps = state.taps; r.playing = state.status == BoxStatus.PLAYING && overlay == 0 && winAt < 0 && loseAt < 0 && now >= fBossUntil
        boxUx.scan(state, { wx(it) }, { wy(it) }, getSr())
        val ids = state.tappableIds()
        // Prefer a plain, un-iced screw whose colour matches a box, and fall back to any tappable
        // screw.
        val tapId = ids.firstOrNull { id ->
            val sc = state.screws[id]; sc.kind == ScrewKind.NORMAL && !sc.iced && state.boxes.any { it.c == sc.c }
        } ?: ids.firstOrNull()
        if (tapId != null && r.playing) { r.tapX = wx(state.screws[tapId].x); r.tapY = wy(state.screws[tapId].y); r.tapR = getSr() }
        else r.tapX = Float.NaN
        return boxUx.draw(c, viewWidth, viewHeight)
    }
}
