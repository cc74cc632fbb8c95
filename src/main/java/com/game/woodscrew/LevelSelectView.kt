/*
 * Shows a vertically scrolling grid of 100 level tiles, five per row, under a fixed header that
 * holds a back button. Star counts are read from SharedPreferences when the view is built. They
 * decide which tiles are locked and which single tile pulses. onSizeChanged lays the tiles out in
 * content coordinates and sets the scroll limit. onDraw shifts that content by the header height
 * minus scrollY and draws the header on top. Touches become drag scrolling, a decaying fling, or a
 * tap mapped back to content coordinates. The pulse loop repeats every 16 ms and is stopped on
 * detach or when the window is hidden.
 */
package com.game.woodscrew

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sin

/**
 * Both callbacks run on the UI thread from handleTap; onLevelSelected receives the zero-based tile
 * index, 0 to 99.
 */
class LevelSelectView(
    context: Context,
    private val sound: SoundManager,
    private val onLevelSelected: (Int) -> Unit,
    private val onBack: () -> Unit,
) : View(context) {

    // ── Config ────────────────────────────────────────────────────────────────
    private val dp = context.resources.displayMetrics.density
    private val COLS = 5
    private val TOTAL = 100
    private val HEADER_H = 64f * dp
    private val PAD      = 10f * dp
    private val CORNER   = 12f * dp

    /**
     * Stays 0 until the first onSizeChanged; scrollToLevel reads that 0 as "not laid out yet".
     */
    private var btnSize = 0f
    /**
     * Scroll offset of the content in pixels, kept within 0 to maxScrollY by every writer.
     */
    private var scrollY = 0f
    private var maxScrollY = 0f

    /**
     * Content coordinates: the first row's top is PAD, measured from the bottom of the header,
     * with no scroll applied.
     */
    private val btnRects = Array(TOTAL) { RectF() }
    private val backRect = RectF()

    // level unlock state — loaded from SharedPreferences
    private val prefs: SharedPreferences get() = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)
    /**
     * Entry i holds the stars for displayed level i + 1 under the key "stars_i", and a missing key
     * reads as 0. It is filled once, so later saves are not seen by this instance.
     */
    private val starsArr = IntArray(TOTAL) { prefs.getInt("stars_$it", 0) }

    // Find the first incomplete unlocked level for pulsing anim
    private var nextIdx = -1

    /**
     * A level is open when it is the first one or when the level before it has at least one star.
     * For example, starsArr[4] == 0 locks index 5.
     */
    private fun isLocked(idx: Int): Boolean {
        if (idx == 0) return false
        val prev = starsArr[idx - 1]
        return prev <= 0
    }

    // ── Palette ───────────────────────────────────────────────────────────────
    private val GROUP_COLORS = intArrayOf(
        0xFFC02818.toInt(), 0xFFC06010.toInt(), 0xFFA89000.toInt(),
        0xFF189030.toInt(), 0xFF1060B8.toInt(), 0xFF5818A0.toInt(),
        0xFF009898.toInt(), 0xFFB01870.toInt(), 0xFF288050.toInt(), 0xFF904020.toInt()
    )

    private val bgP       = Paint()
    private val grainP    = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp; color = Color.WHITE; alpha = 10 }
    private val headerP   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val headerEdgeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp; color = 0x40D4A040 }
    private val headerTextP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF0C840.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val backP     = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backEdgeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp; color = 0x40D4A040 }
    private val backTextP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD0A840.toInt(); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }

    private val btnP      = Paint(Paint.ANTI_ALIAS_FLAG)
    private val btnShineP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x20FFFFFF }
    private val btnEdgeP  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp * 0.8f }
    private val btnShadowP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val btnLockedP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val btnLockedEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp * 0.8f; color = 0x20FFFFFF }

    private val numP      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val numLockedP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40FFFFFF; textAlign = Paint.Align.CENTER }
    private val starFullP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF0C840.toInt(); textAlign = Paint.Align.CENTER }
    private val starEmptyP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x30FFFFFF; textAlign = Paint.Align.CENTER }
    private val scrollBarP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40D4A040 }

    private val bgSel:     Bitmap = Ui.bmp(context, R.drawable.bg_select)
    private val headerBmp: Bitmap = Ui.bmp(context, R.drawable.ui_header)
    private val backBmp:   Bitmap = Ui.bmp(context, R.drawable.btn_blue)
    private val tileOpen:  Bitmap = Ui.bmp(context, R.drawable.tile_open)
    private val tileLock:  Bitmap = Ui.bmp(context, R.drawable.tile_locked)
    private val tileDone:  Bitmap = Ui.bmp(context, R.drawable.tile_done)
    private val starBmp:   Bitmap = Ui.bmp(context, R.drawable.badge_star)
    private val shadeP = Paint()

    // ── Pulse animation for next level ────────────────────────────────────────
    private var pulse = 0f
    /**
     * Each 16 ms frame adds 0.018, so one cycle from 0 to 1 takes about 56 frames, close to 0.9 s.
     */
    private val pulseRunnable = object : Runnable {
        override fun run() {
            pulse = (pulse + 0.018f) % 1f
            invalidate()
            postDelayed(this, 16)
        }
    }

    init {
        for (i in 0 until TOTAL) {
            // Picks the first tile with no stars whose predecessor is done. If all 100 tiles have
            // stars, it stays -1 and nothing pulses.
            if (!isLocked(i) && starsArr[i] <= 0) { nextIdx = i; break }
        }
        // Posted rather than run directly, so the first frame runs from the view's message queue.
        post(pulseRunnable)
    }

    // ── Fling scroll ──────────────────────────────────────────────────────────
    private var velocityTracker: VelocityTracker? = null
    private var flingRunnable: Runnable? = null

    private fun cancelFling() { flingRunnable?.let { removeCallbacks(it) }; flingRunnable = null }

    /**
     * Velocity is in px/s, clamped to ±8000. Each step multiplies it by 0.9 and then moves vy/60
     * px. It stops at |vy| ≤ 80 or at either scroll edge. From 3000 px/s the first step moves 45
     * px, the loop ends after about 35 frames, and the total travel is under about 450 px.
     */
    private fun startFling(velocity: Float) {
        var vy = velocity.coerceIn(-8000f, 8000f)
        val runnable = object : Runnable {
            override fun run() {
                vy *= 0.90f
                scrollY = (scrollY + vy / 60f).coerceIn(0f, maxScrollY)
                invalidate()
                if (abs(vy) > 80f && scrollY > 0f && scrollY < maxScrollY) {
                    postDelayed(this, 16)
                }
            }
        }
        flingRunnable = runnable
        post(runnable)
    }

    private var downY = 0f; private var downScrollY = 0f; private var lastY = 0f; private var dragDist = 0f

    /**
     * Waits with post until the view is attached and sized. It then centres the tile's row in the
     * area below the header. With PAD 30, btnSize 180 and viewH 1728, level index 23 (row 4) gives
     * 30 + 840 + 90 − 864 = 96, clamped to the scroll range.
     */
    fun scrollToLevel(levelIdx: Int) {
        if (!isAttachedToWindow || btnSize == 0f) {
            post { scrollToLevel(levelIdx) }
            return
        }
        val row = levelIdx / COLS
        val viewH = height - HEADER_H
        val target = (PAD + row * (btnSize + PAD) + btnSize / 2f - viewH / 2f)
        scrollY = target.coerceIn(0f, maxScrollY)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val rows = ceil(TOTAL.toFloat() / COLS).toInt()
        // Five columns share the width left after six PAD gaps. At w = 1080 and dp = 3 this is
        // (1080 − 180) / 5 = 180 px.
        btnSize = (w - PAD * (COLS + 1)) / COLS
        for (i in 0 until TOTAL) {
            val col = i % COLS; val row = i / COLS
            val x = PAD + col * (btnSize + PAD)
            val y = PAD + row * (btnSize + PAD)
            btnRects[i].set(x, y, x + btnSize, y + btnSize)
        }
        // Content height minus the visible height. With 20 rows: 20 × 210 + 30 = 4230, and h =
        // 1920 gives 4230 − 1728 = 2502. It is 0 when everything fits.
        maxScrollY = maxOf(0f, rows * (btnSize + PAD) + PAD - (h - HEADER_H))
        // Back button
        val bh = 34f * dp
        val by = (HEADER_H - bh) / 2f
        // The back button uses screen coordinates and ignores scrolling. It is 76dp by 34dp, 10dp
        // from the left, and centred vertically in the header.
        backRect.set(10f * dp, by, 10f * dp + 76f * dp, by + bh)
    }

    override fun onDraw(canvas: Canvas) {
        val sw = width.toFloat(); val sh = height.toFloat()

        // Background image, then a dark shade so tiles read
        Ui.cover(canvas, bgSel, sw, sh)
        shadeP.color = 0x38000000
        canvas.drawRect(0f, 0f, sw, sh, shadeP)

        // Clip to content area (below header)
        canvas.save()
        // Clipping first keeps scrolled tiles from drawing over the header area. The translate
        // maps content y to screen y + HEADER_H − scrollY.
        canvas.clipRect(0f, HEADER_H, sw, sh)
        canvas.translate(0f, HEADER_H - scrollY)

        for (i in 0 until TOTAL) {
            val rect = btnRects[i]
            val screenTop = rect.top + HEADER_H - scrollY
            // Skips tiles more than one tile size beyond either visible edge. The margin leaves
            // room for the pulse scaling.
            if (screenTop > sh + btnSize || screenTop < HEADER_H - btnSize) continue
            drawLevelButton(canvas, i)
        }
        // Restored before the header so the header draws unclipped and unshifted over the top
        // strip.
        canvas.restore()

        // Header
        drawHeader(canvas, sw)

        // Scrollbar
        if (maxScrollY > 0f) {
            val sbH = sh - HEADER_H
            // Handle length is the visible share of the content, at least 28dp. For example, 1728
            // / 4230 × 1728 ≈ 706 px.
            val handleH = maxOf(sbH / (maxScrollY + sbH) * sbH, 28f * dp)
            // The handle top moves linearly from HEADER_H at scroll 0 to the bottom of the track
            // at maxScrollY.
            val handleY = HEADER_H + scrollY / maxScrollY * (sbH - handleH)
            canvas.drawRoundRect(RectF(sw - 6f * dp, handleY, sw - 3f * dp, handleY + handleH), 3f * dp, 3f * dp, scrollBarP)
        }
    }

    private fun lighten(color: Int, amount: Float): Int {
        val r = (Color.red(color) + 255 * amount).toInt().coerceIn(0, 255)
        val g = (Color.green(color) + 255 * amount).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) + 255 * amount).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    private fun darken(color: Int, amount: Float): Int {
        val r = (Color.red(color) * (1 - amount)).toInt().coerceIn(0, 255)
        val g = (Color.green(color) * (1 - amount)).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) * (1 - amount)).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    /**
     * Draws in content coordinates, because onDraw has already translated the canvas. A locked
     * tile returns early with the lock art only, with no number and no stars.
     */
    private fun drawLevelButton(canvas: Canvas, idx: Int) {
        val stars  = starsArr[idx]
        val locked = isLocked(idx)
        val rect   = btnRects[idx]
        val s      = rect.width()

        if (locked) { canvas.drawBitmap(tileLock, null, rect, Ui.paint); return }

        val isDone = stars > 0
        val isNext = (idx == nextIdx)

        canvas.save()
        if (isNext) {
            // Scale swings between 0.94 and 1.06 around the tile centre. At pulse 0.25 it is 1.06.
            val sf = 1f + sin(pulse * 2f * PI.toFloat()) * 0.06f
            canvas.scale(sf, sf, rect.centerX(), rect.centerY())
        }

        canvas.drawBitmap(if (isDone) tileDone else tileOpen, null, rect, Ui.paint)

        // level number on the tile
        numP.textSize = s * 0.34f
        // Completed tiles lift the number by 2% of the tile size to leave room for stars. Open
        // tiles lower it by 6%.
        Ui.outlinedText(canvas, "${idx + 1}", rect.centerX(), rect.centerY() - s * (if (isDone) 0.02f else -0.06f),
            numP, Color.WHITE, 0xCC4A1E06.toInt(), s * 0.07f)

        // stars along the bottom of the tile
        if (isDone) {
            val sz = s * 0.20f
            val sy = rect.bottom - s * 0.26f
            for (si in 0 until 3) {
                // Three star slots, 1.05 star widths apart, centred on the tile. With stars = 2,
                // slots 0 and 1 are opaque and slot 2 gets alpha 70.
                val sx = rect.centerX() + (si - 1) * sz * 1.05f
                Ui.paint.alpha = if (si < stars) 255 else 70
                canvas.drawBitmap(starBmp, null,
                    RectF(sx - sz / 2, sy - sz / 2, sx + sz / 2, sy + sz / 2), Ui.paint)
            }
            // Ui.paint is shared with other drawing, so its alpha is put back to full.
            Ui.paint.alpha = 255
        }

        canvas.restore()
    }

    private fun drawHeader(canvas: Canvas, sw: Float) {
        val hh = HEADER_H
        Ui.nine(canvas, headerBmp, RectF(-4f * dp, -hh * 0.18f, sw + 4f * dp, hh), 150, hh * 0.9f)

        // The width limit removes the back button's right edge from both sides so the centred
        // title stays clear of it.
        headerTextP.textSize = Ui.fitSize(headerTextP, context.getString(R.string.label_select_level), hh * 0.36f,
            sw - backRect.right * 2 - 8f * dp)
        Ui.outlinedText(canvas, context.getString(R.string.label_select_level), sw / 2, hh * 0.60f,
            headerTextP, 0xFFFFE9B8.toInt(), 0xCC2A1204.toInt(), dp * 4f)

        // The back bitmap is drawn 1.8 times the touch rect's height, so the art is taller than
        // the tap area.
        Ui.fit(canvas, backBmp, RectF(backRect.left, backRect.centerY() - backRect.height() * 0.9f,
            backRect.right, backRect.centerY() + backRect.height() * 0.9f))
        backTextP.textSize = backRect.height() * 0.42f
        Ui.outlinedText(canvas, context.getString(R.string.btn_back).let { "‹ $it" }, backRect.centerX(),
            backRect.centerY() + backRect.height() * 0.15f, backTextP, Color.WHITE, 0xCC0B2A55.toInt(), dp * 3f)
    }

    // ── Touch handling ────────────────────────────────────────────────────────
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                cancelFling()
                downY = event.y; downScrollY = scrollY; lastY = event.y; dragDist = 0f
                velocityTracker?.recycle()
                // Any tracker left from an earlier gesture is recycled before a new one is taken.
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                // Sums absolute movement, so a drag down and back up still counts as distance and
                // will not become a tap.
                dragDist += abs(event.y - lastY); lastY = event.y
                // Scroll follows the finger relative to where the gesture began, not by per-event
                // deltas.
                scrollY = (downY - event.y + downScrollY).coerceIn(0f, maxScrollY)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocityTracker?.computeCurrentVelocity(1000)
                // Velocity is in px/s and negated, so moving the finger up gives a positive value
                // that scrolls toward larger scrollY.
                val vel = -(velocityTracker?.yVelocity ?: 0f)
                velocityTracker?.recycle(); velocityTracker = null
                // CANCEL never taps.
                if (event.action == MotionEvent.ACTION_UP && dragDist < 8f * dp) handleTap(event.x, event.y)
                else if (abs(vel) > 300f) startFling(vel)
            }
        }
        // Claiming every event keeps MOVE and UP coming after DOWN.
        return true
    }

    /**
     * Checks the back rect first, in screen coordinates, since it lies inside the header. It then
     * converts y to content space. For example, y = 500 with HEADER_H 192 and scrollY 100 gives cy
     * = 408. Taps in gaps or on locked tiles do nothing.
     */
    private fun handleTap(x: Float, y: Float) {
        if (backRect.contains(x, y)) { sound.playBtnBack(); onBack(); return }
        if (y < HEADER_H) return
        val cy = y - HEADER_H + scrollY
        for (i in 0 until TOTAL) {
            if (btnRects[i].contains(x, cy) && !isLocked(i)) {
                sound.playBtnHard()
                onLevelSelected(i)
                return
            }
        }
    }

    /**
     * Stops both posted loops so neither keeps invalidating a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(pulseRunnable)
        cancelFling()
        velocityTracker?.recycle()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Removing before posting keeps repeated VISIBLE calls from running two pulse loops, which
        // would double the pulse speed.
        removeCallbacks(pulseRunnable)
        if (visibility == VISIBLE) post(pulseRunnable)
    }
}
