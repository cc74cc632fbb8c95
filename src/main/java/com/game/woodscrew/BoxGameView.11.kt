package com.game.woodscrew

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {

    class BV(val uid: Int, val c: Int, var x: Float, var y: Float) {
        var alpha = 1f; var sc = 1f; var dieAt = -1f
        var bornAt = 0f
        var flash = 0f
        var vx = 0f
        var popped = false; var dead = false
        var svs = 0f
        var moveHold = 0f
    }

    private var viewHeight = 0f
    private var viewWidth = 0f
    private var availTop = 0f
    private var chestAfter: (() -> Unit)? = null
    private var coinShown = 0
    private var coinsDoubled = false
    private var lastActive = false
    private var lastNano = 0L
    private var loaded = false
    private var now = 0f
    private var overlay = 0
    private var overlayT0 = 0f
    private var originX = 0f       // world → screen origin
    private var offsetY = 0f
    private var pending: String? = null
    private var shakeAmp = 0f
    private var shakeBoard = 0f
    private lateinit var st: BoxState
    private var winCoins = 0
    private var wonStars = 0
    private val sound: SoundManager
    private val onMenu: () -> Unit
    private val DEBUG: Boolean
    private val dp: Float
    private val levels: List<BoxLevel>
    private val meta: Meta
    private val ux: BoxUx
    private var rewardText = ""
    private var levelIdx = 0
    private val text: Paint
    private var winAt = 0f
    private val ovBtn3: RectF
    private val chestOv: BoxChestOverlay
    private val hintRect: RectF
    private var scale = 0f
    private val homeRect: RectF
    private val restartRect: RectF
    private val dbgPrev: RectF
    private val dbgWin: RectF
    private val dbgNext: RectF
    private val boostRects: Array<RectF>
    private val boostKinds: Array<String>
    private val ovBtn1: RectF
    private val ovBtn2: RectF
    private val adBtn: RectF

    // win overlay buttons become active after the star animation
    private fun winBtnTime() = maxOf(wonStars, 1) * 0.5f + 0.55f + 1.1f

    private fun toScreenX(v: Double) = originX + v.toFloat() * scale
    private fun toScreenY(v: Double) = offsetY + v.toFloat() * scale

    fun handleBack(): Boolean {
        if (ux.onBack()) {
            invalidate()
            return true
        }
        // Back asks for confirmation only when taps have been made in a level still being played.
        if (loaded && overlay == 0 && st.taps > 0 && st.status == BoxStatus.PLAYING) {
            ux.askExit()
            invalidate()
            return true
        }
        return false
    }

    public override fun onDetachedFromWindow() {
        // Boosters are committed here too, so leaving without the menu button keeps them.
        commitBoosters()
        super.onDetachedFromWindow()
    }

    public override fun onDraw(canvas: Canvas) {
        if (!loaded) {
            canvas.drawColor(0xFF2A1A0C.toInt())
            text.color = 0xFFFFFFFF.toInt(); text.textSize = 18f * dp
            canvas.drawText(context.getString(R.string.bx_no_levels), width / 2f, height / 2f, text)
            return
        }
        val nowNs = System.nanoTime()
        // The first frame advances 0, and any gap is capped at 0.05 s, so a 200 ms stall moves the
        // animation only 50 ms.
        val dt = if (lastNano == 0L) 0f else ((nowNs - lastNano) / 1e9f).coerceAtMost(0.05f)
        lastNano = nowNs
        val active = step(dt)

        canvas.save()
        if (shakeAmp > 0f) {
            val m = minOf(1f, shakeAmp)
            canvas.translate(sin(now * 83f) * 5f * dp * m * m, cos(now * 71f) * 4f * dp * m * m)
        }
        // each dbgSkip bit hides one drawing layer
        if (dbgSkip and 0x80 == 0) feelPre(canvas)
        if (dbgSkip and 0x01 == 0) artBackdrop(canvas)
        if (dbgSkip and 0x02 == 0) drawTopBar(canvas)
        if (dbgSkip and 0x04 == 0) drawBoxes(canvas)
        // The inner save limits the board shake to the plate, planks and screws. The outer one
        // covers the screen shake, so feelPost draws unshaken.
        canvas.save()
        if (shakeBoard > 0f) {
            canvas.translate(sin(now * 60f) * 6f * dp * shakeBoard, cos(now * 47f) * 4f * dp * shakeBoard)
        }
        if (dbgSkip and 0x08 == 0) drawBoardPlate(canvas)
        if (dbgSkip and 0x10 == 0) drawPlanksAndScrews(canvas)
        canvas.restore()
        if (dbgSkip and 0x20 == 0) drawReserve(canvas)
        if (dbgSkip and 0x40 == 0) drawBoosters(canvas)
        drawFlying(canvas)
        if (dbgSkip and 0x80 == 0) drawParts(canvas)
        canvas.restore()
        if (dbgSkip and 0x80 == 0) feelPost(canvas)

        if (pending != null) {
            // Any pending value other than "hammer" shows the drill prompt.
            val t = context.getString(if (pending == "hammer") R.string.bx_pick_hammer else R.string.bx_pick_drill)
            uiLabel(canvas, t, viewWidth / 2f, availTop - 4 * dp, 16f * dp, 0xFFFFE066.toInt())
        }
        when (overlay) {
            1 -> drawWin(canvas)
            2 -> drawLose(canvas)
            3 -> chestOv.draw(canvas, now, viewWidth, viewHeight)
        }
        val uxActive = drawUx(canvas)
        // Frames keep being requested only while the game, the ux layer or the art is animating.
        if (active || uxActive || artAlive()) postInvalidateOnAnimation()
        lastActive = active
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // keep a level in progress when only the height changes
        if (loaded && st.taps > 0 && overlay == 0 && w == oldw) return
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        computeLayout()
        if (levels.isNotEmpty()) loadLevel(levelIdx)
    }

    // ===== input =====
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Move, up and cancel events go only to the volume drag and are always consumed. Only a
        // down event reaches the checks below.
        if (loaded && (e.action == MotionEvent.ACTION_MOVE || e.action == MotionEvent.ACTION_UP ||
                    e.action == MotionEvent.ACTION_CANCEL)
        ) {
            if (ux.dragVolume(e.x, e.action != MotionEvent.ACTION_MOVE)) invalidate()
            return true
        }
        if (e.action != MotionEvent.ACTION_DOWN || !loaded) return true

        val x = e.x
        val y = e.y
        if (overlay == 3) {
            if (chestOv.tap(now, x, y)) {
                overlay = 1
                // Backdating the win overlay by 99 s puts it past its animation, so its buttons
                // work at once.
                overlayT0 = now - 99f
                val after = chestAfter
                // Cleared before invoking, so the callback runs only once even if it queues
                // another chest.
                chestAfter = null
                after?.invoke()
            }
            return true
        }
        if (overlay != 0) {
            // a tap during the win animation skips it
            if (overlay == 1 && now - overlayT0 < winBtnTime()) {
                overlayT0 = now - winBtnTime() - 0.3f
                return true
            }
            if (!adBtn.isEmpty && adBtn.contains(x, y)) {
                sound.playBtnSoft()
                val reward: () -> Unit
                if (overlay == 2) {
                    // The ad may finish after the overlay has changed, so the reward checks the
                    // state again.
                    reward = { if (overlay == 2) continueAfterLoss(true) }
                } else {
                    if (overlay != 1 || coinsDoubled) return true
                    reward = {
                        if (overlay == 1 && !coinsDoubled) {
                            // coinsDoubled makes this grant happen once. With 30 won coins, 30
                            // more are earned and 60 is shown.
                            coinsDoubled = true
                            meta.earn(winCoins)
                            adToast(context.getString(R.string.ads_doubled, winCoins))
                            winCoins *= 2
                            coinShown = winCoins
                            rewardText = context.getString(R.string.bx_reward_coins, winCoins)
                            sound.playCoin()
                        }
                    }
                }
                watchAd(reward)
            } else {
                val after: () -> Unit
                if (ovBtn1.contains(x, y)) {
                    sound.playBtnHard()
                    // On the lose overlay this button restarts right away, with no chest step.
                    if (overlay != 1) {
                        loadLevel(levelIdx)
                        return true
                    }
                    after = {
                        val next = minOf(levelIdx + 1, levels.size - 1)
                        val activity = context as? Activity
                        if (activity != null) Ads.showInterstitialIfDue(activity) { loadLevel(next) }
                        else loadLevel(next)
                    }
                } else if (ovBtn2.contains(x, y)) {
                    sound.playBtnBack()
                    after = {
                        commitBoosters()
                        onMenu()
                    }
                } else {
                    // ovBtn3 replays the level on the win overlay and continues without an ad on
                    // the lose overlay.
                    if (overlay != 1 || !ovBtn3.contains(x, y)) {
                        if (overlay == 2 && !ovBtn3.isEmpty && ovBtn3.contains(x, y)) continueAfterLoss()
                        return true
                    }
                    sound.playBtnSoft()
                    after = { loadLevel(levelIdx) }
                }
                afterChest(after)
            }
            return true
        }
        if (ux.touch(x, y)) {
            invalidate()
            return true
        }
        if (homeRect.contains(x, y)) {
            // Leaving with progress in a running level asks first, without saving boosters.
            if (st.taps > 0 && st.status == BoxStatus.PLAYING) {
                ux.askExit()
                return true
            }
            sound.playBtnBack()
            commitBoosters()
            onMenu()
            return true
        }
        if (restartRect.contains(x, y)) {
            sound.playBtnSoft()
            loadLevel(levelIdx)
            return true
        }
        if (hintRect.contains(x, y)) {
            requestHint()
            return true
        }
        if (DEBUG) {
            if (dbgPrev.contains(x, y)) {
                loadLevel(levelIdx - 1)
                return true
            }
            if (dbgNext.contains(x, y)) {
                loadLevel(levelIdx + 1)
                return true
            }
            if (dbgWin.contains(x, y)) {
                if (st.status == BoxStatus.PLAYING) {
                    for (screw in st.screws) {
                        // Board and reserve screws vanish together with all planks, and the win is
                        // handled 0.3 s later.
                        if (screw.loc == ScrewLoc.BOARD || screw.loc == ScrewLoc.RES) screw.loc = ScrewLoc.GONE
                    }
                    for (plank in st.planks) plank.gone = true
                    st.status = BoxStatus.WON
                    winAt = now + 0.3f
                    invalidate()
                }
                return true
            }
        }
        // Four booster slots are assumed to line up with boostRects and boostKinds.
        for (i in 0 until 4) {
            if (boostRects[i].contains(x, y)) {
                onBooster(boostKinds[i])
                return true
            }
        }
        if (pending == "hammer") {
            // topmost plank under the finger, in world coordinates
            val px = (x - originX) / scale
            val py = (y - offsetY) / scale
            val plank = st.planks
                .filter { !it.gone && BoxState.inPlank(it, px.toDouble(), py.toDouble(), 0.0) }
                .maxByOrNull { it.z }
            // Hammer mode ends even on a miss, but a booster is used only when a plank was hit.
            pending = null
            if (plank != null) handle(st.useBooster("hammer", plank.idx))
            invalidate()
            return true
        }
        // nearest screw still on the board
        val screw = st.screws
            .filter { it.loc == ScrewLoc.BOARD }
            .minByOrNull { hypot(toScreenX(it.x) - x, toScreenY(it.y) - y) }
        // A tap counts only within 1.7 × sr of the nearest board screw, measured in screen pixels.
        if (screw != null && hypot(toScreenX(screw.x) - x, toScreenY(screw.y) - y) <= sr * 1.7f) {
            if (pending == "drill") {
                pending = null
                handle(st.useBooster("drill", screw.id))
            } else {
                doTap(screw.id)
            }
        } else if (pending != null) {
            pending = null
            invalidate()
        }
        return true
    }
}
