/*
 * Shows a chest won at the end of a level, in two phases driven by the caller's float clock. start
 * arms it closed. draw paints either the rocking closed chest with a tap prompt and a skip label,
 * or the opening chest with its reward lines and a continue button. tap moves it from closed to
 * open, or reports that it has closed. The hit rectangles skipR and btnR are set only by draw, so
 * tap can only hit what the last frame showed.
 */
package com.game.woodscrew

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.sin

/**
 * The chest a win drops: a closed chest waiting for a tap, then what it held and a continue
 * button. Meta has already credited the reward, so this only shows it.
 */
class BoxChestOverlay(private val context: Context, private val sound: SoundManager, private val dp: Float) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by every label; label sets its text size anew on each call.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    private val btnGreen by lazy { Ui.bmp(context, R.drawable.btn_green) }
    private val tmpR = RectF(); private val btnR = RectF(); private val skipR = RectF()
    /**
     * Indexed in step with Meta.KINDS in draw: the i-th booster kind gets the i-th string, so the
     * two orders must match.
     */
    private val names = intArrayOf(R.string.bx_undo, R.string.bx_slot, R.string.bx_hammer, R.string.bx_drill)
    private var reward = Reward()
    private var big = false
    /**
     * Time passed to start; the closed chest's rocking phase counts from it.
     */
    private var t0 = 0f
    /**
     * -1 while the chest is still closed; afterwards the time of the tap that opened it.
     */
    private var openAt = -1f

    /**
     * Must run before the first draw or tap of each chest, because it puts openAt back to closed.
     */
    fun start(now: Float, reward: Reward, big: Boolean) {
        this.reward = reward; this.big = big
        t0 = now; openAt = -1f
        // Emptied so that a tap arriving before the next draw hits neither skip nor continue.
        btnR.setEmpty(); skipR.setEmpty()
    }

    /** Returns true once the overlay has closed, by skip or by continue. */
    fun tap(now: Float, x: Float, y: Float): Boolean {
        if (openAt < 0f) {
            // Skip is hit-tested only while the chest is closed, and returning true closes the
            // overlay without opening the chest. A tap anywhere else opens it.
            if (skipR.contains(x, y)) { sound.playBtnSoft(); return true }
            // Recording the tap time starts the 0.6 s reveal that draw measures from openAt.
            openAt = now
            sound.playUnlock(); sound.playCoin(); sound.haptic(20L, 40L, 30L)
            return false
        }
        // The items take 0.6 s to appear; continue counts only once its button is shown.
        if (now - openAt < 0.6f || !btnR.contains(x, y)) return false
        sound.playBtnSoft()
        return true
    }

    fun draw(c: Canvas, now: Float, w: Float, h: Float) {
        fill.color = 0xD9000000.toInt(); c.drawRect(0f, 0f, w, h, fill)
        val cx = w / 2f; val cy = h * 0.36f
        label(c, context.getString(R.string.bx_chest), cx, h * 0.14f, 34f * dp, 0xFFFFE066.toInt(), w * 0.86f)
        // The milestone chest is a third larger.
        val s = if (big) 1.35f else 1f
        val cw = 150f * dp * s; val ch = 110f * dp * s
        if (openAt < 0f) {
            // The closed chest rocks about its base, faster when big.
            c.save(); c.rotate(sin((now - t0) * (if (big) 9f else 6f)) * 4f, cx, cy + ch / 2f)
            drawChest(c, cx, cy, cw, ch, 0f)
            c.restore()
            val tap = context.getString(if (big) R.string.bx_chest_tap_big else R.string.bx_chest_tap)
            // Alpha swings with the absolute clock: sin in -1..1 gives 0.4..1.0, so 102..255.
            val a = ((sin(now * 5f) * 0.3f + 0.7f) * 255f).toInt()
            // The pulsing alpha is shifted into the top byte of an otherwise fixed colour.
            label(c, tap, cx, cy + ch / 2f + 44f * dp, 22f * dp, a shl 24 or 0xFFFFFF, w * 0.86f)
            // Reset on every closed frame: a 140 dp wide band near the bottom that tap tests
            // against.
            skipR.set(cx - 70f * dp, h - 84f * dp, cx + 70f * dp, h - 40f * dp)
            label(c, context.getString(R.string.bx_chest_skip), cx, skipR.centerY() + 6f * dp, 17f * dp, 0xFFD8C8A8.toInt(), skipR.width())
            // Returning here keeps the reward lines and button undrawn while closed, so btnR stays
            // empty.
            return
        }
        // Reveal progress over 0.6 s; for example, 0.3 s after the opening tap gives 0.5.
        val k = ((now - openAt) / 0.6f).coerceIn(0f, 1f)
        drawChest(c, cx, cy, cw, ch, k)
        val items = ArrayList<String>()
        if (reward.coins > 0) items.add("+${reward.coins} " + context.getString(R.string.bx_item_coins))
        // Booster kinds with a zero count are left out, so the list can be empty and then only the
        // button appears.
        for (i in Meta.KINDS.indices) reward.boosterCount(Meta.KINDS[i]).let { if (it > 0) items.add("+$it " + context.getString(names[i])) }
        var y = cy + ch / 2f + 44f * dp
        for ((i, line) in items.withIndex()) {
            // Each line fades in after the one before it.
            val a = ((k * items.size - i).coerceIn(0f, 1f) * 255f).toInt()
            label(c, line, cx, y, 22f * dp, a shl 24 or 0xFFE9B8, w * 0.86f, a * 4 / 5 shl 24 or 0x2A1204)
            y += 32f * dp
        }
        if (k >= 1f) {
            // The button sits just under the last line and appears only when k reaches 1, matching
            // the 0.6 s gate in tap. Otherwise btnR is emptied so that tap misses it.
            btnR.set(cx - 100f * dp, y, cx + 100f * dp, y + 52f * dp)
            Ui.fit(c, btnGreen, btnR)
            label(c, context.getString(R.string.bx_chest_continue), cx, btnR.centerY() + 7f * dp, 20f * dp, -1, btnR.width() * 0.84f)
        } else btnR.setEmpty()
    }

    /** A chest of [cw]×[ch] centred on ([cx], [cy]); [open] 0..1 lifts its lid and lights a glow. */
    private fun drawChest(c: Canvas, cx: Float, cy: Float, cw: Float, ch: Float, open: Float) {
        // lidB splits the lid (the top 38 % of the height) from the body.
        val l = cx - cw / 2f; val r = cx + cw / 2f; val top = cy - ch / 2f; val bot = cy + ch / 2f
        val lidB = top + ch * 0.38f
        val band = if (big) 0xFFFFC83A.toInt() else 0xFFB8B8C0.toInt()
        if (open > 0f) {
            // As open goes from 0 to 1, the glow's alpha rises to 110 and its radius grows from
            // 0.3 to 0.6 of the chest width.
            fill.color = ((open * 110f).toInt() shl 24) or 0xFFE080
            c.drawCircle(cx, lidB, cw * (0.3f + open * 0.3f), fill)
        }
        // Shadow offset 4 dp right and 6 dp down beneath the body.
        fill.color = 0x66000000; tmpR.set(l + 4f * dp, lidB + 6f * dp, r + 4f * dp, bot + 6f * dp)
        c.drawRoundRect(tmpR, 10f * dp, 10f * dp, fill)
        fill.color = if (big) 0xFF6A2A0E.toInt() else 0xFF7A4A22.toInt(); tmpR.set(l, lidB, r, bot)
        c.drawRoundRect(tmpR, 10f * dp, 10f * dp, fill)
        fill.color = band
        c.drawRect(l, lidB, r, lidB + 7f * dp, fill)
        // Two straps sit 12 % in from each side; the lid repeats them at the same x so they line
        // up when closed.
        c.drawRect(l + cw * 0.12f, lidB, l + cw * 0.12f + 9f * dp, bot, fill)
        c.drawRect(r - cw * 0.12f - 9f * dp, lidB, r - cw * 0.12f, bot, fill)
        // The lid hinges at its left end and swings up as it opens.
        c.save(); c.rotate(-35f * open, l, lidB)
        fill.color = if (big) 0xFF8A3A14.toInt() else 0xFF92592A.toInt(); tmpR.set(l, top, r, lidB)
        c.drawRoundRect(tmpR, 16f * dp, 16f * dp, fill)
        fill.color = 0x33FFFFFF; tmpR.set(l + 6f * dp, top + 4f * dp, r - 6f * dp, top + ch * 0.14f)
        c.drawRoundRect(tmpR, 10f * dp, 10f * dp, fill)
        fill.color = band
        c.drawRect(l + cw * 0.12f, top, l + cw * 0.12f + 9f * dp, lidB, fill)
        c.drawRect(r - cw * 0.12f - 9f * dp, top, r - cw * 0.12f, lidB, fill)
        c.restore()
        // The lock is drawn only while fully closed and vanishes as soon as the lid starts to
        // lift.
        if (open <= 0f) {
            fill.color = band; tmpR.set(cx - 12f * dp, lidB - 10f * dp, cx + 12f * dp, lidB + 16f * dp)
            c.drawRoundRect(tmpR, 4f * dp, 4f * dp, fill)
            fill.color = 0xFF2A1204.toInt(); c.drawCircle(cx, lidB + 2f * dp, 3.5f * dp, fill)
        }
    }

    /**
     * Ui.fitSize shrinks the font until the text fits maxW; the outline width is 14 % of the
     * fitted size.
     */
    private fun label(c: Canvas, s: String, x: Float, y: Float, sz: Float, col: Int, maxW: Float, outline: Int = 0xCC2A1204.toInt()) {
        val f = Ui.fitSize(text, s, sz, maxW)
        text.textSize = f; Ui.outlinedText(c, s, x, y, text, col, outline, f * 0.14f)
    }
}
