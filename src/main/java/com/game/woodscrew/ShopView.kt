/*
 * Implements the shop screen as one custom View that draws everything itself in onDraw and turns
 * taps into calls on Meta, Ads and Billing. Each onDraw clears and rebuilds the buttons list while
 * drawing, and onTouchEvent hit-tests against that list, so nothing is tappable until a frame has
 * been drawn. A press is recorded on ACTION_DOWN and acted on only if ACTION_UP lands on the same
 * id; act then changes coins, stock or ad state and reports back through a short fading toast. The
 * toast is animated by a self-reposting runnable, and the free-booster cooldown is a wall-clock
 * timestamp stored in SharedPreferences.
 */
package com.game.woodscrew

import android.app.Activity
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
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Tela de LOJA: recompensa diária de 7 dias, booster grátis por anúncio,
 * remoção de anúncios e compra de boosters com moedas (nome PT-BR e estoque).
 * Fecha pelo ícone de fechar.
 */
class ShopView(
    context: Context,
    private val sound: SoundManager,
    private val meta: Meta,
    private val onClose: () -> Unit,
) : View(context) {

    /**
     * Screen density; every size written as N * dp is converted from density-independent units to
     * pixels here.
     */
    private val dp = context.resources.displayMetrics.density

    /**
     * Bitmaps are decoded once at construction and reused by every frame.
     */
    private val bg = Ui.bmp(context, R.drawable.bg_menu)
    private val panel = Ui.bmp(context, R.drawable.ui_panel_dark)
    private val btnGreen = Ui.bmp(context, R.drawable.btn_green)
    private val btnBlue = Ui.bmp(context, R.drawable.btn_blue)
    private val btnRed = Ui.bmp(context, R.drawable.btn_red)
    private val icoCoin = Ui.bmp(context, R.drawable.ico_coin)
    private val icoHint = Ui.bmp(context, R.drawable.ico_hint)
    private val icoUndo = Ui.bmp(context, R.drawable.ico_undo)
    private val starFull = Ui.bmp(context, R.drawable.star_full)
    private val lockIco = Ui.bmp(context, R.drawable.ui_lock)
    private val ribbon = Ui.bmp(context, R.drawable.rib_gold)
    private val pill = Ui.bmp(context, R.drawable.ui_pill)
    private val closeBtn = Ui.bmp(context, R.drawable.btn_close)

    /**
     * The ids are "close", "daily", "freebooster", "removeads" and "buy:" plus a booster kind,
     * which are exactly the cases act handles.
     */
    class Btn(val id: String, val rect: RectF)
    /**
     * Refilled during each onDraw in drawing order; hit returns the first rect that contains the
     * point, so an earlier-drawn button wins where rects overlap.
     */
    private val buttons = ArrayList<Btn>()
    /**
     * Id of the button under the finger since ACTION_DOWN; drawing reads it to shrink that button
     * as pressed feedback.
     */
    private var pressedId: String? = null

    /**
     * The text is left in place after it expires; onDraw hides it by comparing the current time
     * with toastUntil.
     */
    private var toastText: String? = null
    private var toastUntil = 0L
    /**
     * Redraws every 50 ms while a toast is visible so the fade animates, and stops reposting once
     * uptime passes toastUntil.
     */
    private val tick = object : Runnable {
        override fun run() {
            invalidate()
            if (SystemClock.uptimeMillis() < toastUntil) postDelayed(this, 50)
        }
    }
    /**
     * Shows msg for 2200 ms; removing tick before posting keeps a single redraw chain even when
     * toasts arrive back to back.
     */
    private fun toast(msg: String) {
        toastText = msg
        toastUntil = SystemClock.uptimeMillis() + 2200
        removeCallbacks(tick); post(tick)
    }

    /**
     * These paints are shared and mutated by every draw helper, so each helper sets textSize
     * before use and several restore color or alpha afterwards for the next caller.
     */
    private val shadeP = Paint()
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val centerP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    private val leftP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT; typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Scratch rect reused by many steps; anything that must outlive the step, such as a hit rect,
     * is copied with RectF(tmp).
     */
    private val tmp = RectF()
    private val OUT = Color.parseColor("#AA2A1204")
    private val CREAM = Color.parseColor("#FFE9B8")

    /**
     * In this class the prefs hold only the "ads_free_booster_at" timestamp that drives the
     * free-booster cooldown.
     */
    private val adPrefs: SharedPreferences = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)
    // intervalo entre boosters grátis: 4 horas
    private val FREE_BOOSTER_MS = 14_400_000L

    /**
     * Drops any pending tick so no redraws are posted to a detached view.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); removeCallbacks(tick) }

    // ---------- toque ----------
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A tap counts only when the finger goes down and comes up inside the same button's rect.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pressedId = hit(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val id = pressedId
                pressedId = null
                if (id != null && hit(event.x, event.y) == id) act(id)
            }
            MotionEvent.ACTION_CANCEL -> pressedId = null
            MotionEvent.ACTION_MOVE -> {
                // Sliding off the pressed button cancels the press; staying on it returns early
                // without a redraw.
                if (pressedId == null || hit(event.x, event.y) == pressedId) return true
                pressedId = null
            }
            else -> return true
        }
        invalidate()
        return true
    }
    private fun hit(x: Float, y: Float) = buttons.firstOrNull { it.rect.contains(x, y) }?.id

    private fun act(id: String) {
        when {
            id == "removeads" -> {
                // Starting a purchase needs an Activity; if ads are not removed and the context is
                // not an Activity, neither branch matches and the tap does nothing.
                val act = context as? Activity
                when {
                    Ads.removed -> { sound.playInvalid(); toast(context.getString(R.string.ads_removed_already)) }
                    act != null -> {
                        sound.playBtnSoft()
                        // The callback redraws so the button label and alpha pick up any change in
                        // Ads.removed.
                        Billing.purchaseRemoveAds(act) { invalidate() }
                    }
                }
            }
            id == "freebooster" -> {
                val act = context as? Activity
                val wait = freeBoosterWaitMs()
                when {
                    wait > 0L -> { sound.playInvalid(); toast(context.getString(R.string.ads_free_booster_wait, fmtWait(wait))) }
                    // Passes three callbacks: the first grants the reward, the second is empty and
                    // does nothing here, and the third reports that no ad is available.
                    act != null -> Ads.showRewarded(act, {
                        // The reward is one booster of a kind picked at random from Meta.KINDS.
                        val k = Meta.KINDS.random()
                        meta.addBooster(k)
                        // Stored with currentTimeMillis, the same clock freeBoosterWaitMs reads,
                        // which starts the next four-hour wait.
                        adPrefs.edit().putLong("ads_free_booster_at", System.currentTimeMillis()).apply()
                        sound.playBtnHard()
                        toast(context.getString(R.string.ads_free_booster_got, ShopText.name(k)))
                        invalidate()
                    }, {}, {
                        sound.playInvalid()
                        toast(context.getString(R.string.ads_unavailable))
                    })
                    else -> { sound.playInvalid(); toast(context.getString(R.string.ads_unavailable)) }
                }
            }
            id == "close" -> { sound.playBtnSoft(); onClose() }
            id == "daily" -> {
                // claimDaily returns null when there is nothing to claim today; otherwise its
                // result is turned into text by ShopText.describe.
                val r = meta.claimDaily()
                if (r != null) { sound.playBtnHard(); toast("Resgatado: ${ShopText.describe(r)}") }
                else { sound.playInvalid(); toast(ShopText.ALREADY) }
            }
            id.startsWith("buy:") -> {
                // Strips the four-character "buy:" prefix, e.g. "buy:undo" becomes "undo".
                val kind = id.substring(4)
                // meta.buy decides success; a false result is reported as missing coins.
                val ok = meta.buy(kind)
                if (ok) { sound.playBtnHard(); toast("Comprado: ${ShopText.name(kind)}") }
                else { sound.playInvalid(); toast(ShopText.NO_COINS) }
            }
        }
    }

    // ---------- desenho ----------
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Skips drawing before layout has given the view a size, which also leaves no hit rects.
        if (w <= 0f || h <= 0f) return
        // Hit rects are rebuilt from scratch each frame so they always match what was last drawn.
        buttons.clear()
        val cx = w / 2f
        val pad = w * 0.05f

        Ui.cover(canvas, bg, w, h)
        shadeP.shader = LinearGradient(0f, 0f, 0f, h, Color.parseColor("#50000000"),
            Color.parseColor("#90000000"), Shader.TileMode.CLAMP)
        // The shader is cleared after use so shadeP does not keep the gradient for later draws.
        canvas.drawRect(0f, 0f, w, h, shadeP); shadeP.shader = null

        var y = h * 0.025f

        // faixa do título
        val bandH = max(48f * dp, w * 0.12f)
        // largura da faixa limitada para que a altura não passe de 1.1 * bandH
        val bandW = if (ribbon.height * (w * 0.55f) / ribbon.width > bandH * 1.1f)
            // Example with ribbon 400x100, w=1000 and dp=2: bandH=max(96,120)=120, the full-width
            // height would be 550*100/400=137.5 > 132, so bandW=132*400/100=528.
            bandH * 1.1f * ribbon.width / ribbon.height else w * 0.55f
        val bd = Ui.byWidth(canvas, ribbon, cx, y, bandW)
        // The title is sized to fit 45% of the ribbon height and 60% of its width.
        centerP.textSize = Ui.fitSize(centerP, ShopText.TITLE, bd.height() * 0.45f, bd.width() * 0.6f)
        Ui.outlinedText(canvas, ShopText.TITLE, cx, bd.centerY() + centerP.textSize * 0.34f, centerP,
            Color.WHITE, Color.parseColor("#CC5A2A06"), 4f * dp)
        // botão fechar
        tmp.set(w - pad - bandH, y, w - pad, y + bandH)
        // The close button shrinks to 92% around its centre while pressed.
        val sc = if (pressedId == "close") 0.92f else 1f
        canvas.save(); canvas.scale(sc, sc, tmp.centerX(), tmp.centerY())
        Ui.fit(canvas, closeBtn, tmp); canvas.restore()
        buttons.add(Btn("close", RectF(tmp)))
        // The next row starts below whichever is lower, the ribbon or the close button.
        y = max(bd.bottom, tmp.bottom) + h * 0.012f

        // pill de moedas (no topo)
        val coinsPill = Ui.byWidth(canvas, pill, cx, y, min(w * 0.42f, 190f * dp))
        val icS = coinsPill.height() * 0.9f
        // The coin icon is a square 90% of the pill height, inset 7% from the pill's left edge.
        tmp.set(coinsPill.left + coinsPill.width() * 0.07f, coinsPill.centerY() - icS / 2f,
            coinsPill.left + coinsPill.width() * 0.07f + icS, coinsPill.centerY() + icS / 2f)
        Ui.fit(canvas, icoCoin, tmp)
        val coinsText = meta.coins.toString()
        // The width left for the coin count between the icon and a 10% right margin.
        val coinTextMaxW = coinsPill.right - tmp.right - coinsPill.width() * 0.10f
        leftP.textSize = Ui.fitSize(leftP, coinsText, coinsPill.height() * 0.5f, coinTextMaxW)
        // Adding 0.34 * textSize to the centre y puts the baseline so the text looks vertically
        // centred; the same offset is used throughout this file.
        Ui.outlinedText(canvas, coinsText, tmp.right + 6f * dp, coinsPill.centerY() + leftP.textSize * 0.34f,
            leftP, Color.WHITE, OUT, 3f * dp)
        y = coinsPill.bottom + 4f * dp

        // The toast row is reserved whether or not a toast is showing, so the panels below stay in
        // place.
        val toastH = 22f * dp
        val toastMsg = toastText
        val msLeft = (toastUntil - SystemClock.uptimeMillis())
        if (toastMsg != null && msLeft > 0) {
            // The toast stays fully opaque until its last 500 ms, then fades: with 250 ms left
            // a=0.5, giving text alpha 127 and outline alpha 84.
            val a = (msLeft / 500f).coerceIn(0f, 1f)
            val alpha = (a * 255).toInt()
            centerP.textSize = Ui.fitSize(centerP, toastMsg, 15f * dp, w - pad * 2)
            Ui.outlinedText(canvas, toastMsg, cx, y + toastH * 0.72f, centerP,
                Color.argb(alpha, 255, 233, 184), Color.argb(alpha * 2 / 3, 42, 18, 4), 3f * dp)
        }
        y += toastH + 4f * dp

        // estado atual da recompensa diária
        val day = meta.dailyStatus()

        // ===== Recompensa diária: painel com os 7 dias =====
        val dGap = 8f * dp
        val riH = 26f * dp
        val cellGap = 4f * dp
        val cellPad = 12f * dp
        // Seven cells and six gaps share the panel's inner width; with w=1000 and dp=2 that is
        // (1000-100-48-48)/7 ≈ 114.9 px wide and about 166.6 px tall.
        val cellW = (w - pad * 2 - cellPad * 2 - cellGap * 6) / 7f
        val cellH = cellW * 1.45f
        val dBtnH = 52f * dp
        // Panel height stacks padding, title row, cell row, gap, claim button and padding in that
        // order.
        val dPanH = cellPad + riH + cellH + dGap + dBtnH + cellPad
        val dRect = RectF(pad, y, w - pad, y + dPanH)
        drawPanel(canvas, dRect)
        // título
        centerP.textSize = Ui.fitSize(centerP, ShopText.DAILY_TITLE, 18f * dp, w - pad * 2 - cellPad * 2)
        Ui.outlinedText(canvas, ShopText.DAILY_TITLE, cx, dRect.top + cellPad + riH * 0.72f, centerP,
            CREAM, OUT, 3f * dp)
        val cellsTop = dRect.top + cellPad + riH
        for (i in 0 until 7) {
            val cl = pad + cellPad + i * (cellW + cellGap)
            val cr = RectF(cl, cellsTop, cl + cellW, cellsTop + cellH)
            drawDailyCell(canvas, i, day, cr)
        }
        // botão de resgate (abaixo dos dias)
        val btnW = (w - pad * 2) * 0.6f
        val btnY = dRect.top + cellPad + riH + cellH + dGap
        val lbl = if (day.canClaim) ShopText.CLAIM else ShopText.CLAIMED
        // The claim button stays tappable when already claimed, only drawn at alpha 150; act
        // reports that case when claimDaily returns null.
        drawButton(canvas, "daily", btnGreen, cx, btnY, btnW, dBtnH, lbl, if (day.canClaim) 255 else 150)
        // booster grátis por anúncio + remover anúncios
        val adsButtonsY = dRect.bottom + 8f * dp
        val abtnH = 44f * dp
        val freeWait = freeBoosterWaitMs()
        val freeLbl = if (freeWait <= 0L) context.getString(R.string.ads_free_booster)
                       else context.getString(R.string.ads_free_booster_wait, fmtWait(freeWait))
        val buyLbl = context.getString(if (Ads.removed) R.string.ads_removed_already else R.string.ads_remove)
        val showBuy = Billing.available(context)
        // Each ad button gets half of the inner width minus an 8dp gap between the two.
        val halfAbtnW = (w - pad * 2 - 8f * dp) / 2f
        val showFreeBuy = Ads.rewardedConfigured()
        // Quando há rewarded E compra, divide a linha; senão o botão fica centralizado.
        if (showFreeBuy) {
            // When both buttons show, this one is centred in the left half; otherwise it is
            // centred on the screen.
            drawButton(canvas, "freebooster", btnGreen, if (showBuy) pad + halfAbtnW / 2f else cx, adsButtonsY,
                halfAbtnW, abtnH, freeLbl, if (freeWait <= 0L) 255 else 150)
        }
        if (showBuy) {
            drawButton(canvas, "removeads", btnBlue, if (showFreeBuy) w - pad - halfAbtnW / 2f else cx, adsButtonsY,
                halfAbtnW, abtnH, buyLbl, if (Ads.removed) 150 else 255)
        }
        val adsShown = showFreeBuy || showBuy
        val buttonsBottom = if (adsShown) adsButtonsY + abtnH else adsButtonsY
        // The 8dp gap below the ad row is added only when at least one ad button was drawn.
        y = if (adsShown) buttonsBottom + 8f * dp else buttonsBottom

        // ===== Boosters =====
        val bGap = 8f * dp
        // The remaining height is split into four card slots with three gaps and a bottom margin
        // of 0.6 * pad, capped at 112dp; e.g. h=2000, y=900, pad=50, dp=2 gives
        // (2000-30-900-48)/4=255.5, capped to 224.
        val cardH = min((h - pad * 0.6f - y - bGap * 3) / 4f, 112f * dp)
        // If a card would be 20dp tall or less, no booster cards are drawn.
        if (cardH > 20f * dp) {
            for ((i, k) in Meta.KINDS.withIndex()) {
                val cy = y + i * (cardH + bGap)
                drawBoosterCard(canvas, k, RectF(pad, cy, w - pad, cy + cardH))
            }
        }
    }

    // =========================================================
    // Painéis / botões / cartões
    // =========================================================
    private fun drawPanel(canvas: Canvas, r: RectF) {
        // The corner size is 26dp, reduced to 45% of the rect's shorter side for small panels.
        Ui.nine(canvas, panel, r, 100, min(26f * dp, min(r.width(), r.height()) * 0.45f))
    }

    /** Botão de imagem com rótulo centrado. */
    private fun drawButton(canvas: Canvas, id: String, img: Bitmap, cx: Float, top: Float,
                           boxW: Float, boxH: Float, label: String, alpha: Int = 255) {
        // The image keeps its aspect ratio inside the box, width first; e.g. a 300x100 image in a
        // 200x50 box gives bh≈66.7 > 50, so bh=50 and bw=150.
        var bw = boxW
        var bh = bw * img.height / img.width
        if (bh > boxH) { bh = boxH; bw = bh * img.width / img.height }
        // The button is centred vertically inside the box.
        val by = top + (boxH - bh) / 2f
        val rr = RectF(cx - bw / 2f, by, cx + bw / 2f, by + bh)
        // A pressed button is drawn at 95% around its centre.
        val s = if (pressedId == id) 0.95f else 1f
        canvas.save(); canvas.scale(s, s, rr.centerX(), rr.centerY())
        Ui.byWidth(canvas, img, rr.centerX(), rr.top, bw, alpha)
        centerP.textSize = Ui.fitSize(centerP, label, bh * 0.42f, rr.width() * 0.80f)
        // The label is faded with the button image; alpha is reset to 255 afterwards because
        // centerP is shared.
        centerP.alpha = alpha
        Ui.outlinedText(canvas, label, rr.centerX(), rr.centerY() + centerP.textSize * 0.34f,
            centerP, Color.WHITE, Color.parseColor("#CC1B1B1B"), 3f * dp)
        centerP.alpha = 255
        canvas.restore()
        // The hit rect is at least 48dp in each direction around the button's centre, so small
        // buttons are still easy to tap.
        val tw = max(rr.width(), 48f * dp); val th = max(rr.height(), 48f * dp)
        buttons.add(Btn(id, RectF(rr.centerX() - tw / 2f, rr.centerY() - th / 2f,
            rr.centerX() + tw / 2f, rr.centerY() + th / 2f)))
    }

    /** Célula de um dia da recompensa diária: número do dia, moedas e booster.
     *  Dias passados (ou já resgatados) ficam apagados e marcados com uma estrela. */
    private fun drawDailyCell(c: Canvas, i: Int, day: DailyStatus, r: RectF) {
        // With dayIndex=2, cells 0 and 1 are past; cell 2 is also past when canClaim is false,
        // otherwise it gets the highlighted fill.
        val isPast = i < day.dayIndex || (i == day.dayIndex && !day.canClaim)
        val today = (i == day.dayIndex)
        val rv = 8f * dp
        fillP.color = if (today && day.canClaim) Color.parseColor("#C8892B")
            else if (isPast) Color.parseColor("#33200F") else Color.parseColor("#6A4222")
        c.drawRoundRect(r, rv, rv, fillP)
        strokeP.strokeWidth = (if (today) 3f else 1.5f) * dp
        strokeP.color = if (today) Color.parseColor("#FFE08A") else Color.parseColor("#9A6B3A")
        c.drawRoundRect(r, rv, rv, strokeP)
        // Cells 0 to 6 index Meta.DAILY directly, so it needs at least seven entries.
        val rw = Meta.DAILY[i]
        val cellTextMaxW = r.width() * 0.92f
        // Past days draw their text and coin icon at alpha 120 instead of 255.
        val dim = if (isPast) 120 else 255
        // Day numbers shown to the player start at 1.
        val dl = String.format(ShopText.DAY, i + 1)
        centerP.textSize = Ui.fitSize(centerP, dl, r.height() * 0.17f, cellTextMaxW)
        centerP.color = CREAM; centerP.alpha = dim
        c.drawText(dl, r.centerX(), r.top + r.height() * 0.20f, centerP)
        val ic = r.width() * 0.42f
        tmp.set(r.centerX() - ic / 2f, r.top + r.height() * 0.27f, r.centerX() + ic / 2f,
            r.top + r.height() * 0.27f + ic)
        Ui.fit(c, icoCoin, tmp, dim)
        val ml = rw.coins.toString()
        centerP.textSize = Ui.fitSize(centerP, ml, r.height() * 0.20f, r.width() * 0.9f)
        centerP.color = Color.WHITE; centerP.alpha = dim
        c.drawText(ml, r.centerX(), r.top + r.height() * 0.27f + ic + centerP.textSize * 0.95f, centerP)
        // Only the first kind in Meta.KINDS with a positive count is shown, even if the day grants
        // several kinds.
        val primary = Meta.KINDS.firstOrNull { rw.boosterCount(it) > 0 }
        if (primary != null) {
            val count = rw.boosterCount(primary)
            val bl = "+$count ${ShopText.short(primary)}"
            centerP.textSize = Ui.fitSize(centerP, bl, r.height() * 0.14f, cellTextMaxW)
            centerP.color = Color.parseColor("#9BE87A"); centerP.alpha = dim
            c.drawText(bl, r.centerX(), r.bottom - r.height() * 0.07f, centerP)
        }
        // Resets the shared paint before the star and later draws.
        centerP.color = Color.WHITE
        centerP.alpha = 255
        if (isPast) {
            // The star is a square 55% of the cell width, centred on the cell.
            tmp.set(r.centerX() - r.width() * 0.55f / 2f, r.centerY() - r.width() * 0.55f / 2f,
                r.centerX() + r.width() * 0.55f / 2f, r.centerY() + r.width() * 0.55f / 2f)
            Ui.fit(c, starFull, tmp)
        }
    }

    /** Cartão de um booster: ícone, nome, estoque, preço e botão comprar. */
    private fun drawBoosterCard(canvas: Canvas, kind: String, r: RectF) {
        drawPanel(canvas, r)
        // Card padding is 14% of the card height, and the icon is a square filling the padded
        // height.
        val pad = r.height() * 0.14f
        val icW = r.height() - pad * 2
        tmp.set(r.left + pad * 1.4f, r.top + pad, r.left + pad * 1.4f + icW, r.bottom - pad)
        drawBoosterIcon(canvas, kind, tmp)

        val textX = tmp.right + pad
        val btnW = r.width() * 0.30f
        // Text gets the space between the icon and the buy button column, minus padding on both
        // sides.
        val textW = r.right - btnW - pad * 2 - textX
        val innerH = r.height() - pad * 2

        leftP.textSize = Ui.fitSize(leftP, ShopText.name(kind), innerH * 0.34f, textW)
        Ui.outlinedText(canvas, ShopText.name(kind), textX, r.top + pad + innerH * 0.30f,
            leftP, Color.WHITE, OUT, 3f * dp)
        val stk = String.format(ShopText.STOCK, meta.stock(kind))
        leftP.textSize = Ui.fitSize(leftP, stk, innerH * 0.26f, textW)
        leftP.color = CREAM
        canvas.drawText(stk, textX, r.top + pad + innerH * 0.60f, leftP)

        val price = Meta.price(kind)
        // canBuy only picks colors, button image and alpha; the purchase itself is still decided
        // by meta.buy in act.
        val canBuy = meta.coins >= price
        // ícone da moeda + preço
        tmp.set(textX, r.top + pad + innerH * 0.68f, textX + innerH * 0.30f,
            r.top + pad + innerH * 0.68f + innerH * 0.30f)
        Ui.fit(canvas, icoCoin, tmp)
        leftP.textSize = Ui.fitSize(leftP, price.toString(), innerH * 0.30f * 0.95f, textW - innerH * 0.30f)
        leftP.color = Color.parseColor(if (canBuy) "#FFD25A" else "#FF8A7A")
        canvas.drawText(price.toString(), tmp.right + 4f * dp, tmp.centerY() + leftP.textSize * 0.34f, leftP)
        leftP.color = Color.WHITE

        // The buy button is right-aligned inside the card's padding and uses the inner height as
        // its box.
        val bx = r.right - pad - btnW / 2f
        val cyc = r.top + pad
        drawButton(canvas, "buy:" + kind, if (canBuy) btnGreen else btnRed, bx, cyc, btnW, innerH, ShopText.BUY,
            if (canBuy) 255 else 170)
    }

    /** Ícone do booster: imagem quando houver arte; desenho simples para os outros. */
    private fun drawBoosterIcon(c: Canvas, kind: String, dst: RectF) {
        // Only "undo" and "hammer" use bitmaps; every other kind gets a drawn circle with a text
        // symbol.
        when (kind) {
            "undo" -> Ui.fit(c, icoUndo, dst)
            "hammer" -> Ui.fit(c, icoHint, dst)
            else -> {
                val r = min(dst.width(), dst.height()) / 2f
                fillP.color = Color.parseColor("#5A3416")
                c.drawCircle(dst.centerX(), dst.centerY(), r, fillP)
                strokeP.color = Color.parseColor("#F2B84B"); strokeP.strokeWidth = 3f * dp
                c.drawCircle(dst.centerX(), dst.centerY(), r - 1.5f * dp, strokeP)
                // "slot" -> +1 ; outros -> seta para baixo
                val sym = if (kind == "slot") "+1" else "▼"
                // The symbol is sized to fit within the circle's radius in height and 1.2 times
                // the radius in width.
                centerP.textSize = Ui.fitSize(centerP, sym, r, r * 1.2f)
                Ui.outlinedText(c, sym, dst.centerX(), dst.centerY() + centerP.textSize * 0.34f,
                    centerP, CREAM, OUT, 3f * dp)
            }
        }
    }

    /** Tempo restante (ms) até a próxima recompensa do booster grátis-por-anúncio. */
    private fun freeBoosterWaitMs(): Long {
        // The default of 0 makes the free booster available when nothing has been stored yet.
        val last = adPrefs.getLong("ads_free_booster_at", 0L)
        val now = System.currentTimeMillis()
        // A stored time later than now makes the method return the full four-hour wait rather than
        // a negative or oversized value.
        if (last > now) return FREE_BOOSTER_MS
        // Example: a claim three hours ago leaves 3,600,000 ms; any negative result is clamped to
        // 0, meaning ready.
        val remaining = last + FREE_BOOSTER_MS - now
        return if (remaining < 0) 0L else remaining
    }

    /** Formata ms em "HhMM" / "Mmin" para o rótulo do botão. */
    private fun fmtWait(ms: Long): String {
        // Rounds up to whole minutes, so 1 ms shows as "1min", 3,600,000 ms as "1h00" and
        // 5,400,001 ms as 91 minutes, "1h31".
        val totalMin = (ms + 59_999) / 60_000
        return if (totalMin >= 60) {
            val h = totalMin / 60
            val m = totalMin % 60
            "${h}h" + m.toString().padStart(2, '0')
        } else "${totalMin}min"
    }
}
