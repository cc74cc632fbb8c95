package com.game.woodscrew

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {

    private var boxGap = 0f
    private var boxGloss: LinearGradient? = null
    private var boxH = 0f
    private var boxShH = 0f
    private var boxW = 0f
    private val dp = context.resources.displayMetrics.density
    private var now = 0f
    private var plateKey = 0f
    private var plateShader: LinearGradient? = null
    private var resH = 0f
    private lateinit var st: BoxState
    private val sound = SoundManager(context)

    /** 8 renk gurubu. */
    private val COLORS: IntArray
    private val tintPaint: Paint
    private val paint: Paint
    private val fill: Paint
    private val stroke: Paint
    private val tmpR: RectF
    private val srcR: Rect
    private val rA: RectF
    private val rB: RectF
    private val boxShader: Array<LinearGradient?>
    private val rSnap: Array<Runnable>
    private val rResDrop: Runnable
    private val rAlert: Runnable
    private val rBoxClose: Runnable
    private val rPlankFall: Runnable
    private val rLose: Runnable
    private val rCoin: Runnable
    private val rWinHap: Runnable
    private val rTick: Array<Runnable>

    private fun artBoxBody(canvas: Canvas, colorIndex: Int, alpha: Float) {
        // Kutu yüksekliği değişince gradyanlar yeniden kurulur
        if (boxShH != boxH) {
            boxShH = boxH
            for (i in 0 until 8) {
                boxShader[i] = LinearGradient(0f, 0f, 0f, boxH, lightC(COLORS[i], 0.22f), darkC(COLORS[i], 0.32f), Shader.TileMode.CLAMP)
            }
            boxGloss = LinearGradient(0f, 0f, 0f, boxH * 0.34f, 0x77FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        }
        // alpha is expected in 0..1, which maps to 0..255.
        val a255 = (alpha * 255).toInt()
        val col = COLORS[colorIndex]
        val radius = 12f * dp

        // --- Alt gölge (havada süzülme hissi) ---
        fill.color = Color.argb((alpha * 50).toInt(), 0, 0, 0)
        rA.set(-4f * dp, -1f * dp, boxW + 4f * dp, boxH + 8f * dp)
        canvas.drawRoundRect(rA, 16f * dp, 16f * dp, fill)

        // --- Gövde: koyu taban ---
        fill.color = Color.argb(a255, 28, 15, 5)
        rA.set(-3f * dp, -3f * dp, boxW + 3f * dp, boxH + 5f * dp)
        canvas.drawRoundRect(rA, 15f * dp, 15f * dp, fill)

        // --- Sprite üç parça: sol kenar, esneyen orta, sağ kenar; ardından renk tonu ---
        val sc = canvas.saveLayerAlpha(-4f * dp, -4f * dp, boxW + 4f * dp, boxH + 6f * dp, a255)
        // The 90-pixel source edge is scaled by the same factor as the height, then capped at half
        // the width so the left and right caps never overlap. Example: a 180px-tall sprite drawn
        // 120px high gives a 60px edge.
        val edge = min(boxH / plankSprite.height * 90, boxW / 2f)
        srcR.set(0, 0, 90, plankSprite.height); tmpR.set(0f, 0f, edge, boxH); canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
        // Only the middle band stretches horizontally, so the rounded ends keep their shape at any
        // box width.
        srcR.set(90, 0, plankSprite.width - 90, plankSprite.height); tmpR.set(edge, 0f, boxW - edge, boxH); canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
        srcR.set(plankSprite.width - 90, 0, plankSprite.width, plankSprite.height); tmpR.set(boxW - edge, 0f, boxW, boxH); canvas.drawBitmap(plankSprite, srcR, tmpR, paint)

        tintPaint.color = Color.argb(150, Color.red(col), Color.green(col), Color.blue(col))
        canvas.drawRect(0f, 0f, boxW, boxH, tintPaint)
        tintPaint.color = Color.argb(110, Color.red(col), Color.green(col), Color.blue(col))
        canvas.drawRect(0f, 0f, boxW, boxH * 0.30f, tintPaint)
        tintPaint.color = Color.argb(70, 0, 0, 0)
        canvas.drawRect(0f, boxH * 0.78f, boxW, boxH, tintPaint)
        canvas.restoreToCount(sc)

        stroke.strokeWidth = 2f * dp
        stroke.color = Color.argb((alpha * 200).toInt(), Color.red(col) / 4, Color.green(col) / 4, Color.blue(col) / 4)
        rA.set(1f * dp, 1f * dp, boxW - 1f * dp, boxH - 1f * dp)
        canvas.drawRoundRect(rA, radius, radius, stroke)

        for (k in 0 until 3) {
            // Everything here is drawn in box-local coordinates from (0,0), so the canvas must
            // already be translated to the box's top-left corner.
            val cx = boxSlotX(0f, k)
            val cy = boxSlotY(0f)
            val r = slotR * 1.08f
            tmpR.set(cx - r, cy - r, cx + r, cy + r)
            // paint is shared, so its alpha is restored to opaque after each hole.
            paint.alpha = a255
            canvas.drawBitmap(holeSprite, null, tmpR, paint)
            paint.alpha = 255
        }
    }

    private fun artFx(list: List<BoxEvent>) {
        val resIn = list.any { it is BoxEvent.ResToBox }
        val hasHammer = list.any { it is BoxEvent.Hammer }
        for (e in list) when (e) {
            is BoxEvent.ToBox -> { sound.haptic(12); later(300, rSnap[e.slot.coerceIn(0, 2)]) }
            is BoxEvent.ResToBox -> later(1300, rSnap[e.slot.coerceIn(0, 2)])
            is BoxEvent.ToReserve -> { sound.haptic(10); later(300, rResDrop); if (st.reserve.size >= st.reserveMax - 1) later(520, rAlert) }
            is BoxEvent.Blocked -> sound.haptic(35)
            is BoxEvent.Fuse -> {
                // Fuse 0 gives three ticks (0, 180 and 360 ms), fuse 1 gives two and fuse 2 gives
                // one.
                val k = e.fuse.coerceIn(0, 2); sound.playTick(k); sound.haptic(8)
                if (k <= 1) later(180, rTick[k])
                if (k == 0) later(360, rTick[0])
            }
            is BoxEvent.ScrewGone -> if (!hasHammer) {
                sound.playDrill(); sound.haptic(25, 25, 25)
            }
            is BoxEvent.Hammer -> { sound.playHammer(); sound.haptic(45, 30, 70) }
            is BoxEvent.BoxClosed -> later(if (resIn) 1500 else 420, rBoxClose)
            is BoxEvent.PlankFalls -> later(300, rPlankFall)
            is BoxEvent.IceBreaks -> { sound.playIce(); sound.haptic(10, 25, 12) }
            is BoxEvent.KeyTaken -> { sound.playKey(); sound.playUnlock(); sound.haptic(14, 30, 14) }
            is BoxEvent.Lost -> { sound.fadeOutMusicForLoss(); if (e.reason == "bomb") { sound.playBoom(); sound.haptic(90) }
                later(750, rLose) }
            is BoxEvent.Won -> { later(1650, rWinHap); later(2100, rCoin) }
            else -> Unit
        }
    }

    private fun artIce(canvas: Canvas, r: Float, scale: Float) {
        fill.color = 0x70A8DCFF // buz kabuk iç
        canvas.drawCircle(0f, 0f, r * 1.18f, fill)
        fill.color = 0x55FFFFFF
        canvas.drawCircle(-r * 0.18f, -r * 0.2f, r * 0.78f, fill)
        // Negative literals are ARGB colours whose alpha byte is 0x80 or higher, written as signed
        // Int.
        stroke.color = -0x150701
        stroke.strokeWidth = 2.5f * dp * scale
        canvas.drawCircle(0f, 0f, r * 1.18f, stroke)
        stroke.color = -0x804718
        stroke.strokeWidth = 1.4f * dp
        canvas.drawCircle(0f, 0f, r * 1.02f, stroke)
        stroke.color = -0x33000001
        stroke.strokeWidth = 1.6f * dp
        canvas.drawLine(-r * 0.5f, -r * 0.6f, r * 0.1f, r * 0.1f, stroke)
        canvas.drawLine(r * 0.1f, r * 0.1f, r * 0.6f, r * 0.5f, stroke)
        canvas.drawLine(r * 0.1f, r * 0.1f, r * 0.15f, r * 0.65f, stroke)
        stroke.color = 0xFFFFFFFF.toInt()
        stroke.strokeWidth = 1.8f * dp
        val c = -r * 0.62f
        canvas.drawLine(c - r * 0.26f, c, c + r * 0.26f, c, stroke)
        canvas.drawLine(c, c - r * 0.26f, c, c + r * 0.26f, stroke)
    }

    private fun artKey(canvas: Canvas, r: Float) {
        val pulse = 0.5f + 0.5f * sin(now * 5f)
        stroke.color = 0xFFFFE066.toInt()
        stroke.strokeWidth = 2.5f * dp
        // The ring alpha pulses between 110 and 200.
        stroke.alpha = (110 + 90 * pulse).toInt()
        canvas.drawCircle(0f, 0f, r * (1.12f + 0.1f * pulse), stroke)
        stroke.alpha = 255
        canvas.save()
        // The rotation is about the current origin, so the caller must have translated the canvas
        // to the key's centre.
        canvas.rotate(-38f)
        // The first pass draws a dark outline 2.2dp wider, and the second pass draws the gold key
        // over it.
        for (pass in 0 until 2) {
            val gol = pass == 0
            val col = if (gol) 0xFF4A2A00.toInt() else 0xFFFFD23C.toInt()
            val boost = if (gol) 2.2f * dp else 0f
            stroke.color = col
            stroke.strokeWidth = 0.26f * r + boost
            canvas.drawCircle(-r * 0.42f, 0f, r * 0.25f, stroke)
            stroke.strokeWidth = 0.2f * r + boost
            canvas.drawLine(-r * 0.17f, 0f, r * 0.66f, 0f, stroke)
            stroke.strokeWidth = 0.17f * r + boost
            canvas.drawLine(r * 0.46f, 0f, r * 0.46f, r * 0.3f, stroke)
            canvas.drawLine(r * 0.64f, 0f, r * 0.64f, r * 0.24f, stroke)
        }
        canvas.restore()
    }

    private fun artPlate(canvas: Canvas, r: RectF) {
        // This gradient uses absolute y values, so it is rebuilt when the plate's top+bottom sum
        // changes.
        if (plateShader == null || plateKey != r.top + r.bottom) {
            plateKey = r.top + r.bottom
            plateShader = LinearGradient(0f, r.top, 0f, r.bottom, 0xB02A180A.toInt(), 0xC00C0602.toInt(), Shader.TileMode.CLAMP)
        }
        val rad = 18f * dp
        fill.shader = plateShader
        canvas.drawRoundRect(r, rad, rad, fill)
        // The shader is cleared so that later fills with this shared paint use a flat colour.
        fill.shader = null
        stroke.strokeWidth = 7f * dp
        stroke.color = 0x38000000
        rB.set(r.left + 3.5f * dp, r.top + 3.5f * dp, r.right - 3.5f * dp, r.bottom - 3.5f * dp)
        canvas.drawRoundRect(rB, rad, rad, stroke)
        stroke.strokeWidth = 2f * dp
        stroke.color = 0x66FFD890
        canvas.drawRoundRect(r, rad, rad, stroke)
        stroke.strokeWidth = 1.2f * dp
        stroke.color = 0x33FFFFFF
        rB.set(r.left + 2f * dp, r.top + 2f * dp, r.right - 2f * dp, r.bottom - 2f * dp)
        canvas.drawRoundRect(rB, rad - 2f * dp, rad - 2f * dp, stroke)
    }

    private fun artQueueDot(canvas: Canvas, cx: Float, cy: Float, col: Int) {
        fill.color = 0x55000000
        canvas.drawCircle(cx + 1f * dp, cy + 1.5f * dp, 6f * dp, fill)
        fill.color = darkC(col, 0.35f)
        canvas.drawCircle(cx, cy, 6f * dp, fill)
        fill.color = col
        canvas.drawCircle(cx, cy - 0.5f * dp, 5f * dp, fill)
        fill.color = 0x88FFFFFF.toInt()
        canvas.drawCircle(cx - 1.6f * dp, cy - 2.2f * dp, 1.7f * dp, fill)
    }

    private fun artReserveGlow(canvas: Canvas, r: RectF) {
        if (st.status != BoxStatus.PLAYING) return
        // The glow shows only when the reserve is one short of full or completely full, and it
        // pulses faster when full.
        if (st.reserve.size < st.reserveMax - 1) return
        val sp = if (st.reserve.size >= st.reserveMax) 12f else 7f
        val pulse = 0.5f + 0.5f * sin(now * sp)
        stroke.color = 0xFFFF3A20.toInt()
        // pulse is in 0..1, so alpha runs from 70 to 220.
        stroke.alpha = (70 + 150 * pulse).toInt()
        stroke.strokeWidth = 4.5f * dp
        rB.set(r.left - 2f * dp, r.top - 2f * dp, r.right + 2f * dp, r.bottom + 2f * dp)
        canvas.drawRoundRect(rB, resH * 0.45f, resH * 0.45f, stroke)
        stroke.alpha = 255
    }

    private fun artScrewGloss(canvas: Canvas, r: Float, a: Int) {
        fill.color = Color.argb((a * 0.45f).toInt(), 255, 255, 255)
        canvas.drawCircle(-r * 0.34f, -r * 0.38f, r * 0.20f, fill)
        fill.color = Color.argb((a * 0.25f).toInt(), 255, 255, 255)
        canvas.drawCircle(-r * 0.50f, -r * 0.15f, r * 0.08f, fill)
    }

    private fun bmp(id: Int): Bitmap = Ui.bmp(context, id)

    // ======================= Koordinat yardımcıları =======================

    private fun boxSlotX(bx: Float, k: Int) = (k / 3f + 0.16666667f) * boxW + bx
    private fun boxSlotY(by: Float) = by + boxH * 0.60f
    /**
     * Each box starts one gap after the previous one, and there is also a gap before box 0.
     */
    private fun boxX(i: Int) = (boxW + boxGap) * i + boxGap

    private fun burst(x: Float, y: Float, col: Int, cnt: Int, power: Float, shape: Int = 0) {
        for (i in 0 until cnt) {
            // This is a random direction in 0..2π.
            val a = rnd() * 6.2832f
            // The speed scales with dp and power, with a random factor between 0.45 and 1.25.
            val sp = dp * power * 60f * (0.45f + rnd() * 0.8f)
            when (shape) {
                // Subtracting from vy adds an upward bias to the launch.
                1 -> spawn(x, y, cos(a) * sp, sin(a) * sp - dp * power * 25f,
                    0.55f + rnd() * 0.45f, col, dp * (2.5f + rnd() * 3.5f), 1,
                    rnd() * 360f, (rnd() - 0.5f) * 900f)
                2 -> spawn(x, y, cos(a) * sp, sin(a) * sp - dp * power * 40f,
                    0.9f + rnd() * 0.7f, col, dp * (3.5f + rnd() * 3f), 2,
                    rnd() * 360f, (rnd() - 0.5f) * 600f)
                // Shape 3 rises straight up with only a small sideways drift, and it ignores the
                // angle.
                3 -> spawn(x + (rnd() - 0.5f) * 6f * dp, y, (rnd() - 0.5f) * 20f * dp,
                    -dp * (18f + rnd() * 30f), 0.7f + rnd() * 0.5f, col,
                    dp * (4f + rnd() * 4f), 3)
                else -> spawn(x, y, cos(a) * sp, sin(a) * sp - dp * power * 24f,
                    0.4f + rnd() * 0.4f, col, dp * (2f + rnd() * 2.5f), 0)
            }
        }
    }
}
