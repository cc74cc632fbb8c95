package com.game.woodscrew

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {

    private val bot: Boolean
    private val sound: SoundManager; private lateinit var state: BoxState
    private val dp: Float; private var viewWidth = 1f; private var viewHeight = 1f; private var offsetY = 0f; private var availH = 1f
    private var boxW = 1f; private var boxH = 1f; private var boxTop = 1f; private var originX = 0f

    private val COLORS: IntArray
    private val GLOWS: IntArray

    private val text: Paint

    // sparkle / burst particles
    private val particleCount: Int
    private var pAlive = 0
    private val particleX: FloatArray
    private val particleY: FloatArray
    private val particleVx: FloatArray
    private val particleVy: FloatArray
    private val pLife: FloatArray
    private val pRot: FloatArray
    private val particleVr: FloatArray
    private val pType: ByteArray // 2 = gravity spark with drag, 3 = drifting dust, others fall

    // slow motion & zoom-punch on a big plank release
    private var fZoomT0 = -9f; private var fSlowUntil = -9f

    // feel: hit-stop freeze, shake, reserve kick
    private var now = 0f; private var hitStop = 0f; private var shakeAmp = 0f; private var shakeBoard = 0f; private var resKick = 0f

    private var screwStates = ArrayList<RS>(); private val boxViews = HashMap<Int, BV>(); private val dyingBoxes = ArrayList<BV>()
    private var plankStates = ArrayList<PS>()
    private var homeX = 0f; private var homeY = 0f; private var homeScale = 1f

    private val boxUx: BoxUx
    private var botNext = 0f
    private var winAt = -1f; private var loseAt = -1f
    private var overlay = 0

    // ---- update ----
    private fun step(dtIn: Float): Boolean {
        // hitStop counts down in unscaled time, so a 0.05 s hit-stop lasts 0.05 s of real time
        // even though the world runs at 15% speed meanwhile.
        var dt = dtIn
        // hit-stop: briefly slow time so the impact lands
        if (hitStop > 0f) { hitStop -= dt; dt *= 0.15f }
        else if (now < fSlowUntil) dt *= 0.35f   // slow-mo window
        now += dt
        var any = false
        if (shakeAmp > 0f) { shakeAmp = max(0f, shakeAmp - dt * 2.6f); any = true }
        if (resKick > 0f) { resKick = max(0f, resKick - dt * 3.2f); any = true }
        for (s in state.screws) {
            val st = screwStates[s.id]
            if (st.shake > 0f) { st.shake -= dt; any = true }
            if (st.fadeOut) { st.fade = max(0f, st.fade - dt * 2.2f); any = true }
            // jelly settle: damped spring squash that settles back to zero
            if (st.sq != 0f || st.sqv != 0f) {
                // Semi-implicit Euler spring with stiffness 420 and damping 15. That gives about
                // 20.5 rad/s at a damping ratio near 0.37, so the squash overshoots a few times
                // before settling.
                st.sqv += (-st.sq * 420f - st.sqv * 15f) * dt
                st.sq += st.sqv * dt
                // Snapping to exact zero ends the spring. Without it, tiny residual motion would
                // keep `any` true forever.
                if (kotlin.math.abs(st.sq) < 0.003f && kotlin.math.abs(st.sqv) < 0.08f) { st.sq = 0f; st.sqv = 0f } else any = true
            }
            if (home(s)) {
                if (st.flying) {
                    if (st.delay > 0f) { st.delay -= dt; st.x = st.fx; st.y = st.fy; st.sc = st.fsc; any = true; continue }
                    // anticipation: spin in place and lift slightly before the flight
                    if (st.us > 0f) {
                        st.us -= dt
                        val uq = (1f - st.us / st.usDur).coerceIn(0f, 1f)
                        // Smoothstep 3u² − 2u³. At uq = 0.5 it gives e = 0.5, with zero speed at
                        // both ends of the wind-up.
                        val e = uq * uq * (3f - 2f * uq)
                        st.rot = 360f * e
                        st.x = st.fx
                        st.y = st.fy - dp * 8f * e
                        st.sc = (e * 0.16f + 1f) * st.fsc   // grows slightly
                        any = true; continue
                    }
                    // A nonzero usDur means the anticipation phase ran. The flight then starts
                    // from its 8 dp lift and continues its rotation.
                    val spun = st.usDur > 0f
                    st.t += dt / st.dur
                    val t = st.t.coerceIn(0f, 1f)
                    // ease-in-out
                    val e = if (t < 0.5f) 2f * t * t else 1f - 2f * (1f - t) * (1f - t)
                    val sy2 = st.fy - if (spun) dp * 8f else 0f   // start from the anticipation lift
                    // The arc height is 20% of the flight distance, capped at 70 dp. A 200 px
                    // flight hops 40 px at t = 0.5 and is back on the line at both ends.
                    val hop = sin(t * 3.1416f) * min(dp * 70f, hypot(homeX - st.fx, homeY - st.fy) * 0.2f)
                    st.x = st.fx + (homeX - st.fx) * e
                    st.y = sy2 + (homeY - sy2) * e - hop
                    // spun screws start enlarged and shrink back as they fly
                    val anticScale = if (spun) 1f + (1f - e) * 0.16f else 1f
                    st.sc = (st.fsc * anticScale) + ((homeScale - st.fsc) * e) + sin(t * 3.1416f) * 0.22f
                    st.rot = if (spun) 360f * e else 0f
                    // This tests the unclamped st.t, so arrival effects fire exactly once, on the
                    // frame the flight passes 1.
                    if (st.t >= 1f) {
                        st.flying = false; st.rot = 0f
                        // screw-in wobble so a captured screw bites into its home
                        st.sq = 0.30f; st.sqv = 0f
                        // arrival punctuation: a matching color burst + a wobble kick on the target box
                        if (s.loc == ScrewLoc.BOX) {
                            // The color index wraps at 8, so both palettes need at least 8
                            // entries.
                            burst(homeX, homeY, GLOWS[s.c % 8], 7, 2.2f)
                            boxViews[s.boxUid]?.let { it.svs += 2.6f }
                        } else if (s.loc == ScrewLoc.RES) { // parked into the storage shelf: seat punch + dust
                            resKick = min(1f, resKick + 0.7f); sawdust(homeX, homeY, 3)
                        }
                    }
                    any = true; continue
                }
                st.x = homeX; st.y = homeY; st.sc = homeScale; continue
            }
            if (st.fadeOut && st.fade > 0f) {
                st.rot += dt * 720f; st.y -= dp * 90f * dt; st.sc += dt * 0.7f   // spin + rise + grow as it fades
            }
        }
        for (i in state.boxes.indices) {
            val bv = boxViews[state.boxes[i].uid] ?: continue
            bv.y = boxTop
            if (now < bv.bornAt) { bv.alpha = 0f; any = true; continue }   // not born yet: stay hidden
            // x spring-damper toward its slot
            if (now >= bv.moveHold) {
                val target = boxX(i)
                // Stiffness 190 and damping 21 give a damping ratio near 0.76. The box slides in
                // with only a slight overshoot.
                bv.vx += ((target - bv.x) * 190f - bv.vx * 21f) * dt
                bv.x += bv.vx * dt
            }
            // open bounce: overshoot toward scale 1 then settle
            bv.svs += ((1f - bv.sc) * 330f - bv.svs * 17f) * dt
            bv.sc += bv.svs * dt
            bv.alpha = min(1f, bv.alpha + dt * 6f)
            if (kotlin.math.abs(bv.x - boxX(i)) > 0.5f || kotlin.math.abs(bv.vx) > 1f ||
                kotlin.math.abs(bv.sc - 1f) > 0.005f || kotlin.math.abs(bv.svs) > 0.05f) any = true
        }
        // closed boxes: pop with a burst, then shrink and fade
        run {
            // The loop walks backwards so removeAt(i) never shifts an entry that is still to be
            // visited.
            var i = dyingBoxes.size - 1
            while (i >= 0) {
                val d = dyingBoxes[i]
                val age = now - d.dieAt
                if (age < 0f) { i--; any = true; continue }   // queued, waits its turn
                if (!d.popped) {                  // first frame it's on stage: detonate
                    d.popped = true; d.flash = 1f
                    val ccx = d.x + boxW / 2f; val ccy = d.y + boxH / 2f
                    burst(ccx, ccy, COLORS[d.c % 8], 14, 4.2f, 2)   // tight chunky blocks out
                    burst(ccx, ccy, GLOWS[d.c % 8], 10, 4.8f, 2)    // lighter shards on top
                    burst(ccx, ccy, 0xFFFFFFFF.toInt(), 8, 5.5f, 0) // bright sparkle flakes
                    shakeAmp = max(shakeAmp, 0.45f)
                    hitStop = 0.05f   // brief slow-down for a tactile hit
                }
                d.flash = max(0f, d.flash - dt * 3.5f)
                // Timeline: grow to 1.22× over 0.14 s, then shrink to 0 and fade over 0.26 s, for
                // about 0.40 s in all.
                if (age < 0.14f) { d.sc = 1f + 0.22f * (age / 0.14f); d.alpha = 1f }
                else { val u = ((age - 0.14f) / 0.26f).coerceIn(0f, 1f); d.sc = 1.22f * (1f - u * u); d.alpha = 1f - u }
                if (age > 0.39999998f) { boxViews.remove(d.uid); dyingBoxes.removeAt(i) }; i--; any = true
            }
        }
        // planks: while exactly one screw holds a plank it swings about that screw;
        // once the plank is gone, it jumps and falls off-screen.
        for (pi in state.planks.indices) {
            val plank = state.planks[pi]; val ps = plankStates[pi]
            if (!plank.gone) {
                var inCount = 0; var inS = -1
                // Only screws still on the board count. With one, inS is its index.
                for (s in state.screws.indices) { val sc = state.screws[s]; if (sc.plank == pi && sc.loc == ScrewLoc.BOARD) { inCount++; inS = s } }
                if (inCount == 1) {                    // one screw retained → wobble about it
                    // The creak plays only on entering the single-pivot state, since lastPiv is
                    // reset to -1 otherwise.
                    if (ps.lastPiv < 0) sound.playCreak()
                    ps.lastPiv = inS
                    val piv = state.screws[inS]
                    val dx = (plank.cx - piv.x).toFloat(); val dy = (plank.cy - piv.y).toFloat()
                    // The target is 0° when the plank centre sits straight along +y from the pivot
                    // (dx = 0, dy > 0), so the plank hangs toward that side.
                    var target = 90f - Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                    while (target > 180f) target -= 360f
                    while (target < -180f) target += 360f
                    // If the centre coincides with the pivot, atan2 has no meaningful angle, so
                    // the plank rests at 0°.
                    if (hypot(dx, dy) < 0.001f) target = 0f
                    target += sin(now * 1.9f + pi * 1.7f) * 0.7f   // ambient idle wobble about the pivot
                    // Wrapping da into [-180, 180] makes the pendulum always swing the short way
                    // to its target.
                    var da = ps.sw - target
                    while (da > 180f) da -= 360f
                    while (da < -180f) da += 360f
                    // Pendulum torque in degrees. At da = 90° the angular acceleration is about
                    // −24 × 57.3 ≈ −1375 °/s² before damping.
                    ps.sv += (-24f * sin(Math.toRadians(da.toDouble())).toFloat() * 57.2958f - ps.sv * 4.6f) * dt
                    ps.sv = ps.sv.coerceIn(-200f, 200f); ps.sw += ps.sv * dt; any = true
                } else { ps.sw = 0f; ps.sv = 0f; ps.lastPiv = -1 }
            } else if (ps.fallAt >= 0f && !ps.dead) {
                if (now >= ps.fallAt) {
                    if (!ps.started) {
                        // Launch: sideways at 55 dp/s in the fall direction and upward at 190
                        // dp/s. The spin keeps 80% of the current swing speed plus 110 °/s.
                        ps.started = true; sound.playWhoosh(); ps.vx = ps.dir * 55f * dp; ps.vy = -190f * dp; ps.vr =
                            ps.sv * 0.8f + ps.dir * 110f
                        // breaking free: dust and splinters at the last pivot screw
                        val last = pivotId(pi)
                        if (last >= 0) {
                            val sx = wx(state.screws[last].x); val sy = wy(state.screws[last].y)
                            sawdust(sx, sy, 10); burst(sx, sy, 0xFFE6D2B0.toInt(), 4, 1.3f, 3)   // tan splinters
                        }
                        shakeAmp = max(shakeAmp, 0.3f)
                        if (plank.w >= 0.5) { hitStop = 0.06f; fZoomT0 = now; shakeAmp = max(shakeAmp, 0.6f); sawdust(viewWidth / 2f, offsetY + availH / 2f, 14); burst(viewWidth / 2f, offsetY + availH / 2f, 0xFFE6D2B0.toInt(), 6, 2.2f, 3) }  // wide plank: big center dust burst
                    }
                    // Gravity is 1900 dp/s². The plank counts as dead only 300 dp below the view
                    // bottom, so it is fully off-screen when the thud plays.
                    ps.vy += 1900f * dp * dt; ps.ox += ps.vx * dt; ps.oy += ps.vy * dt; ps.rot += ps.vr * dt
                    if (ps.oy > viewHeight + 300f * dp) { ps.dead = true; sound.playThud() }
                }
                any = true
            }
        }
        // particles: type 2 falls with drag, type 3 drifts with horizontal drag, the rest fall
        var pAlive = 0
        for (i in 0 until particleCount) {
            if (pLife[i] <= 0f) continue
            pLife[i] -= dt
            // A particle expiring this frame is neither counted nor moved.
            if (pLife[i] <= 0f) continue
            pAlive++
            when (pType[i].toInt()) {
                2 -> { particleVy[i] += 520f * dp * dt; particleVx[i] *= (1f - 1.6f * dt); particleVy[i] *= (1f - 1.1f * dt) }
                3 -> particleVx[i] *= (1f - 1.5f * dt)            // sawdust: floats, drags to a cloud
                else -> particleVy[i] += 900f * dp * dt
            }
            particleX[i] += particleVx[i] * dt; particleY[i] += particleVy[i] * dt; pRot[i] += particleVr[i] * dt
        }
        this.pAlive = pAlive
        if (pAlive > 0) any = true
        if (shakeBoard > 0f) { shakeBoard -= dt; any = true }
        // tense music once the reserve is one slot from full
        sound.setMusicTension(state.status == BoxStatus.PLAYING &&
                state.reserve.size >= state.reserveMax - 1)
        // keep ticking while the reserve is nearly full
        if (state.status == BoxStatus.PLAYING && state.reserve.size >= state.reserveMax - 1) any = true

        // BOT MODE: the solver plays itself, tapping the first move of its solution every 0.9 s
        if (bot && overlay == 0 && !boxUx.modal
            && state.status == BoxStatus.PLAYING && winAt < 0f && loseAt < 0f) {
            if (now >= botNext) {
                botNext = now + 0.90f
                // The solver works on a copy, so its search never touches live state. With no
                // solution nothing is tapped, and it retries 0.9 s later.
                val solverState = state.copyForHistory()
                BoxSolver.solve(solverState, 150_000)?.firstOrNull()?.let { doTap(it) }
            }
            any = true
        }

        // phase-delayed end events
        if (winAt >= 0f && now >= winAt) { winAt = -1f; showWin() }
        if (loseAt >= 0f && now >= loseAt) { loseAt = -1f; showLose() }
        if (winAt >= 0f || loseAt >= 0f || overlay != 0) any = true   // keep ticking for the phased end

        if (feelStep()) any = true
        // True while any animation, timer or bot turn still needs another frame.
        return any
    }

    private fun drawLabel(c: Canvas, s: String, x: Float, y: Float, sz: Float, col: Int = 0xFFFFFFFF.toInt(), sh: Int = 0xCC2A1204.toInt(), maxW: Float = Float.MAX_VALUE) {
        // Text shrinks to fit only when maxW is given. The outline width follows the final size at
        // 14%.
        text.textSize = sz; var f = sz; if (maxW < Float.MAX_VALUE) f = Ui.fitSize(text, s, sz, maxW)
        text.textSize = f; Ui.outlinedText(c, s, x, y, text, col, sh, f * 0.14f)
    }

}
