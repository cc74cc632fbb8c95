package com.game.woodscrew

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class BoxGameView(context: Context) : View(context) {

    private val sound: SoundManager
    private val dp: Float
    private val meta: Meta
    private var levelIdx = 0
    private lateinit var level: BoxLevel
    private lateinit var st: BoxState

    // ----- Güçlendiriciler -----
    private val boostKinds: Array<String>
    private val freeLeft = HashMap<String, Int>()    // seviyenin bedava verdiği adet
    private val initCount = HashMap<String, Int>()   // seviye başındaki toplam adet
    private var rewardText = ""

    // ===== Boyutlar/ölçek =====
    private var S = 1f
    private var barL=0f; private var barW=0f
    private var resTop=0f; private var resH=0f; private var boxTop=0f
    private var hx=0f; private var hy=0f; private var hsc=1f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    // ----- Parçacık havuzu -----
    private val PN: Int
    private var pHead = 0
    private val pX: FloatArray; private val pY: FloatArray; private val pVx: FloatArray; private val pVy: FloatArray
    private val pLife: FloatArray; private val pMax: FloatArray; private val pSize: FloatArray
    private val pCol: IntArray; private val pType: ByteArray; private val pRot: FloatArray
    private val pVr: FloatArray   // açısal hız
    private var rng = 1378

    private val bvs = HashMap<Int, BV>()
    private val dyingBoxes = ArrayList<BV>()
    private var rs = ArrayList<RS>()
    private var ps = ArrayList<PS>()
    private var plankOrder = IntArray(0)

    // ----- UI -----
    private var overlay=0; private var overlayT0=0f
    private var hintId = -1; private var hintBusy = false
    private var hintPath = listOf<Int>()

    // ----- Zaman -----
    private var now=0f

    private val zTint = List(4) { z -> PorterDuffColorFilter(BoxChips.body(z), PorterDuff.Mode.MULTIPLY) }
    private val shapePath = Path()
    private val shapeIn: PorterDuffXfermode
    private val srcR = Rect()
    private val tmpR = RectF()
    private val mainH = Handler(Looper.getMainLooper())

    // Seviyenin bedava güçlendiricilerini kalıcı stoğa ekleyip başlangıç sayılarını kaydeder
    private fun initStock() {
        freeLeft.clear()
        initCount.clear()
        rewardText = ""
        for (s in boostKinds) {
            val free = level.boosters[s] ?: 0
            freeLeft[s] = free
            st.boosters[s] = meta.stock(s) + free
            initCount[s] = st.boosters[s] ?: 0
        }
    }

    private fun later(delayMs: Long, action: Runnable) {
        // Callbacks run on the main thread, delayMs from the call.
        mainH.postDelayed(action, delayMs)
    }

    // Vidanın tahta merkezine göre hangi tarafta olduğuna göre tahtaya salınım verir
    private fun nudgePlank(plank: Int, screw: Int) {
        val p = ps[plank]
        val s = st.screws[screw]
        val pl = st.planks[plank]
        // Adds to any swing already present, so repeated nudges build up; a screw left of centre
        // pushes it negatively.
        p.sv = (if (s.x < pl.cx) -1f else 1f) * 22f + p.sv
    }

    // Tahtanın dönme ekseni: tahtadaki ilk vida, yoksa son eksen, o da yoksa tahtaya ait ilk vida
    private fun pivotId(plank: Int): Int {
        var first = -1
        for (i in 0 until st.screws.size) {
            val s = st.screws[i]
            if (s.plank == plank) {
                if (s.loc == ScrewLoc.BOARD) return i
                if (first < 0) first = i
            }
        }
        val lastPiv = ps[plank].lastPiv
        // Returns -1 when the plank has no screws and no earlier pivot.
        return if (lastPiv >= 0) lastPiv else first
    }

    // Katman açılışı için geri-sekmeli büyüme (back-out)
    private fun pop(): Float {
        // Back-out easing over 0.5 s: t runs from -1 to 0, so the scale goes 0 → overshoot → 1. At
        // 0.25 s (t = -0.5) it is about 1.088. The floor of 0.01 replaces the exact 0 at the start
        // so the layer is never scaled to nothing.
        val t = ((now - overlayT0) / 0.5f).coerceIn(0f, 1f) - 1f
        return max(0.01f, 1.70158f * t * t + (2.70158f * t * t * t + 1f))
    }

    private fun rAlert(delayMs: Long) {
        later(delayMs) {
            sound.playAlert()
            sound.haptic(30L, 50L, 30L)
        }
    }

    private fun rBoxClose(delayMs: Long) {
        later(delayMs) {
            sound.playBoxClose()
            sound.playSparkle()
            sound.haptic(18L, 40L, 28L)
        }
    }

    private fun rCoin(delayMs: Long) {
        later(delayMs) { sound.playCoin() }
    }

    private fun rLose(delayMs: Long) {
        later(delayMs) {
            sound.playLose()
            sound.haptic(60L, 60L, 60L, 60L, 140L)
        }
    }

    private fun rPlankFall(delayMs: Long) {
        later(delayMs) {
            sound.playPlankFall()
            sound.haptic(25L, 40L, 40L)
        }
    }

    private fun rResDrop(delayMs: Long) {
        later(delayMs) { sound.playResDrop() }
    }

    private fun rSnap(delayMs: Long, step: Int) {
        later(delayMs) { sound.playSnap(step) }
    }

    private fun rTick(d0: Long, d1: Long, d2: Long) {
        later(d0) { sound.playTick(0) }
        later(d1) { sound.playTick(1) }
        later(d2) { sound.playTick(2) }
    }

    private fun rWinHap(delayMs: Long) {
        later(delayMs) { sound.haptic(30L, 50L, 30L, 50L, 90L) }
    }

    // Tahta gövdesini (şekilli ya da üç parçalı esnek sprite) ve vida deliklerini ayrı bir katmanda çizer
    private fun renderPlankBody(canvas: Canvas, plank: BoxPlank, w: Float, h: Float) {
        val l = -w / 2f
        val t = -h / 2f
        val r = w / 2f
        val b = h / 2f
        // The 6 dp padding keeps the outer stroke and hole rims from being clipped. clearPaint
        // then erases only inside this layer, not the canvas beneath.
        val layer = canvas.saveLayer(l - dp * 6f, t - dp * 6f, dp * 6f + r, dp * 6f + b, null)
        // z is 1-based; the clamp keeps the index inside the four zTint filters.
        paint.colorFilter = zTint[(plank.z - 1).coerceIn(0, 3)]
        if (plank.shape != null) {
            tmpR.set(l, t, r, b)
            shapePath(plank, w, h)
            // The mask must be drawn before the sprite, because the sprite is composited onto it
            // through shapeIn.
            canvas.drawPath(shapePath, shapeMask)
            paint.xfermode = shapeIn
            canvas.drawBitmap(plankSprite, null, tmpR, paint)
            paint.xfermode = null
            // Tint and xfermode are cleared before the outlines so the strokes are drawn untinted
            // and normally.
            paint.colorFilter = null
            stroke.color = 0xFF3A2112.toInt()
            stroke.strokeWidth = dp * 2.6f
            stroke.pathEffect = shapeCorner
            canvas.drawPath(shapePath, stroke)
            stroke.pathEffect = null
            stroke.color = 0x33FFFFFF
            stroke.strokeWidth = dp * 1.2f
            canvas.save()
            canvas.scale(0.94f, 0.94f)
            canvas.drawPath(shapePath, stroke)
            canvas.restore()
        } else {
            // Uçlar 90 px'lik kapaklar, orta kısım esner
            val cap = h / plankSprite.height * 90
            val sw = plankSprite.width
            srcR.set(0, 0, 90, plankSprite.height)
            val capR = l + cap
            tmpR.set(l, t, capR, b)
            canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
            val tail = sw - 90
            srcR.set(90, 0, tail, plankSprite.height)
            val capL = r - cap
            tmpR.set(capR, t, capL, b)
            canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
            srcR.set(tail, 0, sw, plankSprite.height)
            tmpR.set(capL, t, r, b)
            canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
        }
        paint.colorFilter = null
        val ca = cos(Math.toRadians(plank.angle)).toFloat()
        val sa = sin(Math.toRadians(plank.angle)).toFloat()
        val holeR = sr * 0.52f
        for (s in st.screws) {
            if (s.plank == plank.idx) {
                val dx = (s.x - plank.cx).toFloat() * S
                val dy = (s.y - plank.cy).toFloat() * S
                // Rotates the screw offset by -angle into the plank's own frame, matching the
                // rotated canvas.
                val lx = dy * sa + dx * ca
                val ly = dy * ca + -dx * sa
                fill.color = 0xFF4A2A14.toInt()
                canvas.drawCircle(lx, ly, dp * 1.8f + holeR, fill)
                // The dark disc is 1.8 dp wider than the cleared one, leaving a rim ring around a
                // see-through hole.
                canvas.drawCircle(lx, ly, holeR, clearPaint)
            }
        }
        canvas.restoreToCount(layer)
    }

    // Çözücüyü arka planda çalıştırır; sonuç hâlâ aynı seviyedeyse ilk hamleyi ipucu yapar
    private fun requestHint() {
        if (hintBusy || st.status != BoxStatus.PLAYING || overlay != 0) return
        hintBusy = true
        // The solver works on a copy, so moves made while it runs do not change its input.
        val snap = st.copyForHistory()
        val idx = levelIdx
        val thread = Thread {
            val path = try {
                BoxSolver.solve(snap, 150000)
            } catch (e: Throwable) {
                null
            }
            // post runs this on the UI thread, where hint state is read.
            post {
                hintBusy = false
                // A result for a level that was left or finished is dropped.
                if (idx == levelIdx && st.status == BoxStatus.PLAYING) {
                    val p = path ?: emptyList()
                    hintPath = p
                    val first = p.firstOrNull() ?: -1
                    hintId = first
                    if (first < 0) sound.playInvalid() else sound.playBtnSoft()
                    invalidate()
                }
            }
        }
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Slot centres are evenly spaced: barW = 400, reserveMax = 4 gives 50, 150, 250, 350 from
     * barL.
     */
    private fun resSlotX(k: Int): Float = barW / st.reserveMax * (k + 0.5f) + barL

    private fun resSlotY(): Float = resH * 0.52f + resTop

    // xorshift32 → [0,1)
    private fun rnd(): Float {
        var x = rng
        x = x xor (x shl 13)
        x = x xor (x ushr 17)
        x = x xor (x shl 5)
        rng = x
        // Keeps the low 24 bits and divides by 2^24, so the result is always below 1. A nonzero
        // xorshift state never becomes zero.
        return (x and 0xFFFFFF) / 16777216f
    }

    private fun sawdust(x: Float, y: Float, count: Int) {
        for (i in 0 until count) {
            // -1.57 rad points up on screen; the spread is ±1.7 rad around it.
            val a = (rnd() - 0.5f) * 3.4f + -1.57f
            val speed = (rnd() * 90f + 40f) * dp
            val d = a.toDouble()
            spawn(x, y, cos(d).toFloat() * speed, sin(d).toFloat() * speed, rnd() * 0.3f + 0.35f,
                if (rnd() < 0.5f) 0xFFD9AE72.toInt() else 0xFFA8763C.toInt(), (rnd() * 2f + 1.5f) * dp,
                if (rnd() < 0.4f) 1 else 0, rnd() * 360f, (rnd() - 0.5f) * 500f)
        }
    }

    // Şekil tablosundaki normalize köşeleri tahta boyutuna ölçekleyip kapalı yol kurar
    private fun shapePath(plank: BoxPlank, w: Float, h: Float) {
        // An unknown shape leaves shapePath holding the previous path.
        val pts = BoxShapes.table[plank.shape] ?: return
        shapePath.reset()
        for (i in 0 until pts.size / 2) {
            // Table points are pairs normalised to -1..1 and scaled by the half-size, around the
            // plank centre.
            val x = pts[i * 2].toFloat() * w / 2f
            val y = pts[i * 2 + 1].toFloat() * h / 2f
            if (i == 0) shapePath.moveTo(x, y) else shapePath.lineTo(x, y)
        }
        shapePath.close()
    }

    // Tüm görsel durumu animasyonsuz olarak oyun durumuna eşitler
    private fun snapAll() {
        bvs.clear()
        dyingBoxes.clear()
        st.boxes.forEachIndexed { i, box ->
            bvs[box.uid] = BV(box.uid, box.c, boxX(i), boxTop).apply { bornAt = 0f }
        }
        ps = ArrayList(st.planks.map { PS() })
        // Lower z first, so higher planks are drawn on top.
        plankOrder = st.planks.sortedBy { it.z }.map { it.idx }.toIntArray()
        // rs is indexed by screw id, so ids must match list positions.
        rs = ArrayList(st.screws.map { RS(0f, 0f, 1f) })
        for (s in st.screws) {
            if (home(s)) {
                rs[s.id].x = hx
                rs[s.id].y = hy
                rs[s.id].sc = hsc
            }
        }
    }

    // Halka havuzda boş yuva arar; hepsi doluysa sıradakinin üstüne yazar
    private fun spawn(x: Float, y: Float, vx: Float, vy: Float, life: Float, col: Int, size: Float, type: Int,
                      rot: Float = 0f, vr: Float = 0f) {
        var i = pHead
        var n = 0
        // Scans at most PN slots from pHead for a dead particle. If every slot is alive, n reaches
        // PN and i is back at pHead, so that oldest-in-turn slot is overwritten.
        while (n < PN && pLife[i] > 0f) {
            i = (i + 1) % PN
            n++
        }
        // The next search starts after the slot just written, so back-to-back spawns do not rescan
        // it.
        pHead = (i + 1) % PN
        pX[i] = x
        pY[i] = y
        pVx[i] = vx
        pVy[i] = vy
        pLife[i] = life
        pMax[i] = life
        pCol[i] = col
        pSize[i] = size
        pType[i] = type.toByte()
        pRot[i] = rot
        pVr[i] = vr
    }

    private fun startFlight(i: Int, delay: Float, dur: Float, settle: Boolean = false) {
        val r = rs[i]
        // The flight starts from wherever the screw is drawn now.
        r.fx = r.x
        r.fy = r.y
        r.fsc = r.sc
        r.t = 0f
        r.dur = dur
        r.delay = delay
        r.flying = true
        // Only a settling flight gets the 0.17 s settle phase.
        r.us = if (settle) 0.17f else 0f
        r.usDur = r.us
        r.rot = 0f
        r.landed = false
    }
}
