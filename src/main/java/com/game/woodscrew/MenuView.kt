/*
 * Draws the main menu screen and turns taps on its buttons into the callbacks passed to the
 * constructor. A self-reposting runnable advances several 0..1 timers about every 16 ms and
 * invalidates, so onDraw lays out the whole screen again on each frame. That screen holds the
 * logo, play button, level pill, select-level and new-mode buttons, a coin pill at top right and
 * two stat pills that count up. onDraw stores button bounds in the rect fields and onTouchEvent
 * hit-tests against them, so taps only register after a draw has run. Level, stars, wins and coins
 * are read once at construction and are not refreshed while the view lives.
 */
package com.game.woodscrew

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

class MenuView(
    context: Context,
    private val sound: SoundManager,
    private val onPlay: () -> Unit,
    private val onSelectLevel: () -> Unit,
    private val onPlayNew: () -> Unit = { },
    private val onShop: () -> Unit = { },
) : View(context) {

    // Screen density, used to turn fixed offsets such as 6 * dp into pixels.
    private val dp = resources.displayMetrics.density

    private val bg       = Ui.bmp(context, R.drawable.bg_menu)
    private val logo     = Ui.bmp(context, R.drawable.logo)
    private val playBtn  = Ui.bmp(context, R.drawable.btn_play)
    private val blueBtn  = Ui.bmp(context, R.drawable.btn_blue)
    private val greenBtn = Ui.bmp(context, R.drawable.btn_green)
    private val pill     = Ui.bmp(context, R.drawable.ui_pill)
    private val starIco  = Ui.bmp(context, R.drawable.badge_star)
    private val trophy   = Ui.bmp(context, R.drawable.ico_trophy)
    private val coinBmp  = Ui.bmp(context, R.drawable.ico_coin)
    // Read once here, so a coin change made elsewhere shows only when a new MenuView is built.
    private val coinsNow = Meta(PrefsStore(context)).coins

    private val shadeP   = Paint()
    private val shadowP  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#55000000") }
    private val subP     = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val btnTextP = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val valP     = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT;   typeface = Typeface.DEFAULT_BOLD }
    private val lblP     = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT;   color = Color.parseColor("#FFF3D6") }

    // Press flags are set on ACTION_DOWN and cleared on UP or CANCEL; shopDown is instead
    // reassigned on every ACTION_DOWN.
    private var btnPressed = false
    private var selPressed = false
    private var newPressed = false
    private var shopDown   = false

    // Getter that fetches the preferences on each access; it is used only by the initializers
    // below.
    private val prefs: SharedPreferences get() = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)
    private val menuLevel = prefs.getInt("current_level", 0)
    private val totalStarsCached = prefs.getInt("total_stars", 0)
    // Number of levels that have been completed with at least one star
    private val totalWonCached = (0 until 100).count { prefs.getInt("stars_$it", 0) > 0 }

    // btnPulse and floatT wrap around within [0,1), while enter and statT climb once and stay at
    // 1.
    private var btnPulse   = 0f
    private var enter      = 0f
    private var statT      = 0f
    private var floatT     = 0f
    private var btnScale   = 1f

    private val btnRect      = RectF()
    private val selectRect   = RectF()
    private val newRect      = RectF()
    private val shopRect     = RectF()

    private val animRunnable = object : Runnable {
        override fun run() {
            // Worked numbers: the pulse repeats every 1/0.016 ≈ 63 frames (about 1 s), enter
            // reaches 1 after about 46 frames, and statT starts only once enter passes 0.6 (frame
            // 28), then takes 40 frames.
            btnPulse = (btnPulse + 0.016f) % 1f
            enter    = (enter + 0.022f).coerceAtMost(1f)
            floatT   = (floatT + 0.012f) % 1f
            if (enter > 0.6f) statT = (statT + 0.025f).coerceAtMost(1f)
            // A pressed play button is held at 0.96; otherwise it breathes between 0.982 and
            // 1.018.
            btnScale = if (btnPressed) 0.96f else (1f + sin(btnPulse * 2f * PI.toFloat()) * 0.018f)
            invalidate()
            // Reposting keeps the loop alive; only the removeCallbacks calls below stop it.
            postDelayed(this, 16)
        }
    }

    init {
        // Starts the animation loop as soon as the view is created.
        post(animRunnable)
    }

    // Returns 0 at t=0 and 1 at t=1 but overshoots in between, e.g. t=0.8 gives u=-0.2 and about
    // 1.047, which makes elements bounce past full size.
    private fun easeOutBack(t: Float): Float {
        val overshoot = 1.70158f; val cubic = 2.70158f
        val u = t - 1f
        return 1f + cubic * u * u * u + overshoot * u * u
    }

    // Entrance progress of an element that starts animating once `enter` passes `delay`
    private fun stage(delay: Float): Float = easeOutBack(((enter - delay) / (1f - delay)).coerceIn(0f, 1f))

    // Draws a pill scaled to width w, an icon filling 92% of its height at its left edge, and the
    // value with a smaller label beneath it.
    private fun drawStat(canvas: Canvas, icon: Bitmap, value: String, label: String,
                         left: Float, y: Float, w: Float) {
        val r = Ui.byWidth(canvas, pill, left + w / 2f, y, w)
        val iconSize = r.height() * 0.92f
        val iconRect = RectF(r.left + r.width() * 0.06f, r.centerY() - iconSize / 2f,
            r.left + r.width() * 0.06f + iconSize, r.centerY() + iconSize / 2f)
        Ui.fit(canvas, icon, iconRect)

        valP.textSize = r.height() * 0.34f
        val maxValW = r.right - (iconRect.right + 6 * dp) - r.width() * 0.07f
        while (valP.measureText(value) > maxValW && valP.textSize > 8 * dp) valP.textSize -= dp

        Ui.outlinedText(canvas, value, iconRect.right + 6 * dp, r.centerY() + valP.textSize * 0.05f,
            valP, Color.WHITE, 0xAA2A1204.toInt(), 3 * dp)

        lblP.textSize = r.height() * 0.20f
        canvas.drawText(label, iconRect.right + 6 * dp, r.centerY() + r.height() * 0.30f, lblP)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()

        Ui.cover(canvas, bg, w, h)
        shadeP.shader = LinearGradient(0f, 0f, 0f, h,
            Color.parseColor("#30000000"), Color.parseColor("#70000000"), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, shadeP)
        shadeP.shader = null

        val logoW = w * 0.82f
        // The 0.01 floor keeps the scale from being zero at enter=0. logoS can exceed 1 from
        // overshoot, so the alpha clamps it first.
        val logoS = stage(0f).coerceAtLeast(0.01f)
        val logoBob = sin(floatT * 2f * PI.toFloat()) * 3f * dp
        canvas.save()
        canvas.translate(0f, logoBob)
        // The pivot is the logo's drawn centre: its top at 4% of height plus half the height
        // derived from the bitmap's aspect ratio at width logoW.
        canvas.scale(logoS, logoS, w / 2f, h * 0.04f + logo.height * logoW / logo.width / 2f)
        val logoR = Ui.byWidth(canvas, logo, w / 2f, h * 0.04f, logoW, (logoS.coerceIn(0f, 1f) * 255).toInt())
        canvas.restore()

        // Each block's top is chained from the one above, so changing one height shifts everything
        // below it.
        val btnY = logoR.bottom + h * 0.035f
        val btnW = w * 0.74f
        val btnH = btnW * playBtn.height / playBtn.width
        // btnRect holds the unscaled bounds, so the touch area ignores the pulse and entrance
        // scaling.
        btnRect.set(w / 2f - btnW / 2f, btnY, w / 2f + btnW / 2f, btnY + btnH)

        canvas.save()
        // The delays 0, 0.18, 0.26, 0.34 and 0.42 stagger the pop-ins; e.g. at enter=0.59,
        // stage(0.18) gets (0.59−0.18)/0.82 = 0.5 before easing.
        val btnS = stage(0.18f).coerceAtLeast(0.01f) * btnScale
        canvas.scale(btnS, btnS, w / 2f, btnY + btnH / 2f)
        canvas.drawOval(RectF(w / 2f - btnW * 0.42f, btnY + btnH * 0.86f,
            w / 2f + btnW * 0.42f, btnY + btnH * 1.02f), shadowP)
        Ui.byWidth(canvas, playBtn, w / 2f, btnY, btnW)
        canvas.restore()

        val lvY = btnY + btnH + h * 0.006f
        val lvR = Ui.byWidth(canvas, pill, w / 2f, lvY, w * 0.34f,
            (stage(0.26f).coerceIn(0f, 1f) * 255).toInt())
        // The stored level is zero-based, so it is shown plus one.
        val lvLabel = context.getString(R.string.label_level_n, menuLevel + 1)
        subP.textSize = Ui.fitSize(subP, lvLabel, lvR.height() * 0.42f, lvR.width() * 0.78f)
        Ui.outlinedText(canvas, lvLabel, w / 2f,
            lvR.centerY() + subP.textSize * 0.35f,
            subP, Color.parseColor("#FFE9B8"), Color.parseColor("#AA2A1204"), 3 * dp)

        val selTop = lvR.bottom + h * 0.02f
        val selW = w * 0.66f
        val selH = selW * blueBtn.height / blueBtn.width
        selectRect.set(w / 2f - selW / 2f, selTop, w / 2f + selW / 2f, selTop + selH)
        val selS = stage(0.34f).coerceAtLeast(0.01f) * (if (selPressed) 0.96f else 1f)
        canvas.save()
        canvas.scale(selS, selS, w / 2f, selTop + selH / 2f)
        Ui.byWidth(canvas, blueBtn, w / 2f, selTop, selW)
        btnTextP.textSize = Ui.fitSize(btnTextP, context.getString(R.string.label_select_level),
            selH * 0.42f, selW * 0.8f)
        Ui.outlinedText(canvas, context.getString(R.string.label_select_level), w / 2f,
            selTop + selH / 2f + btnTextP.textSize * 0.34f,
            btnTextP, Color.WHITE, Color.parseColor("#CC0B2A55"), 4 * dp)
        canvas.restore()

        val newTop = selTop + selH + h * 0.012f
        val shopW = 112f * dp; val shopH = 40f * dp
        // A fixed 112×40 dp pill inset 10 dp from the right edge; it has no entrance animation or
        // press scaling.
        shopRect.set(w - shopW - 10 * dp, h * 0.015f + 6 * dp, w - 10 * dp, h * 0.015f + 6 * dp + shopH)
        Ui.fit(canvas, pill, shopRect)
        Ui.fit(canvas, coinBmp,
            RectF(shopRect.left + 4 * dp, shopRect.top + 4 * dp, shopRect.left + shopH - 2 * dp, shopRect.bottom - 4 * dp))
        subP.textSize = Ui.fitSize(subP, "$coinsNow", shopH * 0.5f, shopW * 0.5f)
        Ui.outlinedText(canvas, "$coinsNow",
            shopRect.left + shopH + (shopW - shopH) / 2f - 4 * dp,
            shopRect.centerY() + subP.textSize * 0.35f,
            subP, Color.WHITE, Color.parseColor("#AA2A1204"), 3 * dp)

        // Reuses selW and selH, so this button matches the select button's size.
        newRect.set(w / 2f - selW / 2f, newTop, w / 2f + selW / 2f, newTop + selH)
        val newS = stage(0.42f).coerceAtLeast(0.01f) * (if (newPressed) 0.96f else 1f)
        canvas.save()
        canvas.scale(newS, newS, w / 2f, newTop + selH / 2f)
        Ui.byWidth(canvas, greenBtn, w / 2f, newTop, selW)
        btnTextP.textSize = Ui.fitSize(btnTextP, context.getString(R.string.bx_mode_new),
            selH * 0.42f, selW * 0.8f)
        Ui.outlinedText(canvas, context.getString(R.string.bx_mode_new), w / 2f,
            newTop + selH / 2f + btnTextP.textSize * 0.34f,
            btnTextP, Color.WHITE, Color.parseColor("#CC0B3A10"), 4 * dp)
        canvas.restore()

        // Two pills with a 12 dp gap between them span 84% of the width, centred because sx starts
        // 0.42·w left of centre.
        val statW = (w * 0.84f - 12 * dp) / 2f
        val sx = w / 2f - w * 0.42f
        val sy = newTop + selH + h * 0.022f
        // Cubic ease-out for the counting-up stat values
        val ease = 1f - (1f - statT) * ((1f - statT) * (1f - statT))
        // Worked number: at statT=0.5, ease=0.875, so 40 stars shows as 35.
        val animStars = (totalStarsCached * ease).toInt()
        drawStat(canvas, starIco, "$animStars", context.getString(R.string.label_stars), sx, sy, statW)
        // The denominator 100 matches the 0 until 100 range counted for totalWonCached.
        drawStat(canvas, trophy, "${(totalWonCached * ease).toInt()}/100",
            context.getString(R.string.label_levels_short), sx + statW + 12 * dp, sy, statW)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (btnRect.contains(event.x, event.y)) { btnPressed = true; invalidate() }
                if (selectRect.contains(event.x, event.y)) { selPressed = true; invalidate() }
                if (newRect.contains(event.x, event.y)) { newPressed = true; invalidate() }
                shopDown = shopRect.contains(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                val b = btnPressed; btnPressed = false
                val s = selPressed; selPressed = false
                val n = newPressed; newPressed = false
                // Only the first matching branch fires, and only if the finger lifts inside the
                // same rect it went down in.
                when {
                    b && btnRect.contains(event.x, event.y) -> { sound.playBtnHard(); onPlay.invoke() }
                    s && selectRect.contains(event.x, event.y) -> { sound.playBtnSoft(); onSelectLevel.invoke() }
                    n && newRect.contains(event.x, event.y) -> { sound.playBtnHard(); onPlayNew.invoke() }
                    shopDown && shopRect.contains(event.x, event.y) -> { sound.playBtnSoft(); onShop.invoke() }
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                btnPressed = false; selPressed = false; newPressed = false
                invalidate()
            }
        }
        // Consuming every event ensures the view also receives the ACTION_UP that follows a down.
        return true
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Removing before posting keeps repeated visibility changes from starting a second loop.
        removeCallbacks(animRunnable)
        if (visibility == VISIBLE) post(animRunnable)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the loop so it does not keep reposting after the view leaves the window.
        removeCallbacks(animRunnable)
    }
}
