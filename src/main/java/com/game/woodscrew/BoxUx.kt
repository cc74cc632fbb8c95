/*
 * Draws and drives the box screen's overlay on a Canvas, and tracks the state behind it: one-time
 * tips, a scripted first-level tutorial, short toasts, the settings panel and the exit
 * confirmation. The host calls scan each frame with the game state and the board-to-screen
 * projection, then draw, which returns whether anything is animating. Input arrives through touch,
 * dragVolume and onBack, and game happenings arrive through onEvent. The tip slot and queue, the
 * tutorial step and the modal flags are shared by all of these. The button rectangles used for
 * hit-testing are only laid out inside drawPanel and drawConfirm, so touch depends on a prior
 * draw.
 */
package com.game.woodscrew

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Box ekranının UX katmanı — saf Canvas.
 *
 * - İpucu baloncuğu: metne göre boyutlanır, hedefe bağlanan ok ve nabız halkası çizer.
 * - Etkileşimli eğitim: animasyonlu PARMAK + kararma; doğru yere basınca sıradaki adıma geçer.
 * - Kilit / örtülü cıvata / dolmak üzere rezerv: kısa toast uyarısı.
 * - Ayarlar paneli ve çıkış onayı.
 * - Renk-körü modunda cıvatalar kendine ait şekille okunur (Canvas, ekstra varlık yok).
 */
