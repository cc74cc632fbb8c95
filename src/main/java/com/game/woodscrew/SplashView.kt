/*
 * Runs a timed loading screen: a runnable that re-posts itself about every 16 ms advances the
 * animation counters and requests a redraw. Once SPLASH_MS of wall-clock time has passed, it calls
 * onFinished once and stops rescheduling. onDraw reads the same counters to bob the logo, fill the
 * progress bar from elapsed time, and add dots to the loading label. Visibility changes cancel the
 * loop and restart it, and detaching cancels it and drops the background from the shared bitmap
 * cache.
 */
package com.game.woodscrew

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

class SplashView(
    context: Context,
    private val sound: SoundManager,
    private val onFinished: () -> Unit
) : View(context) {

    private val dp = context.resources.displayMetrics.density
    private val bg = Ui.bmp(context, R.drawable.bg_splash)
    private val logo = Ui.bmp(context, R.drawable.logo)

    private val trackP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xC0200E04.toInt() }
    private val trackEdgeP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * dp; color = 0xFF6B3A12.toInt()
    }
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val loadingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFE9B8.toInt()
        textSize = 15f * dp
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val creditPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB08850.toInt()
        textSize = 12f * dp
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Total splash length in ms; progress is elapsed time divided by this, so 1300 ms elapsed
     * draws a half-full bar.
     */
    private val SPLASH_MS = 2600L

    private var tick = 0f
    private var dotTick = 0
    private var loadDots = 0
    /**
     * Zero means the loop has not run yet, so the clock starts on the first runnable pass, not at
     * construction.
     */
    private var startTime = 0L
    private var finished = false

    private val animRunnable = object : Runnable {
        override fun run() {
            if (startTime == 0L) startTime = System.currentTimeMillis()
            // Wraps in [0, 1); at 0.016 per frame, one bob cycle takes about 63 frames.
            tick = (tick + 0.016f) % 1f
            // Every 20th frame, loadDots steps through 0, 1, 2, 3 and back to 0.
            dotTick++
            if (dotTick % 20 == 0) loadDots = (loadDots + 1) % 4
            invalidate()
            // Checked after invalidate so the last frame is still drawn; the finished flag makes
            // onFinished fire once, and return stops reposting.
            if (!finished && System.currentTimeMillis() - startTime >= SPLASH_MS) {
                finished = true
                onFinished()
                return
            }
            postDelayed(this, 16L)
        }
    }

    init {
        post(animRunnable)
    }

    public override fun onDraw(canvas: Canvas) {
        val sw = width.toFloat(); val sh = height.toFloat()
        Ui.cover(canvas, bg, sw, sh)

        // logo breathe bob
        val bob = sin(tick * 2f * PI.toFloat()) * 0.015f + 1f
        canvas.save()
        // The bob factor ranges from 0.985 to 1.015, pivoting near the logo so it pulses in place.
        canvas.scale(bob, bob, sw / 2f, sh * 0.2f)
        Ui.byWidth(canvas, logo, sw / 2f, sh * 0.05f, sw * 0.80f)
        canvas.restore()

        // progress track
        val progress = if (startTime != 0L)
            ((System.currentTimeMillis() - startTime).toFloat() / SPLASH_MS.toFloat()).coerceIn(0f, 1f)
        else 0f
        val bw = sw * 0.62f; val bh = 20f * dp
        val bx = (sw - bw) / 2f; val by = sh * 0.865f
        canvas.drawRoundRect(bx, by, bx + bw, by + bh, bh / 2f, bh / 2f, trackP)
        // Below 2% the fill is skipped, so no sliver thinner than its corner radius is drawn.
        if (progress > 0.02f) {
            fillP.shader = LinearGradient(0f, by, 0f, by + bh, 0xFFFFE066.toInt(), 0xFFE08A10.toInt(), Shader.TileMode.CLAMP)
            canvas.drawRoundRect(
                bx + 2f * dp, by + 2f * dp,
                bx + 2f * dp + (bw - 4f * dp) * progress, by + bh - 2f * dp,
                bh / 2f - 2f * dp, bh / 2f - 2f * dp, fillP
            )
            // Cleared so fillP carries no shader between frames.
            fillP.shader = null
        }
        // The edge is drawn after the fill so the outline sits on top of it.
        canvas.drawRoundRect(bx, by, bx + bw, by + bh, bh / 2f, bh / 2f, trackEdgeP)

        // loading + dots
        Ui.outlinedText(
            canvas,
            context.getString(R.string.label_loading) + ".".repeat(loadDots),
            sw / 2f, by - 12f * dp,
            loadingPaint, 0xFFFFE9B8.toInt(), 0xAA2A1204.toInt(), 4f * dp
        )
        // credit line
        canvas.drawText("EXAMPLESTUDIO", sw / 2f, sh - 14f * dp, creditPaint)
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ui.drop removes the background from the shared cache, so a later Ui.bmp call decodes it
        // again.
        removeCallbacks(animRunnable)
        Ui.drop(R.drawable.bg_splash)
    }

    public override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Removing first keeps repeated VISIBLE calls from queuing a second loop.
        removeCallbacks(animRunnable)
        if (visibility == VISIBLE && !finished) post(animRunnable)
    }
}
