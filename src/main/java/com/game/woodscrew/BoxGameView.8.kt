package com.game.woodscrew

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {

    private val sound: SoundManager
    private val dp: Float
    private val ux: BoxUx

    // ---- phiên chơi — biến theo từng ván ----
    private lateinit var st: BoxState
    /**
     * Indexed by screw id, the same index as st.screws.
     */
    private var rs = ArrayList<RS>()
    /**
     * Indexed by plank index, the same index as st.planks.
     */
    private var ps = ArrayList<PS>()
    private var winAt = 0f
    private var loseAt = 0f
    private var wonStars = 0
    private var overlay = 0   // 0 = không có overlay
    private var now = 0f

    private var bMinX = 0.0; private var bMaxX = 0.0
    private var bMinY = 0.0; private var bMaxY = 0.0

    /**
     * Keyed by box uid rather than by position, so views survive reordering.
     */
    private val bvs = HashMap<Int, BV>()
    private val dyingBoxes = ArrayList<BV>()

    // ---- bố cục ----
    private var W = 0f
    private var S = 0f
    private var ox = 0f
    private var oy = 0f
    private var availH = 0f
    private var availTop = 0f
    private var barW = 0f
    private var resH = 0f
    private var boxW = 0f
    private var boxH = 0f
    private var boxTop = 0f

    // ---- rung / dừng hình ----
    private var shakeAmp = 0f
    private var shakeBoard = 0f
    private var hitStop = 0f

    // ---- đồ hoạ ----
    private val bgWood: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.bg_wood) }
    private val plankSprite: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.plank) }
    private val screwSprite: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.screw) }
    private val holeSprite: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.hole) }
    private val traySprite: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.tray) }
    private val lockBmp: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.lock) }
    private val panelBmp: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.panel) }
    private val ribGold: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.rib_gold) }
    private val ribRed: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.rib_red) }
    private val winStar: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.win_star) }
    private val winStarOff: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.win_star_off) }
    private val btnGreen: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.btn_green) }
    private val btnBlue: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.btn_blue) }
    private val btnRed: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.btn_red) }
    private val btnWood: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.btn_wood) }
    private val icoHome: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.ico_home) }
    private val icoUndo: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.ico_undo) }
    private val icoHint: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.ico_hint) }
    private val icoRestart: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.ico_restart) }
    private val pillBmp: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.drawable.pill) }
    private val shapeCorner: CornerPathEffect by lazy { CornerPathEffect(6f * dp) }
    private val shapeMask: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { pathEffect = shapeCorner }
    }

    private val contCost: Int get() = Meta.price("slot")
    private val dbgSkip: Int get() = BoxPerf.skip

    /**
     * The reserve radius is the smaller of a width share and a height share. For example,
     * barW=600, reserveMax=5 and resH=100 give min(40.8, 30) = 30.
     */
    private val resR: Float get() = min(barW / st.reserveMax * 0.34f, resH * 0.3f)
    private val slotR: Float get() = min(boxW / 7.2f, boxH * 0.27f)
    /**
     * This equals S * 0.05625.
     */
    private val sr: Float get() = (S * 0.045 * 1.25).toFloat()

    // ---- FEEL PASS: nguy + combo + slow-mo ----
    private var fAlert = false        // reserve ≥ max-1
    private var fHbNext = 0f          // t của nhịp heartbeat kế tiếp
    private var fRelief = -9f         // t lúc thả nguy → exhale
    private var fLastClose = -9f      // t lúc đóng hộp cuối cùng
    private var fComboN = 0           // chuỗi hộp liên tiếp
    private var fComboT0 = -9f        // t bắt đầu combo
    private var fZoomT0 = -9f         // t bắt đầu zoom/pop
    private var fSlowUntil = -1f      // thắng → slow-mo đến t này
    private var fBossUntil = -1f      // boss level: rung mở màn đến t này

    private fun fSfx() = sound.isSfxEnabled

    private fun feelLoad() {
        // A value of -9 puts every timed effect far in the past, so none is active when a level
        // starts.
        fAlert = false; fHbNext = 0f; fRelief = -9f; fLastClose = -9f
        fComboN = 0; fComboT0 = -9f; fZoomT0 = -9f
        fSlowUntil = -1f
        fBossUntil = -1f
        // Boss level: entry slam + rung màn hình
        if (isBossLevel()) {
            fBossUntil = now + 1.6f
            shakeAmp = 0.8f
            if (fSfx()) sound.playBossHit()
        }
    }

    private fun feelPre(c: Canvas) {
        if (fAlert) {
            // The jitter amplitude is 2.2 dp when the reserve is full and 1.2 dp when it is one
            // short. The two different sine rates keep the shake from tracing a straight line.
            val bad = st.reserve.size >= st.reserveMax
            val k = if (bad) 2.2f else 1.2f
            val w = sin(now * 55f) * k * dp
            val h = cos(now * 47f) * k * 0.7f * dp
            c.translate(w, h)
        }
        // The pop lasts 0.4 s and shrinks from 3% larger back to 1x around the board's vertical
        // centre. For example, 0.2 s after fZoomT0, zt is 0.5 and z is 1.015. Outside that window
        // zt falls outside 0..1 and no scale is applied.
        val zt = (now - fZoomT0) / 0.4f
        if (zt in 0f..1f) {
            val z = 1f + 0.03f * (1f - zt)
            c.scale(z, z, W / 2f, availH / 2f + oy)
        }
    }

    private fun feelStep(): Boolean {
        // The warning only applies during play with no overlay, so a loss or an open overlay
        // silences the heartbeat.
        val warn = st.status == BoxStatus.PLAYING && overlay == 0 &&
            st.reserve.size >= st.reserveMax - 1
        if (warn) {
            if (now >= fHbNext) {
                val bad = st.reserve.size >= st.reserveMax
                // The heartbeat speeds up from 0.8 s to 0.55 s per beat once the reserve is full.
                fHbNext = now + (if (bad) 0.55f else 0.8f)
                if (fSfx()) sound.playHeartbeat(bad)
            }
        } else if (fAlert && st.status == BoxStatus.PLAYING && overlay == 0) {
            fRelief = now
            if (fSfx()) sound.playRelief()
        }
        // fAlert is updated only after the comparison above, so that the edge from warning to no
        // warning can be detected.
        fAlert = warn
        // Returns true while any timed effect is still running, or while the warning is active.
        return now - fRelief < 0.6f           // exhale
            || now - fComboT0 < 1.2f          // pha combo
            || now - fZoomT0 < 0.4f           // pop zoom
            || now < fSlowUntil               // slow-mo
            || now < fBossUntil               // slam vào boss
            || warn                           // đang nguy
    }

    private fun fitBoard() {
        val bw = (bMaxX - bMinX).toFloat(); val bh = (bMaxY - bMinY).toFloat()
        val maxW = W * 0.94f; val maxH = availH * 0.98f
        // The board is fitted into 94% of the width and 98% of the available height, then centred.
        // For example, a board 1.0 by 1.5 units with W=1000 and availH=1600 gives s=min(940,
        // 1045.3)=940.
        val s = min(maxW / bw, maxH / bh)
        S = s
        ox = (W - bw * s) / 2f - bMinX.toFloat() * s
        oy = availTop + (availH - bh * s) / 2f - bMinY.toFloat() * s
    }

    private fun handle(events: List<BoxEvent>) {
        // ux sees every event before artFx runs and before the visual reactions below.
        for (e in events) {
            ux.onEvent(e, st)
        }
        artFx(events)
        for (e in events) {
            when (e) {
                is BoxEvent.Blocked -> {
                    rs[e.id].shake = 0.35f
                    sound.playInvalid()
                }
                is BoxEvent.Hammer -> {
                    shakeBoard = 0.5f
                    // max keeps a stronger shake that is already running from being weakened.
                    shakeAmp = max(shakeAmp, 0.7f)
                    hitStop = 0.05f
                }
                is BoxEvent.Fuse -> {
                    rs[e.id].shake = 0.2f
                    burst(rs[e.id].x, rs[e.id].y - sr * 0.6f,
                        0xFF8A8A8A.toInt(), 3, 1f, 3)
                }
                is BoxEvent.IceBreaks -> {
                    burst(rs[e.id].x, rs[e.id].y,
                        0xFFBFE8FF.toInt(), 9, 3.2f, 1)
                    burst(rs[e.id].x, rs[e.id].y, 0xFFFFFFFF.toInt(), 6, 2f, 0)
                    shakeAmp = max(shakeAmp, 0.18f)
                }
                is BoxEvent.KeyTaken -> {
                    rs[e.id].fadeOut = true
                    startFlight(e.id, 0.0f, 0.5f)
                    burst(rs[e.id].x, rs[e.id].y,
                        0xFFFFE860.toInt(), 8, 2.6f, 0)
                }
                is BoxEvent.ToBox -> {
                    startFlight(e.id, 0.0f, 0.42f, true)
                    val ss = rs[e.id]; sawdust(ss.x, ss.y, 4)
                    nudgePlank(st.screws[e.id].plank, e.id)
                }
                is BoxEvent.ToReserve -> {
                    startFlight(e.id, 0.0f, 0.42f, true)
                    val ss = rs[e.id]; sawdust(ss.x, ss.y, 4)
                    nudgePlank(st.screws[e.id].plank, e.id)
                }
                is BoxEvent.ResToBox -> {
                    startFlight(e.id, 1f, 0.42f)
                }
                is BoxEvent.ReserveRepack -> {
                    for (id in e.ids) {
                        startFlight(id, 0.95f, 0.35f)
                    }
                }
                is BoxEvent.BoxClosed -> {
                    // Combo: đóng ngay sau cái trước trong vòng 1.2s
                    val tc = now
                    // Each close within 1.2 s of the previous one extends the chain, and a slower
                    // close restarts it at 1. Effects start from the second close. A chain of 3
                    // bursts 3*3+12 = 21 particles.
                    fComboN = if (tc - fLastClose <= 1.2f) fComboN + 1 else 1
                    fLastClose = tc
                    if (fComboN >= 2) {
                        fComboT0 = tc
                        val n = fComboN
                        burst(W / 2f, availH * 0.38f + oy, 0xFFFFD54A.toInt(),
                            n * 3 + 12, 5f, 0)
                        burst(W / 2f, availH * 0.38f + oy, 0xFFFFFFFF.toInt(),
                            8, 4f, 2)
                        if (fSfx()) sound.playCombo(fComboN)
                    }
                    // Hộp đã đóng bắt đầu biến mất, các hộp còn lại tạm giữ vị trí
                    val idsNow = st.boxes.map { it.uid }.toSet()
                    for (bv in bvs.values) {
                        // The dieAt < 0 check keeps a box that is already vanishing from being
                        // added to dyingBoxes twice.
                        if (bv.uid !in idsNow && bv.dieAt < 0f) {
                            bv.dieAt = now + 0.75f
                            dyingBoxes += bv
                        } else if (bv.uid in idsNow) {
                            // Surviving boxes hold their slot for 1 s so they do not slide while
                            // the closed box fades.
                            bv.moveHold = now + 1.0f
                        }
                    }
                }
                is BoxEvent.PlankFalls -> {
                    ps[e.plank].fallAt = now + 0.3f
                    // The plank falls toward the side it sits on: left when cx < 0.5, otherwise
                    // right.
                    ps[e.plank].dir = if (st.planks[e.plank].cx < 0.5) -1f else 1f
                }
                is BoxEvent.BoxEnters -> {
                    val idx = st.boxes.indexOfFirst { it.uid == e.uid }
                    // An entering box whose uid is not in st.boxes gets no view.
                    if (idx >= 0) {
                        sound.playBoxSlide()
                        val b = st.boxes[idx]
                        // The new box starts 0.9 box widths to the right, at 60% scale and
                        // invisible, and is born 0.9 s later.
                        val bv = BV(b.uid, b.c,
                            boxX(idx) + boxW * 0.9f, boxTop)
                        bv.sc = 0.6f; bv.alpha = 0f; bv.bornAt = now + 0.9f
                        bvs[b.uid] = bv
                    }
                }
                is BoxEvent.Won -> {
                    // The win overlay waits 1.6 s, and the first 0.6 s of that runs in slow
                    // motion.
                    winAt = now + 1.6f
                    wonStars = 0
                    fSlowUntil = now + 0.6f
                }
                is BoxEvent.Lost -> {
                    loseAt = now + 0.9f
                    shakeAmp = 1f
                    if (e.reason == "bomb") {
                        burst(W / 2f, availH / 2f + oy, 0xFFFFA030.toInt(), 18, 5f, 0)
                        burst(W / 2f, availH / 2f + oy, 0xFF555555.toInt(), 8, 2f, 3)
                    }
                }
                is BoxEvent.SlotAdded -> {
                    sound.playSlotAdd()
                }
                is BoxEvent.Undone -> {
                    snapAll()
                    sound.playUndo()
                }
                is BoxEvent.ScrewGone -> {
                    rs[e.id].fadeOut = true
                    burst(rs[e.id].x, rs[e.id].y, 0xFFFFE9B8.toInt(), 8, 2.5f)
                    burst(rs[e.id].x, rs[e.id].y,
                        0xFFFFA030.toInt(), 6, 3.2f, 1)
                    shakeAmp = max(shakeAmp, 0.3f)
                }
                else -> {}
            }
        }
        // Redraws once after the whole batch, not once per event.
        invalidate()
    }
}
