package com.game.woodscrew

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import java.util.HashMap
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {

    private lateinit var st: BoxState

    private var levelIdx = 0

    private var now = 0f

    private val sound = SoundManager(context)

    private var coinShown = 0

    private val ovBtn3 = RectF()

    private val ovBtn1 = RectF()

    private val ovBtn2 = RectF()
    private var overlayT0 = 0f
    private var starsShown = 0

    private var winCoins = 0

    private var chestWon = false

    private var wonStars = 0

    private var streakShown = 0

    private var streakCoins = 0

    private var coinsDoubled = false

    private val adBtn = RectF()
    private val dp = resources.displayMetrics.density

    private var W = 0f
    private var H = 0f
    private var oy = 0f
    private var shakeAmp = 0f

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    // Time of the last relief flash
    private var fRelief = -10f

    private var fComboN = 0

    private var fComboT0 = -10f

    private var fAlert = false

    private var fBossUntil = 0f

    private var fVig: RadialGradient? = null

    private var fVigW = 0f
    private var fVigH = 0f

    private val fPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var hx = 0f; private var hy = 0f
    private var hsc = 0f
    private val bvs = HashMap<Int, BV>()

    private var availH = 0f

    private fun drawWin(c: Canvas) {
        val t = now - overlayT0
        fill.color = 0xD9000000.toInt(); c.drawRect(0f,0f,W,H,fill)
        val cx = W/2f; val cy = H/2f
        val w = (W*0.90f).coerceAtMost(360f*dp); val top = cy - 170f*dp
        val sc = pop(); c.save(); c.scale(sc, sc, cx, cy)
        Ui.nine(c, getPanelBmp(), RectF((W-w)/2f, top, (W+w)/2f, cy+226f*dp), 100, 40f*dp)
        Ui.byWidth(c, getRibGold(), cx, top-52f*dp, w*0.86f).let { bnd ->
            uiLabel(c, context.getString(R.string.label_level_n,levelIdx+1), cx, bnd.centerY()+6f*dp, 26f*dp, -0xC3C, 0xCC5A3204.toInt(), bnd.width()*0.5f) }
        val prS = when(wonStars){3->R.string.bx_praise3;2->R.string.bx_praise2;else->R.string.bx_praise1}
        val prP = 0.25f
        val praise = context.getString(prS)
        // The praise is held at near-zero scale until prP, then grows to full size over 0.25 s and
        // wobbles by ±5%.
        val pk = if (t < prP) 0.01f else { val a=min(1f,(t-prP)/0.25f); (sin(now*5f)*0.05f + 1f)*a }
        c.save(); c.scale(pk,pk,cx,top+48f*dp)
        uiLabel(c, praise, cx, top+48f*dp, 30f*dp, -0x1F9A, maxW = w*0.84f)
        c.restore()
        for (i in 0..2) {
            val sx = cx + (i-1)*88f*dp; val sy = cy - 70f*dp
            val br = RectF(sx-40f*dp, sy-40f*dp, sx+40f*dp, sy+40f*dp)
            // Star i starts at 0.55 s plus 0.5 s per index: 0.55, 1.05 and 1.55 s.
            val sT = 0.55f + i*0.5f
            when {
                i >= wonStars -> Ui.fit(c, getWinStarOff(), br, 150)
                t >= sT -> {
                    // starsShown makes each star's sound, bursts and shake fire once; a star
                    // reached more than 0.6 s late is drawn without them.
                    if (starsShown <= i) { starsShown = i+1
                        if (t - sT < 0.6f) { sound.playStarRise(i)
                            burst(sx,sy,-0x1F9A,14, 4.5f, 0); burst(sx,sy,-1,8, 3.5f, 2); shakeAmp = maxOf(shakeAmp, 0.12f) } }
                    val k = ((t-sT)/0.38f).coerceIn(0f,1f)
                    // The scale eases from 2.4 at k=0 down to 1 at k=1, with a sine bump of up to
                    // 0.25 in between.
                    val s = (1f-k)*1.4f*(1f-k) + 1f + (if (k < 1f) sin(3.1415927f*k)*0.25f else 0f)
                    c.save(); c.scale(s,s,sx,sy)
                    Ui.fit(c, getWinStar(), br, (min(1f,k*3f)*255).toInt())
                    c.restore()
                }
                else -> Ui.fit(c, getWinStarOff(), br, 110)
            }
        }
        // Coins start 0.15 s after the last won star's slot, counting at least one slot; three
        // stars give 2.2 s and zero stars give 1.2 s.
        val coinT = max(wonStars, 1)*0.5f + 0.55f + 0.15f
        val ck = ((t-coinT)/0.8f).coerceIn(0f,1f)
        val shownCoins = (winCoins*ck).toInt()
        if (t >= coinT) {
            // The coin sound is throttled to steps of winCoins/8 (at least 1), plus the final
            // total; 40 coins tick every 5.
            if (shownCoins > coinShown && (shownCoins - coinShown >= max(1, winCoins/8) || shownCoins == winCoins)) {
                sound.playCoin(); coinShown = shownCoins }
            val line = context.getString(R.string.bx_reward_coins, shownCoins) + if (chestWon && ck>=1f) "  ·  " + context.getString(R.string.bx_chest) else ""
            uiLabel(c, line, cx, cy + 8f*dp, 20f*dp, -0x1F9A, maxW = w*0.86f)
        }
        if (streakShown >= 2 && t >= coinT+0.8f) uiLabel(c, context.getString(R.string.bx_streak,streakShown,streakCoins), cx, cy - 16f*dp, 13f*dp, -0x4CB9, maxW = w*0.86f)
        if (wonStars < 3 && t >= coinT+0.9f) {
            val tip = run {
                if (wonStars==2 && st.used>0) context.getString(R.string.bx_near_booster)
                else if (wonStars==2) context.getString(R.string.bx_near_peak3,st.peak)
                else if (st.peak>4) context.getString(R.string.bx_near_peak2,st.peak)
                else context.getString(R.string.bx_near_boost2)
            }!!
            uiLabel(c, tip, cx, cy + 34f*dp, 13f*dp, -0x1648, maxW = w*0.86f)
        }
        val btnT = winBtnTime()
        if (t >= btnT) {
            val bw = w*0.7f; val bh = 54f*dp
            // This is an ease-out from 0 to 1 over 0.22 s, computed as 1-(1-x)^2.
            val bk = (1f - ((t-btnT)/0.22f).coerceIn(0f,1f)).let { 1f - it*it }
            val pulse = sin(now*6f)*0.04f*bk + 1f
            ovBtn1.set(cx-bw/2, cy + 56f*dp, cx+bw/2, cy + 56f*dp + bh)
            val by = cy + 56f*dp + bh + 12f*dp
            if (wonStars < 3) {
                ovBtn2.set(cx-w*0.36f-5f*dp, by, cx-5f*dp, by + bh*0.8f)
                ovBtn3.set(cx+5f*dp, by, cx+w*0.36f+5f*dp, by + bh*0.8f)
            } else {
                // With three stars the retry button is dropped, and its emptied rect also skips
                // its drawing below.
                ovBtn2.set(cx-bw/2, by, cx+bw/2, by + bh*0.8f); ovBtn3.setEmpty()
            }
            c.save(); c.scale(pulse*bk, pulse*bk, ovBtn1.centerX(), ovBtn1.centerY())
            drawBtn(c, getBtnGreen(), ovBtn1, context.getString(R.string.btn_next_level), -871679472)
            c.restore()
            c.save(); c.scale(bk, bk, ovBtn2.centerX(), ovBtn2.centerY())
            drawBtn(c, getBtnBlue(), ovBtn2, context.getString(R.string.btn_menu), -871683499)
            c.restore()
            if (!ovBtn3.isEmpty) {
                c.save(); c.scale(bk, bk, ovBtn3.centerX(), ovBtn3.centerY())
                drawBtn(c, getBtnRed(), ovBtn3, context.getString(R.string.bx_retry_stars), -866514428)
                c.restore()
            }
            // Rewarded ad button that doubles the won coins
            if (winCoins > 0 && !coinsDoubled && Ads.rewardedConfigured()) {
                val ay = by + bh*0.8f + 12f*dp
                adBtn.set(cx-bw*0.42f, ay, cx+bw*0.42f, ay + 34f*dp)
                c.save(); c.scale(bk, bk, adBtn.centerX(), adBtn.centerY())
                drawBtn(c, getBtnBlue(), adBtn, context.getString(R.string.ads_double_coins), -871683499)
                c.restore()
            } else adBtn.setEmpty()
        } else { ovBtn1.setEmpty(); ovBtn2.setEmpty(); ovBtn3.setEmpty(); adBtn.setEmpty() }
        // This closes the pop() scale from the panel; particles are drawn after it, unscaled.
        c.restore()
        drawParts(c)
    }

    private fun feelPost(c: Canvas) {
        if (fAlert) {
            // The vignette shader is rebuilt only when the view size changes.
            if (fVig == null || fVigW != W || fVigH != H) {
                fVigW = W; fVigH = H
                fVig = RadialGradient(W/2f, H/2f, hypot(W, H)*0.55f,
                    intArrayOf(0x00FF2010, 0x00FF2010, 0xFFE01808.toInt()),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP) }
            val res = st.reserve.size
            // A full reserve pulses faster (11 vs 7.5 rad/s) and at full strength. The alpha then
            // spans about 76–191, against 57–143 otherwise.
            val danger = res >= st.reserveMax
            val f = sin(now*(if (danger) 11f else 7.5f))*0.5f + 0.5f
            fPaint.shader = fVig
            fPaint.alpha = ((f*0.45f + 0.30f)*(if (danger) 1f else 0.75f)*255f).toInt().coerceIn(0,255)
            // The shader is cleared so the later flash and banner fills on fPaint draw flat
            // colour.
            c.drawRect(0f,0f,W,H,fPaint); fPaint.shader = null }
        val rk = (now - fRelief)/0.6f
        // setColor overwrites alpha, so the fade alpha has to be set after the colour. It starts
        // at 90 and fades to 0 over 0.6 s.
        if (rk in 0f..1f) { fPaint.alpha = 255; fPaint.color = 0xFFD8FFE0.toInt(); fPaint.alpha = ((1f-rk)*90f).toInt().coerceIn(0,255)
            c.drawRect(0f,0f,W,H,fPaint) }
        val ck = (now - fComboT0)/1.2f
        // The combo text lasts 1.2 s and is shown only for chains of 2 or more. It fades over the
        // last 30% and rises 70 dp.
        if (ck in 0f..1f && fComboN >= 2) {
            val a = if (ck>0.7f) (1f-ck)/0.3f else 1f
            // During the first 15% the size grows from 0.6 to 1.0 with a sine bump of up to 0.25.
            val s = (if (ck<0.15f) sin(ck/0.15f*3.14f)*0.25f + (0.4f*(ck/0.15f) + 0.6f) else 1f)
            val col = (a*255f).toInt().coerceIn(0,255) shl 24 or 0xFFD54A
            uiLabel(c, "COMBO x$fComboN!", W/2f, availH*0.38f + oy - ck*70f*dp, 30f*dp*s,
                col, (a*200f).toInt().coerceIn(0,255) shl 24 or 0x2A1204, W-40f*dp) }
        if (now < fBossUntil) {
            // Elapsed time is taken as 1.6 s minus the time remaining, so the banner is timed for
            // a 1.6 s window.
            val ik = ((1.6f - (fBossUntil - now)).coerceIn(0f,1.6f)/0.18f).coerceIn(0f,1f)   // slide-in
            val hk = ((fBossUntil - now)/0.25f).coerceIn(0f,1f)                                // son 250ms fade
            val by = H*0.42f; val bh = 92f*dp; val e = 1f - ik
            // The slide-in eases quadratically from one full width off the left edge.
            val xo = -W*e*e
            // setColor resets alpha, so each alpha is set after its colour.
            fPaint.color = 0xFF000000.toInt(); fPaint.alpha = (110*hk).toInt(); c.drawRect(0f,0f,W,H,fPaint)
            fPaint.color = 0xFF9E0B0B.toInt(); fPaint.alpha = (255*hk).toInt(); c.drawRect(xo, by-bh/2, xo+W, by+bh/2, fPaint)
            fPaint.color = 0xFFFFC83A.toInt(); fPaint.alpha = (255*hk).toInt()
            c.drawRect(xo, by-bh/2, xo+W, by-bh/2+5f*dp, fPaint)
            c.drawRect(xo, by+bh/2-5f*dp, xo+W, by+bh/2, fPaint)
            val alpha = (hk*255f).toInt()
            val pulse = sin(now*14f)*0.06f + 1f
            uiLabel(c, context.getString(R.string.bx_boss_banner), xo+W/2f, by+13f*dp,
                pulse*(42f*dp), alpha shl 24 or 0xFFE066, alpha shl 24 or 0x2A0000, W-40f*dp) }
    }

    /**
     * Returns false for gone screws or boxes without a view, and then leaves hx, hy and hsc
     * unchanged.
     */
    private fun home(s: BoxScrew): Boolean {
        hsc = when (s.loc) {
            ScrewLoc.BOARD -> { hx = wx(s.x); hy = wy(s.y); 1f }
            // A screw missing from the reserve falls back to slot 0. The scale maps the screw
            // radius to the slot radius, shrunk by 2%.
            ScrewLoc.RES -> { hx = resSlotX(st.reserve.indexOf(s.id).let{if(it>=0)it else 0}); hy = resSlotY(); getResR()/getSr()*0.98f }
            ScrewLoc.BOX -> { val bv = bvs[s.boxUid] ?: return false
                hx = boxSlotX(bv.x, s.boxSlot); hy = boxSlotY(bv.y); getSlotR()/getSr()*0.98f*bv.sc }
            ScrewLoc.GONE -> return false
        }
        return true
    }
}