class BoxUx(
    private val ctx: Context,
    private val sound: SoundManager,
    private val onExit: () -> Unit,
) {
    /**
     * Every size in this class is a dp value multiplied by this factor, so layouts scale with
     * screen density.
     */
    private val density = ctx.resources.displayMetrics.density
    /**
     * Holds the persisted flags: each tip's box_tip_<key>, the two tutorial-done keys and the
     * colour-blind switch.
     */
    private val prefs: SharedPreferences = ctx.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)

    /**
     * The setter persists every change at once; symbol() draws nothing while this is false.
     */
    var colorblind: Boolean = prefs.getBoolean("box_colorblind", false)
        set(v) { field = v; prefs.edit().putBoolean("box_colorblind", v).apply() }

    /**
     * Screen geometry and game counters the host writes so tips, rings and warnings can point at
     * HUD parts; a NaN coordinate means that target is absent.
     */
    class Targets {
        val box = RectF(); val res = RectF(); val boost = RectF(); val hint = RectF()
        /**
         * The tutorial tap point: while tapX is NaN there is no finger, no dimming mask and no
         * step-0 touch filtering.
         */
        var tapX = Float.NaN; var tapY = Float.NaN; var tapR = 0f
        /**
         * Written only by scan, following the screw a tip refers to; ringX is NaN when no ring
         * should be drawn.
         */
        var ringX = Float.NaN; var ringY = Float.NaN; var ringR = 0f
        /**
         * resCount/resMax drive the reserve warning in draw; taps decides whether leaving needs
         * confirmation and whether replayTutorial restarts the tutorial.
         */
        var resCount = 0; var resMax = BoxWorld.DEF_RESERVE; var taps = 0; var playing = true
    }
    val tg = Targets()
    /**
     * Set by layoutGear and hit-tested in touch right after the modal branches.
     */
    val gear = RectF()

    /**
     * The three Paints are shared by all drawing helpers, so each helper sets colour, alpha and
     * size before use and resets the alpha or alignment it changes.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }
    /**
     * A single Path reused for the tip arrow, the dimming mask and the colour-blind shapes; each
     * user resets it first.
     */
    private val path = Path()

    // panel varlıkları
    private val bmpPanel: Bitmap by lazy { Ui.bmp(ctx, R.drawable.ui_panel_dark) }
    /**
     * Bitmaps load lazily, on the first draw of the gear or the panel.
     */
    private val bmpGear: Bitmap by lazy { Ui.bmp(ctx, R.drawable.ico_settings) }
    private val icoSfxBtn: Bitmap by lazy { Ui.bmp(ctx, R.drawable.ico_sound_btn) }
    private val icoMusicBtn: Bitmap by lazy { Ui.bmp(ctx, R.drawable.ico_music_btn) }
    private val sliderTrack: Bitmap by lazy { Ui.bmp(ctx, R.drawable.slider_track) }
    private val sliderKnob: Bitmap by lazy { Ui.bmp(ctx, R.drawable.slider_knob) }
    private val bmpOn: Bitmap by lazy { Ui.bmp(ctx, R.drawable.tog_on) }
    private val bmpOff: Bitmap by lazy { Ui.bmp(ctx, R.drawable.tog_off) }
    private val bmpGreen: Bitmap by lazy { Ui.bmp(ctx, R.drawable.btn_green) }
    private val bmpBlue: Bitmap by lazy { Ui.bmp(ctx, R.drawable.btn_blue) }
    private val bmpRed: Bitmap by lazy { Ui.bmp(ctx, R.drawable.btn_red) }

    // --- İpucu kuyruğu ve durum ---
    class Tip(val key: String, val res: Int, val target: Int, val sticky: Boolean, val rid: Int = -1)
    /**
     * The tip being shown; curStart is when it became current and feeds the 500 ms touch guard and
     * the 4200 ms auto-advance.
     */
    private var cur: Tip? = null
    private var curStart = 0L
    /**
     * FIFO of tips waiting for the slot; tip() appends and nextTip() pops from the front.
     */
    private val queue = ArrayDeque<Tip>()
    /**
     * Last state and projection given to scan, kept so touch can map screws to screen points;
     * until the first scan they are null and touch's step-0 filter is skipped.
     */
    private var scSt: BoxState? = null
    private var scPx: ((Double) -> Float)? = null
    private var scPy: ((Double) -> Float)? = null
    private var scR = 0f
    /**
     * A single toast slot: a newer toast overwrites the older one; toastUntil is in nowMs()
     * milliseconds.
     */
    private var toastRes = 0; private var toastUntil = 0L; private var toastWarn = false
    /**
     * Tutorial steps: 0 tap a screw, 1 after the first screw reaches the box, 2 the third-screw
     * tip, 3 after a reserve move, 4 after a plank falls; handOn shows the animated finger.
     */
    private var tut = false; private var tutStep = 0; private var handOn = false
    /**
     * Level index 0 runs the tutorial, 1 allows the undo tip and 2 the covered-screw tip.
     */
    private var levelIdx = 0
    /**
     * Reset by touch and onEvent; draw uses the gap to pulse the hint button after 9 s and queue
     * the hint tip after 12 s.
     */
    private var lastAction = nowMs()
    /**
     * Both are modal; draw paints the confirmation instead of the panel when both are set.
     */
    private var confirm = false; private var panel = false
    /**
     * dragVol is -1 when no slider is being dragged, otherwise the row index (0 sound effects, 1
     * music).
     */
    private val skipR = RectF(); private var dragVol = -1

    /**
     * Monotonic milliseconds from nanoTime, not wall-clock time; every timestamp in this class
     * uses it.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000L
    private fun resString(id: Int) = ctx.getString(id)
    /**
     * True once a tip was ever queued or shown, because tip() sets the flag at enqueue time, not
     * on dismissal.
     */
    private fun done(key: String) = prefs.getBoolean("box_tip_$key", false)

    /**
     * Deduplicates against the persisted flag, the current tip and the queue, then persists the
     * flag before display, so each key appears once until resetTips or replayTutorial clears it.
     */
    private fun tip(key: String, res: Int, target: Int, sticky: Boolean = false, rid: Int = -1) {
        if (done(key) || cur?.key == key || queue.any { it.key == key }) return
        prefs.edit().putBoolean("box_tip_$key", true).apply()
        val t = Tip(key, res, target, sticky, rid)
        // With an empty slot the tip shows at once with a fresh start time; otherwise it waits its
        // turn.
        if (cur == null) { cur = t; curStart = nowMs() } else queue.addLast(t)
    }
    /**
     * curStart is refreshed even when the queue is empty, which only matters for the next tip that
     * fills the slot through this path.
     */
    private fun nextTip() { cur = if (queue.isEmpty()) null else queue.removeFirst(); curStart = nowMs() }
    fun resetTips() {
        // Collects every box_tip_ key into one editor and applies once, which also clears undo1
        // and cover1.
        prefs.edit().also { e -> prefs.all.keys.forEach { if (it.startsWith("box_tip_")) e.remove(it) } }.apply()
        // A sticky current tip, such as the tutorial's tap prompt, is kept so the tutorial is not
        // left without its instruction.
        queue.clear(); if (cur?.sticky != true) cur = null
    }
    private fun toast(res: Int, warn: Boolean = false) {
        // A toast lasts 2200 ms; drawToast fades it out over the last 300 ms.
        toastRes = res; toastWarn = warn; toastUntil = nowMs() + 2200
    }

    // --- Sahne taraması ---
    fun scan(st: BoxState, px: (Double) -> Float, py: (Double) -> Float, scR: Float) {
        // Stored before the early return so touch still has the latest projection while a modal or
        // the finger is showing.
        scSt = st; scPx = px; scPy = py; this.scR = scR
        // While not playing, while modal or while the finger is shown, the ring is hidden and no
        // learning tip is triggered.
        if (!tg.playing || modal || handOn) { tg.ringX = Float.NaN; return }
        // öğrenme tetikleyicileri (sticky değil — sıraya girer)
        if (cur == null && queue.isEmpty()) {
            // tahtada tek cıvatası kalmış (asılı) tahta
            var hangId = -1
            // Looks for a hanging plank: still present, only one screw left on the board, but at
            // least two screws in total; e.g. a 3-screw plank with 2 removed.
            for (p in st.planks) {
                if (p.gone) continue
                val onBoard = st.screws.filter { it.plank == p.idx && it.loc == ScrewLoc.BOARD }
                if (onBoard.size == 1 && st.screws.count { it.plank == p.idx } >= 2) { hangId = onBoard[0].id; break }
            }
            // Candidate screws for the learning tips: on the board and not covered, so covered
            // screws never trigger them.
            val open = st.screws.filter { it.loc == ScrewLoc.BOARD && !st.covered(it) }
            // Id of the first open screw matching pred, or -1.
            fun first(pred: (BoxScrew) -> Boolean): Int = open.firstOrNull(pred)?.id ?: -1
            val iceId = first { it.iced }
            val keyId = first { it.kind == ScrewKind.KEY }
            val lockId = first { it.by != null }
            val bombId = first { it.kind == ScrewKind.BOMB }
            when {
                // The when takes only the first match in this priority order, so at most one
                // learning tip is queued per scan; target 5 anchors the bubble to the screw's
                // ring.
                iceId >= 0 && !done("ice1") -> tip("ice1", R.string.bx_tip_ice1, 5, rid = iceId)
                keyId >= 0 && !done("key1") -> tip("key1", R.string.bx_tip_key1, 5, rid = keyId)
                lockId >= 0 && !done("lock1") -> tip("lock1", R.string.bx_tip_lock1, 5, rid = lockId)
                bombId >= 0 && !done("bomb1") -> tip("bomb1", R.string.bx_tip_bomb1, 5, rid = bombId)
                hangId >= 0 && !done("hang1") -> tip("hang1", R.string.bx_tip_hang1, 5, rid = hangId)
                // Covered screws are excluded from open, so level 2 searches the full list for
                // one; no tip is queued if none is covered.
                levelIdx == 2 && !done("cover1") -> {
                    val cv = st.screws.firstOrNull { it.loc == ScrewLoc.BOARD && st.covered(it) }
                    if (cv != null) tip("cover1", R.string.bx_tut_cover, 5, rid = cv.id)
                }
            }
        }
        // hedef halkası + baloncuk hedefini takip et
        val rid = cur?.rid ?: -1
        // rid is used directly as an index into st.screws.
        val scr = if (rid >= 0) st.screws.getOrNull(rid) else null
        if (scr != null && scr.loc == ScrewLoc.BOARD) {
            // The ring follows the screw every frame at the screw radius passed in.
            tg.ringX = px(scr.x); tg.ringY = py(scr.y); tg.ringR = scR
        } else {
            tg.ringX = Float.NaN
            // Once the referenced screw leaves the board, a non-sticky tip advances at once
            // instead of waiting out its 4200 ms.
            if (rid >= 0) { // hedef artık tahtada değil (alındı/toplandı) — hemen kapat
                cur?.let { if (!it.sticky) nextTip() }
            }
        }
    }

    // --- Dokunma ---
    /**
     * Dokunma. true dönerse olay modal/eğitim tarafından yutuldu.
     * Eğitimde "yanlış yer" de yutulur: oyuncu her an doğru parmağa baksın.
     */
    fun touch(x: Float, y: Float): Boolean {
        // Every touch resets the idle timer, even one a modal swallows.
        lastAction = nowMs()
        // Order matters: the stay button, then any touch outside the panel dismiss; only then is
        // the exit button checked; other touches inside the panel are swallowed with no effect.
        if (confirm) {
            when {
                btnA.contains(x, y) -> { confirm = false; sound.playBtnSoft() } // DEVAM ET
                !panelR.contains(x, y) -> { confirm = false; sound.playBtnSoft() }
                btnB.contains(x, y) -> { confirm = false; panel = false; sound.playBtnBack(); onExit() }
            }
            return true
        }
        // Rows 0-1 start a slider drag and jump the volume to the touch point; rows 2-3 flip
        // vibration and colour-blind mode; outside the panel or btnA closes it; btnB clears all
        // tips and replays the tutorial.
        if (panel) {
            when {
                rows[0].contains(x, y) -> { dragVol = 0; setVol(0, volFromX(0, x)) }
                rows[1].contains(x, y) -> { dragVol = 1; setVol(1, volFromX(1, x)) }
                rows[2].contains(x, y) -> { sound.vibrationEnabled = !sound.vibrationEnabled; sound.playBtnSoft() }
                rows[3].contains(x, y) -> { colorblind = !colorblind; sound.playBtnSoft() }
                btnA.contains(x, y) -> { panel = false; sound.playBtnSoft() }
                !panelR.contains(x, y) -> { panel = false; sound.playBtnSoft() }
                btnB.contains(x, y) -> { panel = false; resetTips(); replayTutorial(); sound.playBtnHard() }
                btnC.contains(x, y) -> {
                    panel = false; sound.playBtnBack()
                    // Leaving needs confirmation only after at least one tap in a game still
                    // playing; otherwise it exits directly.
                    if (tg.taps > 0 && tg.playing) confirm = true else onExit()
                }
            }
            return true
        }
        // The gear is checked before the tutorial filter, so settings stay reachable during step
        // 0.
        if (gear.contains(x, y)) { openPanel(); return true }
        // skipR is laid out only by draw, and only while the tutorial runs.
        if (tut && skipR.contains(x, y)) { skipTut(); sound.playBtnSoft(); return true }
        // eğitim adım-0: yalnız istenen cıvataya izin ver
        if (tut && tutStep == 0 && tg.playing && !tg.tapX.isNaN()) {
            // Step-0 filter: a touch within 1.7 screw radii of its nearest board screw counts as a
            // screw tap (scR 20 px gives 34 px); farther touches pass through untouched.
            val st = scSt; val px = scPx; val py = scPy
            if (st != null && px != null && py != null) {
                fun dist(s: BoxScrew) = kotlin.math.hypot(px(s.x) - x, py(s.y) - y)
                val nearest = st.screws.filter { it.loc == ScrewLoc.BOARD }.minByOrNull { dist(it) }
                if (nearest != null && dist(nearest) <= scR * 1.7f) {
                    // The wanted screw is the board screw nearest the tutorial tap point; tapping
                    // any other screw shows a warning toast and swallows the touch.
                    val want = st.screws.filter { it.loc == ScrewLoc.BOARD }
                        .minByOrNull {
                            val dx = px(it.x) - tg.tapX; val dy = py(it.y) - tg.tapY
                            kotlin.math.hypot(dx, dy)
                        }
                    if (want != null && want.id != nearest.id) {
                        toast(R.string.bx_tut_only, true)
                        return true
                    }
                    // doğru cıvata — işlemeye devam
                }
            }
        }
        // sticky olmayan ipucu dokununca geçilir
        cur?.let { if (!it.sticky && nowMs() - curStart > 500L) nextTip() }
        // False hands the touch to the game; the 500 ms check above keeps a tip from being skipped
        // by a touch arriving right after it appeared.
        return false
    }

    /**
     * A disabled channel reads as 0, so its slider shows empty and its icon is crossed out.
     */
    private fun volOf(row: Int): Float =
        if (row == 0) { if (sound.isSfxEnabled) sound.sfxVolume else 0f }
        else { if (sound.isMusicEnabled) sound.musicVolume else 0f }
    /** Kaydırıcı değerini uygular; 0.04 altı kapalı sayılır. */
    private fun setVol(row: Int, v: Float) {
        // Below 0.04 the slider counts as off; e.g. dragging to 0.03 disables the channel.
        val on = v >= 0.04f
        if (row == 0) {
            // When turning off, the near-zero slider value is not stored; the previous volume is
            // kept, raised to at least 0.5 (music: 0.3).
            sound.sfxVolume = if (on) v else sound.sfxVolume.coerceAtLeast(0.5f)
            if (sound.isSfxEnabled != on) sound.isSfxEnabled = on
            if (on) sound.sfxVolume = v
        } else {
            sound.musicVolume = if (on) v else sound.musicVolume.coerceAtLeast(0.3f)
            if (sound.isMusicEnabled != on) {
                sound.isMusicEnabled = on
                // Music is started only on an off-to-on change.
                if (on) sound.ensureMusic()
            }
            if (on) sound.musicVolume = v
        }
    }
    /**
     * Maps x onto the same track drawPanel draws, from left+66dp to right-22dp; e.g. at density 1
     * with left 0 and right 300: (172-66)/212 = 0.5; outside the track it clamps to 0 or 1.
     */
    private fun volFromX(row: Int, x: Float): Float {
        val r = rows[row]
        val tx = r.left + 66f * density
        return ((x - tx) / (r.right - 22f * density - tx)).coerceIn(0f, 1f)
    }

    /**
     * For move and up events: returns false when no drag is active so the host handles them; on
     * release the sound-effects row plays a sample click and the drag ends.
     */
    fun dragVolume(x: Float, up: Boolean): Boolean {
        if (!panel || dragVol < 0) return false
        setVol(dragVol, volFromX(dragVol, x))
        if (up) { if (dragVol == 0) sound.playBtnSoft(); dragVol = -1 }
        return true
    }

    /**
     * Back closes the confirmation first, then the panel; false lets the host handle back.
     */
    fun onBack(): Boolean {
        return when {
            confirm -> { confirm = false; true }
            panel -> { panel = false; true }
            else -> false
        }
    }

    // --- Çizim ---
    private fun label(c: Canvas, text: String, x: Float, y: Float, size: Float, col: Int = -1,
                      outline: Int = 0xCC2A1204.toInt(), maxW: Float = Float.MAX_VALUE,
                      align: Paint.Align = Paint.Align.CENTER) {
        // Alignment is set only for this call and put back to CENTER, which drawTip, drawToast and
        // the skip button assume.
        txt.textAlign = align
        var sz = size
        if (maxW < Float.MAX_VALUE) sz = Ui.fitSize(txt, text, sz, maxW)
        txt.textSize = sz
        Ui.outlinedText(c, text, x, y, txt, col, outline, sz * 0.14f)
        txt.textAlign = Paint.Align.CENTER
    }

    private fun drawHand(c: Canvas, x: Float, y: Float, r: Float, now: Long) {
        // A 1100 ms cycle: the ring grows from 1.1r to 2.0r while fading out; at ph 0.5 the radius
        // is 1.55r and the alpha 127.
        val ph = (now % 1100) / 1100f
        strokeP.color = 0xFFFFFFFF.toInt(); strokeP.strokeWidth = 3.5f * density
        strokeP.alpha = ((1f - ph) * 255).toInt()
        c.drawCircle(x, y, r * (1.1f + ph * 0.9f), strokeP)
        strokeP.alpha = 255
        // The glyph bobs ±6dp on a sine of about 1 s period (2π·160 ms) and sits below and right
        // of the target.
        val bob = kotlin.math.sin(now / 160f) * 6f * density
        label(c, "\uD83D\uDC46", x + r * 0.2f, y + r * 1.9f + bob, 40f * density)
    }

    /**
     * The same button rects serve the panel and the confirmation; whichever was drawn last defines
     * the hit areas, and before any draw they are empty.
     */
    private val btnA = RectF()
    private val btnB = RectF()
    private val btnC = RectF()
    /**
     * Rows 0-1 are the sliders and 2-3 the toggles.
     */
    private val rows = Array(5) { RectF() }
    /**
     * Also shared by both modals; touch treats a touch outside it as a dismiss.
     */
    private val panelR = RectF()   // paneller: ortak panel çerçevesi (ayarlar + çıkış onayı)

    private fun drawPanel(c: Canvas, w: Float, h: Float) {
        fill.color = 0xCC000000.toInt(); c.drawRect(0f, 0f, w, h, fill)
        val pw = minOf(w * 0.92f, 340f * density)
        val rowH = 48f * density
        val btnH = 46f * density
        val gap = 6f * density
        // Height = 14dp + 3 × (button + 10dp) + 4 × (row + gap) + 56dp header; at density 1 that
        // is 14 + 168 + 216 + 56 = 454 dp.
        val ph = 14f * density + ((10f * density + btnH) * 3 + (4 * (rowH + gap) + 56f * density))
        val left = (w - pw) / 2f
        // Clamped at 6dp, so a panel taller than the screen starts near the top and runs off the
        // bottom rather than both edges.
        val top = ((h - ph) / 2f).coerceAtLeast(6f * density)
        panelR.set(left, top, left + pw, top + ph)
        Ui.nine(c, bmpPanel, panelR, 100, 36f * density)
        label(c, resString(R.string.label_settings), w / 2f, top + 40f * density, 22f * density,
            0xFFFFE066.toInt(), maxW = pw * 0.8f)
        // 0-SFX, 1-MUSIC, 2-TITREŞİM, 3-Renk-körü modu
        var y = top + 56f * density
        for (i in 0 until 2) {
            val r = rows[i]
            r.set(left + 14f * density, y, left + pw - 14f * density, y + rowH)
            fill.color = 0x33FFFFFF
            c.drawRoundRect(r, 12f * density, 12f * density, fill)
            // Uses the same 0.04 off threshold as setVol.
            val v = volOf(i); val off = v < 0.04f
            val ic = if (i == 0) icoSfxBtn else icoMusicBtn; val ib = 38f * density
            Ui.fit(c, ic, RectF(r.left + 12f * density, r.centerY() - ib / 2f,
                r.left + 12f * density + ib, r.centerY() + ib / 2f), if (off) 110 else 255)
            if (off) { // kapalı = çapraz çizgi (renk şart değil)
                strokeP.color = 0xFFE53935.toInt(); strokeP.strokeWidth = 4f * density
                strokeP.strokeCap = Paint.Cap.ROUND
                val ir = RectF(r.left + 12f * density, r.centerY() - ib / 2f,
                    r.left + 12f * density + ib, r.centerY() + ib / 2f)
                c.drawLine(ir.left + 4f * density, ir.bottom - 4f * density, ir.right - 4f * density, ir.top + 4f * density, strokeP)
            }
            // Track geometry mirrors volFromX, so the knob sits where a touch would set the same
            // value.
            val tx = r.left + 66f * density; val tw = r.right - 22f * density - tx
            val ty = r.centerY(); val sh = 22f * density
            c.drawBitmap(sliderTrack, null, RectF(tx - 8f * density, ty - sh / 2f, tx + tw + 8f * density, ty + sh / 2f), null)
            val fillW = tw * v; val hh = sh * 0.34f
            // The filled bar is skipped when under 1 px; the knob centre is tx + tw·v.
            if (fillW > 1f) { fill.color = 0xFFF0A020.toInt(); c.drawRoundRect(tx, ty - hh / 2f, tx + fillW, ty + hh / 2f, hh / 2f, hh / 2f, fill) }
            val kx = tx + fillW; val ks = 30f * density
            c.drawBitmap(sliderKnob, null, RectF(kx - ks / 2f, ty - ks / 2f, kx + ks / 2f, ty + ks / 2f), null)
            y += rowH + gap
        }
        // 2..3 anahtar satırları: simge + etiket + açık/kapalı düğmesi
        val labels = arrayOf(resString(R.string.label_vibration), resString(R.string.bx_colorblind))
        // States are read fresh on each draw, so a toggle tap shows on the next frame.
        val states = booleanArrayOf(sound.vibrationEnabled, colorblind)
        val syms = arrayOf("\uD83D\uDCF3", "\uD83D\uDC41")
        for (i in 0 until 2) {
            val r = rows[2 + i]
            r.set(left + 14f * density, y, left + pw - 14f * density, y + rowH)
            toggleRow(c, r, labels[i], states[i], syms[i])
            y += rowH + gap
        }
        y += 6f * density
        // Button y advances by btnH + 10dp, matching the three button terms in the height formula.
        btnA.set(left + 28f * density, y, left + pw - 28f * density, y + btnH)
        btn(c, bmpGreen, btnA, resString(R.string.bx_continue), 0xCC0B3A10.toInt()); y += btnH + 10f * density
        btnB.set(left + 28f * density, y, left + pw - 28f * density, y + btnH)
        btn(c, bmpBlue, btnB, resString(R.string.bx_howto), 0xCC0B2A55.toInt()); y += btnH + 10f * density
        btnC.set(left + 28f * density, y, left + pw - 28f * density, y + btnH)
        btn(c, bmpRed, btnC, resString(R.string.bx_leave), 0xCC5A0A04.toInt())
    }
    private fun btn(c: Canvas, bg: Bitmap, r: RectF, text: String, textCol: Int) {
        // The background spans 1.5× the button height around its centre, so the bitmap is taller
        // than the hit rect; text sits 6dp low and is capped at 84% of the width.
        val h = r.height() * 0.75f
        Ui.fit(c, bg, RectF(r.left, r.centerY() - h, r.right, r.centerY() + h))
        label(c, text, r.centerX(), r.centerY() + 6f * density, 17f * density, 0xFFFFFFFF.toInt(), textCol, r.width() * 0.84f)
    }
    private fun toggleRow(c: Canvas, r: RectF, name: String, on: Boolean, icon: String) {
        fill.color = 0x33FFFFFF
        c.drawRoundRect(r, 12f * density, 12f * density, fill)
        // ikon (solda)
        label(c, icon, r.left + 26f * density, r.centerY() + 9f * density, 24f * density)
        // The name is left-aligned from 50dp and its width leaves 70dp for the 56dp toggle and its
        // 10dp margin.
        label(c, name, r.left + 50f * density, r.centerY() + 6f * density, 16f * density,
            align = Paint.Align.LEFT, maxW = r.width() - 50f * density - 70f * density)
        val tw = 56f * density; val th = 30f * density
        Ui.fit(c, if (on) bmpOn else bmpOff, RectF(r.right - 10f * density - tw, r.centerY() - th / 2f,
            r.right - 10f * density, r.centerY() + th / 2f))
    }

    /**
     * Anchors by target: 0 tap point, 1 below the box, 2 above the reserve, 3 above the boost
     * button, 5 the screw ring, anything else below the hint button; NaN points fall back to
     * mid-width and 40% height.
     */
    private fun drawTip(c: Canvas, t: Tip, w: Float, h: Float, now: Long) {
        // ankraj
        val ax: Float; val ay: Float
        val below: Boolean
        when (t.target) {
            0 -> {
                ax = if (tg.tapX.isNaN()) w / 2f else tg.tapX
                ay = if (!tg.tapY.isNaN()) tg.tapY else h * 0.4f
                below = false
            }
            1 -> { ax = tg.box.centerX(); ay = tg.box.bottom - 2f * density; below = true }
            2 -> { ax = tg.res.centerX(); ay = tg.res.top - 22f * density; below = false }
            3 -> { ax = tg.boost.centerX(); ay = tg.boost.top; below = false }
            5 -> { // tahta hedefi: parmağı kapatmasın — halkanın üstünde/altında
                ax = if (tg.ringX.isNaN()) w / 2f else tg.ringX
                ay = if (!tg.ringY.isNaN()) tg.ringY else h * 0.4f
                below = false
            }
            else -> { ax = tg.hint.centerX(); ay = tg.hint.bottom; below = true }
        }
        // baloncuk — hafif süzülme
        val floatY = kotlin.math.sin(now / 220f) * 3f * density
        // Wrapping uses txt, so its size is set before wrap measures.
        val text = resString(t.res)
        txt.textSize = 15f * density
        val maxTW = minOf(w - 40f * density, 270f * density)
        val lines = wrap(text, maxTW - 24f * density)
        val lineH = txt.textSize * 1.2f
        // Width is the widest line plus 28dp, capped at the screen width minus 20dp, which keeps
        // the horizontal clamp's range valid.
        val tw = lines.maxOf { txt.measureText(it) }.let { (it + 28f * density).coerceAtMost(w - 20f * density) }
        val bh = lines.size * lineH + 20f * density
        // Above the anchor the gap scales with tapR; floatY drifts the bubble ±3dp.
        var by = if (below) ay + 12f * density + floatY else ay - tg.tapR * 1.6f - 14f * density - bh - floatY
        // hedefli baloncuk: halkanın üstüne binmez
        if (t.target == 5) {
            // A ring tip sits above 1.6× the ring radius; if that would leave under 70dp at the
            // top it moves below 1.9× the radius.
            val ringTop = ay - tg.ringR * 1.6f
            by = ringTop - 14f * density - bh - floatY
            if (by < 70f * density) { // üstte yer yoksa halkanın ALTINA
                by = ay + tg.ringR * 1.9f + 14f * density
            }
        }
        // Tap-target tips likewise drop below the tap point when there is no room above.
        if (t.target == 0 && by < 70f * density) { // dokunma hedefinde: üstte yer yoksa alta
            by = ay + tg.tapR * 1.9f + 52f * density
        }
        // Keeps a 10dp margin on both sides while staying as centred on the anchor as possible.
        val bx = (ax - tw / 2f).coerceIn(10f * density, w - 10f * density - tw)
        val r = RectF(bx, by, bx + tw, by + bh)
        // gölge + gövde
        fill.color = 0x55000000
        // Shadow is the same rect offset 3dp down.
        c.drawRoundRect(RectF(r).apply { offset(0f, 3f * density) }, 14f * density, 14f * density, fill)
        fill.color = 0xFFFFF3D6.toInt()
        c.drawRoundRect(r, 14f * density, 14f * density, fill)
        strokeP.color = 0xFF8A5A2A.toInt(); strokeP.strokeWidth = 2.5f * density
        c.drawRoundRect(r, 14f * density, 14f * density, strokeP)
        // ok
        val tx = ax.coerceIn(r.left + 20f * density, r.right - 20f * density)
        path.reset()
        // The arrow points up when the bubble lies below its anchor, else down; its tip x is
        // clamped 20dp inside the rounded corners.
        if (below || (t.target == 0 || t.target == 5) && by > ay) {
            path.moveTo(tx - 9f * density, r.top + 1f); path.lineTo(tx, r.top - 10f * density); path.lineTo(tx + 9f * density, r.top + 1f)
        } else {
            path.moveTo(tx - 9f * density, r.bottom - 1f); path.lineTo(tx, r.bottom + 10f * density); path.lineTo(tx + 9f * density, r.bottom - 1f)
        }
        path.close()
        fill.color = 0xFFFFF3D6.toInt(); c.drawPath(path, fill)
        // metin
        txt.color = 0xFF3A200C.toInt(); txt.style = Paint.Style.FILL; txt.textAlign = Paint.Align.CENTER
        // Lines stack at 1.2× text size from a 10dp top padding.
        lines.forEachIndexed { i, line ->
            c.drawText(line, r.centerX(), r.top + 10f * density + txt.textSize * 0.95f + i * lineH, txt)
        }
    }
    /**
     * Greedy wrap on single spaces using txt's current size; a word wider than max still gets its
     * own line, unbroken.
     */
    private fun wrap(text: String, max: Float): List<String> {
        val out = mutableListOf<String>()
        var line = ""
        for (w in text.split(' ')) {
            val test = if (line.isEmpty()) w else "$line $w"
            if (txt.measureText(test) <= max || line.isEmpty()) line = test
            else { out.add(line); line = w }
        }
        if (line.isNotEmpty()) out.add(line)
        return out
    }

    private fun drawToast(c: Canvas, w: Float, now: Long) {
        // Alpha = min(1, remaining / 300 ms) × 255; with 150 ms left that gives 127.
        val a = (minOf(1f, (toastUntil - now) / 300f) * 255).toInt().coerceIn(0, 255)
        val text = resString(toastRes)
        txt.textSize = 15f * density
        val tw = (txt.measureText(text) + 32f * density).coerceAtMost(w - 24f * density)
        // Placed 40dp below the box frame, centred horizontally.
        val r = RectF((w - tw) / 2f, tg.box.bottom + 40f * density,
            (w + tw) / 2f, tg.box.bottom + 40f * density + 38f * density)
        // Background alpha is scaled to at most 225; a warning only changes the red channel.
        fill.color = Color.argb(a * 225 / 255, if (toastWarn) 0x96 else 0x1E, 0x1E, 0x14)
        c.drawRoundRect(r, 19f * density, 19f * density, fill)
        strokeP.color = Color.argb(a, 255, 255, 255); strokeP.strokeWidth = 1.5f * density
        c.drawRoundRect(r, 19f * density, 19f * density, strokeP)
        txt.color = Color.argb(a, 255, 255, 255); txt.textSize = Ui.fitSize(txt, text, 15f * density, tw - 20f * density)
        c.drawText(text, r.centerX(), r.centerY() + txt.textSize * 0.34f, txt)
    }

    /**
     * Returns true while anything animates so the host keeps redrawing; when modal only the panel
     * layers are drawn.
     */
    fun draw(c: Canvas, w: Float, h: Float): Boolean {
        val now = nowMs()
        var anim = false
        if (!modal) {
            // rezerv dolulugu uyarisi — en az bir bos yuva kalinca de.
            if (tg.playing && tg.resCount >= tg.resMax - 1 && tg.resCount > 0) {
                // Warns once the reserve is one slot short of full; with resMax 5 it fires at 4
                // and 5; resCount > 0 keeps resMax 1 from warning on an empty reserve.
                tip("resfull", R.string.bx_tip_resfull, 2)
                val a = 0.5f + 0.5f * kotlin.math.sin(now / 180f)
                strokeP.color = 0xFFFF4A30.toInt(); strokeP.strokeWidth = 3.5f * density
                strokeP.alpha = (120 + 135 * a).toInt()
                val rr = RectF(tg.res); rr.inset(-2f * density, -2f * density)
                c.drawRoundRect(rr, 18f * density, 18f * density, strokeP); strokeP.alpha = 255
                anim = true
            }
            // boşta kalınca ipucu düğmesinde nabız halkası
            val idle = now - lastAction
            // Idle pulse after 9 s without input, outside the tutorial; the hint tip joins after
            // 12 s.
            if (tg.playing && idle > 9000 && !tut) {
                val a = 0.5f + 0.5f * kotlin.math.sin(now / 220f)
                strokeP.color = 0xFFFFE066.toInt(); strokeP.strokeWidth = 3f * density
                strokeP.alpha = (90 + 165 * a).toInt()
                c.drawCircle(tg.hint.centerX(), tg.hint.centerY(),
                    tg.hint.width() * (0.56f + 0.1f * a), strokeP)
                strokeP.alpha = 255
                if (idle > 12000) tip("hint", R.string.bx_tip_hint, 4)
                anim = true
            }
            // eğitim zinciri: adım 1 bitince adım 2
            if (tut && tutStep == 1 && cur == null && queue.isEmpty()) {
                // Step 1 turns into step 2 only after the box tip has cleared, showing a sticky
                // tip at the tap point with the finger back on.
                tutStep = 2; handOn = true
                cur = Tip("tut_three", R.string.bx_tut_three, 0, true); curStart = now
            }
            // eğitim adım 0: kararma + parmak
            if (tut && tutStep == 0 && handOn && !tg.tapX.isNaN()) {
                // Even-odd fill of the full-screen rect plus a circle dims everything except a
                // hole of 1.5× tapR; the fill type is restored for later users.
                path.reset(); path.fillType = Path.FillType.EVEN_ODD
                path.addRect(0f, 0f, w, h, Path.Direction.CW)
                path.addCircle(tg.tapX, tg.tapY, tg.tapR * 1.5f, Path.Direction.CW)
                fill.color = 0x99000000.toInt(); c.drawPath(path, fill); path.fillType = Path.FillType.WINDING
                strokeP.color = 0xFFFFE066.toInt(); strokeP.strokeWidth = 3f * density
                c.drawCircle(tg.tapX, tg.tapY, tg.tapR * 1.5f, strokeP)
            }
            // The finger is drawn in any step where handOn is set and a tap point exists.
            if (handOn && !tg.tapX.isNaN()) { drawHand(c, tg.tapX, tg.tapY, tg.tapR, now); anim = true }
            // baloncuk
            cur?.let { t ->
                if (!t.sticky && now - curStart > 4200) nextTip()
                // cur is read again because the auto-advance above may have replaced or cleared
                // it.
                cur?.let { t2 ->
                    if (t2.target == 5 && !tg.ringX.isNaN()) { // hedef halka
                        val ph = (now % 1100) / 1100f
                        strokeP.color = 0xFFFFE066.toInt(); strokeP.strokeWidth = 3.5f * density
                        strokeP.alpha = ((1f - ph) * 255).toInt()
                        c.drawCircle(tg.ringX, tg.ringY, tg.ringR * (1.1f + ph * 0.9f), strokeP)
                        strokeP.alpha = 255
                    }
                    // kutu hedefli ipucunda kutu çerçevesi yanıp söner
                    if (t2.target == 1) {
                        val ph = 0.5f + 0.5f * kotlin.math.sin(now / 160f)
                        strokeP.color = 0xFFFFE066.toInt(); strokeP.strokeWidth = 3.5f * density
                        strokeP.alpha = (130 + 125 * ph).toInt()
                        // Negative vertical inset grows the frame 2dp up and down while shrinking
                        // it 4dp sideways.
                        val rr = RectF(tg.box); rr.inset(4f * density, -2f * density)
                        c.drawRoundRect(rr, 16f * density, 16f * density, strokeP)
                        strokeP.alpha = 255
                    }
                    drawTip(c, t2, w, h, now)
                    anim = true
                }
            }
            if (now < toastUntil) { drawToast(c, w, now); anim = true }
            // SKIP
            if (tut) {
                // Skip is laid out every frame just under the box at the right edge; touch
                // hit-tests this rect.
                val sw = 112f * density; val sh = 28f * density
                skipR.set(w - 8f * density - sw, tg.box.bottom + 4f * density, w - 8f * density, tg.box.bottom + 4f * density + sh)
                fill.color = 0x88000000.toInt(); c.drawRoundRect(skipR, sh / 2f, sh / 2f, fill)
                txt.color = 0xFFEEEEEE.toInt(); txt.textSize = Ui.fitSize(txt, resString(R.string.bx_tut_skip), 12f * density, sw - 12f * density)
                c.drawText(resString(R.string.bx_tut_skip), skipR.centerX(), skipR.centerY() + txt.textSize * 0.34f, txt)
                anim = true
            }
        }
        // panel katmanlari
        if (confirm) drawConfirm(c, w, h) else if (panel) drawPanel(c, w, h)
        return anim
    }
    // --- Çıkış onayı ---
    private fun drawConfirm(c: Canvas, w: Float, h: Float) {
        // A fixed 220dp box that reuses panelR, btnA and btnB, so touch's confirm branch tests
        // what is drawn here.
        fill.color = 0xCC000000.toInt(); c.drawRect(0f, 0f, w, h, fill)
        val pw = minOf(w * 0.9f, 320f * density)
        val ph = 220f * density
        val left = (w - pw) / 2f; val top = (h - ph) / 2f
        panelR.set(left, top, left + pw, top + ph)
        Ui.nine(c, bmpPanel, panelR, 100, 36f * density)
        label(c, resString(R.string.bx_confirm_title), w / 2f, top + 46f * density, 22f * density,
            0xFFFFE066.toInt(), maxW = pw * 0.84f)
        // Size is set before wrap because wrap measures with txt.
        txt.textSize = 15f * density
        wrap(resString(R.string.bx_confirm_body), pw - 56f * density).forEachIndexed { i, line ->
            label(c, line, w / 2f, top + 78f * density + i * 19f * density, 15f * density,
                0xFFFFE9B8.toInt(), maxW = pw - 40f * density)
        }
        // Two equal buttons with 28dp outer margins and a 10dp gap between them.
        val bt = 48f * density; val bw = (pw - 56f * density - 10f * density) / 2f
        val by = top + ph - 28f * density - bt
        btnA.set(left + 28f * density, by, left + 28f * density + bw, by + bt)
        btn(c, bmpGreen, btnA, resString(R.string.bx_stay), 0xCC0B3A10.toInt())
        btnB.set(left + pw - 28f * density - bw, by, left + pw - 28f * density, by + bt)
        btn(c, bmpRed, btnB, resString(R.string.bx_exit), 0xCC5A0A04.toInt())
    }

    // --- Renk-körü modu: cıvata üstünde renkten bağımsız şekil ---
    /** alpha: 0..1 — şeklin saydamlığı; çok soluksa çizilmez */
    fun symbol(c: Canvas, color: Int, x: Float, y: Float, r: Float, alpha: Float = 1f) {
        // Nothing is drawn while colour-blind mode is off.
        if (!colorblind) return
        val a = (255 * alpha).toInt().coerceIn(0, 255)
        // Alpha under 10/255 is skipped; e.g. alpha 0.03 gives 7.
        if (a < 10) return
        path.reset()
        // A negative colour gives a negative remainder and falls through to the hexagon.
        when (color % 8) {
            // Shape is picked by color % 8: 0 circle, 1 square, 2 triangle, 3 star, 4 diamond, 5
            // and 6 plus, 7 hexagon; 8 wraps to a circle.
            0 -> path.addCircle(x, y, r * 0.85f, Path.Direction.CW)
            1 -> path.addRect(x - r * 0.78f, y - r * 0.78f, x + r * 0.78f, y + r * 0.78f, Path.Direction.CW)
            2 -> { path.moveTo(x, y - r); path.lineTo(x + r * 0.95f, y + r * 0.8f); path.lineTo(x - r * 0.95f, y + r * 0.8f); path.close() }
            3 -> for (i in 0 until 10) { // yıldız
                // Ten points 36° apart from the top, alternating full and 0.45 radius.
                val ang = -Math.PI / 2 + i * Math.PI / 5
                val rr = if (i % 2 == 0) r else r * 0.45f
                val px = x + (rr * Math.cos(ang)).toFloat(); val py = y + (rr * Math.sin(ang)).toFloat()
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                if (i == 9) path.close()
            }
            4 -> { path.moveTo(x, y - r); path.lineTo(x + r * 0.8f, y); path.lineTo(x, y + r); path.lineTo(x - r * 0.8f, y); path.close() }
            // Colours 5 and 6 share the plus shape; 6 is rotated 45 degrees below to make a cross.
            5, 6 -> { path.addRect(x - r, y - r * 0.3f, x + r, y + r * 0.3f, Path.Direction.CW)
                path.addRect(x - r * 0.3f, y - r, x + r * 0.3f, y + r, Path.Direction.CW) } // + / ×
            else -> for (i in 0 until 6) { // altıgen
                // Six vertices starting at 30°.
                val ang = Math.PI / 6 + i * Math.PI / 3
                val px = x + (Math.cos(ang) * r * 0.95f).toFloat(); val py = y + (Math.sin(ang) * r * 0.95f).toFloat()
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                if (i == 5) path.close()
            }
        }
        // save/restore confines the 45° rotation to this shape.
        c.save()
        if (color % 8 == 6) c.rotate(45f, x, y)
        // The dark outline is stroked first and the white fill drawn over it, so only the outer
        // half of the stroke shows; width is at least 1.5dp or 38% of r.
        strokeP.color = Color.argb(a, 0, 0, 0); strokeP.strokeWidth = maxOf(1.5f * density, r * 0.38f)
        strokeP.strokeJoin = Paint.Join.ROUND
        c.drawPath(path, strokeP)
        fill.color = Color.argb(a, 0xFF, 0xFF, 0xFF); c.drawPath(path, fill)
        c.restore()
        // Alpha is reset so the next strokeP user does not inherit a faint stroke.
        strokeP.alpha = 255
    }

    fun drawGear(c: Canvas) {
        // Icon drawn 4dp inside the gear hit rect.
        Ui.fit(c, bmpGear, RectF(gear.left + 4f * density, gear.top + 4f * density,
            gear.right - 4f * density, gear.bottom - 4f * density))
    }
    fun layoutGear(home: RectF) {
        // The gear matches the home rect's size and sits 6dp to its right.
        gear.set(home.right + 6f * density, home.top, home.width() + (home.right + 6f * density), home.bottom)
    }
    /**
     * Read by scan, draw and touch to suspend tips and gameplay input.
     */
    val modal get() = panel || confirm
    // -- Olay yüzeyi --
    fun onEvent(e: BoxEvent, st: BoxState) {
        // Game events count as activity for the idle timer.
        lastAction = nowMs()
        when (e) {
            is BoxEvent.ToBox -> if (tut) { if (tutStep == 0) { tutStep = 1; handOn = false
                // In tutorial step 0 the first boxed screw moves to step 1, hides the finger and
                // replaces the current tip with a box tip; outside the tutorial it ends the finger
                // and queues the one-time box tip.
                cur = Tip("tut_box", R.string.bx_tut_box, 1, false); curStart = nowMs() } }
                else { endHand(); tip("box", R.string.bx_tip_box, 1, rid = -1) }
            is BoxEvent.ToReserve -> {
                // A reserve move in steps 1-2 moves to step 3; the reserve tip waits behind a
                // non-sticky current tip but replaces a sticky one.
                if (tut && tutStep in 1..2) { tutStep = 3; handOn = false
                    val resTip = Tip("tut_res", R.string.bx_tut_res, 2, false)
                    val c = cur
                    if (c != null && !c.sticky) queue.addLast(resTip) else { cur = resTip; curStart = nowMs() } }
                else if (tut) Unit else endHand()
                // Then the one-time tips: undo on level 1 once the reserve holds 2+, a warning
                // toast when one slot short of full while playing (reserveMax 5: at 4 or 5),
                // otherwise the boost tip from 3.
                tip("res", R.string.bx_tip_res, 2)
                // geri-al ipucu: rezerv 2+ olduğunda bir kez göster
                if (levelIdx == 1 && st.reserve.size >= 2) tip("undo1", R.string.bx_tut_undo, 3)
                // rezerv dolmak üzere: uyarı toast'u
                if (st.reserve.size >= st.reserveMax - 1 && st.status == BoxStatus.PLAYING) toast(R.string.bx_warn_res, true)
                else if (st.reserve.size >= 3) tip("boost", R.string.bx_tip_boost, 3)
            }
            is BoxEvent.KeyTaken -> endHand()
            is BoxEvent.IceBreaks -> { endHand(); tip("ice", R.string.bx_tip_ice, 0, rid = -1) }
            is BoxEvent.Fuse -> tip("bomb", R.string.bx_tip_bomb, 0, rid = -1)
            is BoxEvent.PlankFalls -> if (tut && tutStep < 4) { tutStep = 4; handOn = false
                // A falling plank moves the tutorial to step 4 with the same queue-or-replace
                // rule; outside the tutorial it does nothing.
                val plankTip = Tip("tut_plank", R.string.bx_tut_plank, 5, false)
                val c = cur
                if (c != null && !c.sticky) queue.addLast(plankTip) else { cur = plankTip; curStart = nowMs() }
            }
            is BoxEvent.Blocked -> {
                // The first covered screw tapped on level 2 gets a ring tip; other blocks get a
                // cover or lock toast.
                val scr = st.screws.getOrNull(e.id)
                if (levelIdx == 2 && scr != null && st.covered(scr) && !done("cover1")) {
                    tip("cover1", R.string.bx_tut_cover, 5, rid = scr.id)
                } else {
                    toast(if (scr != null && st.covered(scr)) R.string.bx_tip_cover else R.string.bx_tip_lock, true)
                }
            }
            is BoxEvent.Won, is BoxEvent.Lost -> {
                // Win or loss clears all tips; a tutorial win is persisted, a loss only ends the
                // tutorial for this session, so level 0 runs it again next time.
                cur = null; queue.clear()
                if (tut && e is BoxEvent.Won) { finishTut(); toast(R.string.bx_tut_done) }
                else if (tut) { tut = false; handOn = false }
            }
            else -> Unit
        }
    }
    fun onLevelLoaded(levelIdx: Int) {
        // A new level clears tips, the toast and the idle timer.
        this.levelIdx = levelIdx; cur = null; queue.clear(); toastUntil = 0L; lastAction = nowMs()
        // The tutorial runs only on level 0 until box_tut_done is stored.
        tut = levelIdx == 0 && !prefs.getBoolean("box_tut_done", false)
        tutStep = 0; handOn = tut
        if (tut) { cur = Tip("tap", R.string.bx_tip_tap, 0, true); curStart = nowMs() }
    }
    /**
     * Only this writes box_tut_done, the key onLevelLoaded reads; box_tutorial_done is also set by
     * endHand.
     */
    private fun finishTut() { tut = false; handOn = false; prefs.edit().putBoolean("box_tut_done", true).putBoolean("box_tutorial_done", true).apply() }
    /**
     * Acts only while the finger is shown, and moves past the tap tip if it is current.
     */
    private fun endHand() { if (handOn) { handOn = false; prefs.edit().putBoolean("box_tutorial_done", true).apply(); if (cur?.key == "tap") nextTip() } }
    /**
     * Marks the undo and cover tips as seen so they do not appear after skipping.
     */
    private fun skipTut() { finishTut(); cur = null; queue.clear()
        prefs.edit().putBoolean("box_tip_undo1", true).putBoolean("box_tip_cover1", true).apply() }
    fun openPanel() { panel = true; sound.playBtnSoft() }
    /**
     * Clears the listed tip flags plus undo1, cover1 and both tutorial keys, then empties the
     * queue.
     */
    fun replayTutorial() { val e = prefs.edit(); listOf("box", "res", "cover", "lock", "ice",
        "bomb", "boost", "hint").forEach { e.remove("box_tip_$it") }
        e.remove("box_tutorial_done").remove("box_tut_done").remove("box_tip_undo1").remove("box_tip_cover1").apply(); queue.clear()
        // The tutorial restarts only on level 0 before any tap, but the finger and the sticky tap
        // tip are set either way.
        tut = levelIdx == 0 && tg.taps == 0; tutStep = 0; handOn = true
        cur = Tip("tap", R.string.bx_tip_tap, 0, true); curStart = nowMs() }
    /**
     * Opens the confirmation directly, without the panel.
     */
    fun askExit() { confirm = true; sound.playBtnSoft() }
}
