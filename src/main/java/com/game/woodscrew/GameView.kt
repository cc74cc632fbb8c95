/*
 * Runs one level of the screw puzzle as a single custom View. setupLevel builds the board model
 * from a pack level or a generated spec, and layoutBoard maps that model to pixels. onTouchEvent
 * turns taps into moves, swaps, undo, restart and hints, and onDraw paints the board, the bars and
 * the end overlay. Every move pushes a snapshot onto undoStack before it animates, and animation
 * end listeners are separate classes handed this view. Solver tasks run on daemon threads and
 * receive copies of the state together with layoutGeneration, plus stateVersion for the
 * solvability check.
 */
package com.game.woodscrew

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Classic mode: screws between holes and the tray until every plank has fallen. */
class GameView(context: Context, val sound: SoundManager, level: Int, private val onBack: () -> Unit) : View(context) {
    /**
     * Density multiplier; every size in this view is a dp count times this.
     */
    val dp = resources.displayMetrics.density
    /**
     * Holds current_level, stars_N per level and total_stars, which checkWin writes.
     */
    private val prefs = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)
    // A negative level carries on at the stored current level.
    private var levelIdx = if (level >= 0) level else prefs.getInt("current_level", 0)

    /**
     * Indexed by a screw's colorId, which is also a hole's required colour; tint is built from
     * this array.
     */
    private val SCREW_COLORS = intArrayOf(
        0xFFE83030.toInt(), 0xFF2A7BF0.toInt(), 0xFF22BD4C.toInt(), 0xFFF3C80A.toInt(),
        0xFFA63BE0.toInt(), 0xFFF07A12.toInt(), 0xFF14C8C0.toInt(), 0xFFE0388A.toInt())
    /**
     * Same colorId indexing as SCREW_COLORS; used for selection glows and win bursts.
     */
    val SCREW_GLOWS = intArrayOf(
        0xFFFF8080.toInt(), 0xFF80C0FF.toInt(), 0xFF80F0A0.toInt(), 0xFFFFE860.toInt(),
        0xFFD890FF.toInt(), 0xFFFFB060.toInt(), 0xFF60F0E8.toInt(), 0xFFFF90C8.toInt())
    private val theme = Theme(
        0xFF3A2414.toInt(), 0x14FFFFFF, 0x60281608, 0x40D4A040, 0xCC2A1A0E.toInt(), 0x60D4A040,
        intArrayOf(0xFFD9A45B.toInt(), 0xFFC98E48.toInt(), 0xFFE0B070.toInt()),
        intArrayOf(0xFFB87838.toInt(), 0xFFA86A30.toInt(), 0xFFC4884A.toInt()),
        0xFFF0C840.toInt(), "oak")

    // Board model. Plank ids and hole ids are the topology's indices (horizontal planks first).
    private lateinit var spec: LevelSpec
    /**
     * Built from the topology; supplies nHoles and the plankLock and plankPred bitmasks read by
     * checkFreePlanks.
     */
    private lateinit var rules: BoardRules
    private var isPackLevel = true
    /**
     * Colour per hole id at the start, where a negative value means an empty hole (setupLevel
     * places screws only for values ≥ 0).
     */
    private var startColors = IntArray(0)
    /**
     * Per hole: entry 0 is the plank whose pos gives the hole's y, and entry 1 the plank whose pos
     * gives its x (see layoutBoard).
     */
    private var holeLocks: List<List<Int>> = emptyList()
    /**
     * Required colour per hole; a negative value accepts any colour.
     */
    private var holeReq = IntArray(0)
    val planks = ArrayList<Plank>()
    val holes = ArrayList<Hole>()
    val screws = ArrayList<Screw>()
    val traySlots = ArrayList<TraySlot>()
    /** One entry per move: each screw's place (hole id, or -1 - tray slot), then 1 per removed plank. */
    val undoStack = ArrayList<IntArray>()

    /**
     * Volatile because background tasks read it; newGeneration bumps it.
     */
    @Volatile var layoutGeneration = 0
    /**
     * Set when the view leaves the window; its setter is exposed to Java as markDetached.
     */
    @Volatile @set:JvmName("markDetached") var detached = false
    var gameWon = false
    var gameLost = false
    var lostReason = ""
    /**
     * Null when no hint is showing; onDraw keeps redrawing while it is set so the ring can pulse.
     */
    var hintScrewId: Int? = null
    private var hintHole = -1
    /**
     * Stored solver path; solutionStep indexes the next move in it that the player has not yet
     * made.
     */
    var solutionMoves: List<SolverMove> = emptyList()
    var solutionStep = 0
    var bfsRunning = false
    var solvabilityCheckRunning = false
    /**
     * Bumped on every board change (setup, move, undo), so a solvability result can be matched
     * against the board it was computed for.
     */
    var stateVersion = 0
    var generatedMinMoves = 0
    var parMoves = 0
    /**
     * 0 means no move limit: drawBars then shows moves used, and checkLoss never loses on moves.
     */
    var totalMaxMoves = 0
    var movesLeft = 0
    private var movesUsed = 0
    private var stars = 0
    private var newRecord = false

    /**
     * Every running animator, so that newGeneration can cancel them all.
     */
    private val anims = ArrayList<Animator>()
    /**
     * x and y are in pixels; vx, vy and gravity are per 16 ms step, since onDraw measures t in
     * those steps from t0 in uptime milliseconds.
     */
    private class Particle(val x: Float, val y: Float, val vx: Float, val vy: Float, val t0: Long, val size: Float, val gravity: Float, val color: Int)
    private val particles = ArrayList<Particle>()

    // Layout, set in layoutBoard.
    private var screwR = 0f
    private var plankTh = 0f
    private val trayRect = RectF()
    private val homeRect = RectF()
    private val btnRects = Array(3) { RectF() }   // undo, restart, hint
    /**
     * End-overlay buttons stacked 60 dp apart below the centre; a win uses three of them and a
     * loss two.
     */
    private val ovBtns = Array(3) { RectF() }
    private val tmp = RectF()
    private val path = Path()

    private val bgWood = Ui.bmp(context, R.drawable.bg_wood)
    private val plankBmp = Ui.bmp(context, R.drawable.plank_base)
    private val screwBmp = Ui.bmp(context, R.drawable.screw_base)
    private val holeBmp = Ui.bmp(context, R.drawable.hole_base)
    private val trayBmp = Ui.bmp(context, R.drawable.ui_tray)
    private val icons = listOf(R.drawable.ico_undo, R.drawable.ico_restart, R.drawable.ico_hint).map { Ui.bmp(context, it) }
    private val icoHome = Ui.bmp(context, R.drawable.ico_home)
    private val starFull = Ui.bmp(context, R.drawable.star_full)
    private val starEmpty = Ui.bmp(context, R.drawable.star_empty)

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bmpP = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    /**
     * One MULTIPLY filter per colour, so a single screw bitmap can be tinted to each screw colour.
     */
    private val tint = SCREW_COLORS.map { PorterDuffColorFilter(it, PorterDuff.Mode.MULTIPLY) }

    /**
     * Runs before the view has a size; setupLevel then skips layout until onSizeChanged.
     */
    init { setupLevel(levelIdx) }

    fun str(resId: Int): String = context.getString(resId)

    fun vibrate(ms: Long) = sound.haptic(ms)

    // ── Level setup ──────────────────────────────────────────────────────────

    /** Stale animations and searches see a new generation and drop their results. */
    private fun newGeneration() {
        layoutGeneration++
        bfsRunning = false; solvabilityCheckRunning = false
        // Iterates over a copy because cancelling an animator fires its onAnimationEnd, whose
        // listener removes it from anims.
        ArrayList(anims).forEach { it.cancel() }
        anims.clear()
    }

    /**
     * A daemon thread, so a running search does not keep the process alive.
     */
    private fun background(block: () -> Unit) = Thread(block).apply { isDaemon = true }.start()

    private fun setupLevel(idx: Int) {
        newGeneration()
        levelIdx = idx
        // Returns null when there is no pack level for idx; a generated spec is used instead.
        val fromPack = Levels.get(context, idx)
        isPackLevel = fromPack != null
        spec = fromPack ?: LevelGenerator.generate(idx)
        val topo = spec.topology()
        rules = topo.rules(spec.tray)
        startColors = topo.screwAtHole; holeLocks = topo.holeLocks; holeReq = topo.holeReq
        gameWon = false; gameLost = false; lostReason = ""; hintScrewId = null; hintHole = -1
        solutionMoves = emptyList(); solutionStep = 0; undoStack.clear(); movesUsed = 0; stateVersion++
        screws.clear(); planks.clear(); particles.clear()
        // Screw ids equal their index in screws and are assigned in hole order.
        startColors.forEachIndexed { h, c -> if (c >= 0) screws.add(Screw(screws.size, c, holeId = h)) }
        // Until RefineSolutionTask answers, par and budget come from the spec (same formula).
        generatedMinMoves = if (isPackLevel) 0 else spec.par
        parMoves = spec.par
        // Worked example: par 12, margin 3 and 10 screws on a generated level gives 12 + 3 + 5 =
        // 20 moves; the same numbers on a pack level give 15; a par of 0 means no limit.
        totalMaxMoves = if (spec.par > 0) spec.par + spec.margin + (if (isPackLevel) 0 else screws.size / 2) else 0
        movesLeft = totalMaxMoves
        if (width > 0) layoutBoard()
        // Copies are taken on the UI thread so the task does not read fields that later moves
        // change.
        val gen = layoutGeneration; val hc = startColors.copyOf(); val r = rules; val packLevel = isPackLevel; val margin = spec.margin
        background { RefineSolutionTask(r, hc, this, gen, packLevel, margin).invoke() }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { if (w > 0 && h > 0) layoutBoard() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); detached = false }

    /**
     * Bumping the generation cancels the animations and marks in-flight search results as
     * outdated.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); detached = true; newGeneration() }

    /** Fits the spec's lines into the board area; planks, holes, tray slots and screws get pixel places. */
    private fun layoutBoard() {
        val w = width.toFloat(); val h = height.toFloat()
        val topH = 64 * dp; val botH = 88 * dp
        homeRect.set(12 * dp, 10 * dp, 56 * dp, 54 * dp)
        // The three bottom buttons are 56 dp squares centred at a quarter, a half and three
        // quarters of the width, in the middle of the bottom bar.
        for (i in 0..2) btnRects[i].set(w * (i + 1) / 4 - 28 * dp, h - botH / 2 - 28 * dp, w * (i + 1) / 4 + 28 * dp, h - botH / 2 + 28 * dp)
        for (i in 0..2) ovBtns[i].set(w / 2 - 110 * dp, h / 2 + (16 + 60 * i) * dp, w / 2 + 110 * dp, h / 2 + (64 + 60 * i) * dp)
        // A tray band 72 dp tall just above the bottom bar; the board area ends 28 dp above it.
        trayRect.set(16 * dp, h - botH - 80 * dp, w - 16 * dp, h - botH - 8 * dp)
        val bl = 16 * dp; val bt = topH + 12 * dp; val br = w - 16 * dp; val bb = trayRect.top - 28 * dp
        val all = spec.hPlanks + spec.vPlanks
        // The x extent comes from vertical plank positions and horizontal plank ends, and y the
        // other way round.
        val xs = spec.vPlanks.map { it.pos } + spec.hPlanks.flatMap { listOf(it.from, it.to) }
        val ys = spec.hPlanks.map { it.pos } + spec.vPlanks.flatMap { listOf(it.from, it.to) }
        // These defaults keep the range non-empty when there are no planks.
        val minX = xs.minOrNull() ?: 0f; val maxX = xs.maxOrNull() ?: 1f
        val minY = ys.minOrNull() ?: 0f; val maxY = ys.maxOrNull() ?: 1f
        // The smallest spacing between distinct positions, or null when there are fewer than two.
        fun gap(v: List<Float>) = v.distinct().sorted().zipWithNext { a, b -> b - a }.minOrNull()
        // Without two parallel planks, the fallback is half the larger extent, but at least 0.5.
        val minGap = listOfNotNull(gap(spec.vPlanks.map { it.pos }), gap(spec.hPlanks.map { it.pos })).minOrNull()
            ?: max(maxX - minX, maxY - minY).coerceAtLeast(1f) / 2
        // By default a plank is half the closest spacing thick, so neighbouring parallel planks
        // never touch.
        val t = spec.thick ?: (minGap * 0.5f)
        // Pixels per spec unit that fit both extents plus a margin of 1.4 thicknesses; for
        // example, 300 px over a span of 10 with t = 1 gives 300 / 11.4 ≈ 26.3.
        val s = min((br - bl) / (maxX - minX + t * 1.4f), (bb - bt) / (maxY - minY + t * 1.4f))
        // Offsets that centre the spec's bounding box in the board area.
        val ox = (bl + br) / 2 - (minX + maxX) / 2 * s; val oy = (bt + bb) / 2 - (minY + maxY) / 2 * s
        plankTh = t * s
        // Screw radius is 36 % of the plank thickness, capped at 22 dp.
        screwR = min(plankTh * 0.36f, 22 * dp)
        // The previous planks are kept so a relayout on resize preserves which ones are removed.
        val old = planks.toList()
        planks.clear()
        all.forEachIndexed { i, p ->
            val len = (p.to - p.from) * s + plankTh; val mid = (p.from + p.to) / 2 * s
            planks.add(if (p.horizontal)
                Plank(i, ox + mid, oy + p.pos * s, len, plankTh, theme.hPlankColors[i % theme.hPlankColors.size], Orientation.HORIZONTAL, label = p.label, order = p.order, kind = p.kind)
            else
                Plank(i, ox + p.pos * s, oy + mid, plankTh, len, theme.vPlankColors[i % theme.vPlankColors.size], Orientation.VERTICAL, label = p.label, order = p.order, kind = p.kind))
            planks[i].isRemoved = old.getOrNull(i)?.isRemoved ?: false
        }
        holes.clear()
        // Hole x comes from plank entry 1 and y from plank entry 0 of its lock list.
        holeLocks.forEachIndexed { i, l -> holes.add(Hole(i, ox + all[l[1]].pos * s, oy + all[l[0]].pos * s, l, holeReq[i])) }
        traySlots.clear()
        // Slot i is centred at (i + 0.5) / tray of the tray width; with 5 slots, that is 10 %, 30
        // %, 50 %, 70 % and 90 %.
        for (i in 0 until spec.tray) traySlots.add(TraySlot(i, trayRect.left + trayRect.width() * (i + 0.5f) / spec.tray, trayRect.centerY()))
        placeScrews()
        checkFreePlanks()
    }

    /**
     * Snaps every screw to its hole or slot; it runs after layout and after undo.
     */
    private fun placeScrews() = screws.forEach { sc ->
        sc.holeId?.let { sc.x = holes[it].x; sc.y = holes[it].y }
        sc.traySlotId?.let { sc.x = traySlots[it].x; sc.y = traySlots[it].y }
    }

    // ── State for the solver ─────────────────────────────────────────────────

    private fun holeColors(): IntArray = IntArray(rules.nHoles) { -1 }.also { hc -> screws.forEach { s -> s.holeId?.let { hc[it] = s.colorId } } }
    private fun trayColors(): List<Int> = screws.filter { it.traySlotId != null }.sortedBy { it.traySlotId }.map { it.colorId }
    /**
     * Bit i is set when plank i is removed or already sliding away.
     */
    private fun removedMask(): Long = planks.fold(0L) { m, p -> if (p.isRemoved || p.isSliding) m or (1L shl p.id) else m }
    private fun trayCount() = screws.count { it.traySlotId != null }

    // ── Moves ────────────────────────────────────────────────────────────────

    private fun animate(a: ValueAnimator, dur: Long, end: Animator.AnimatorListener?, update: (Float) -> Unit) {
        a.duration = dur
        a.addUpdateListener { update(it.animatedValue as Float); invalidate() }
        end?.let { a.addListener(it) }
        a.addListener(object : AnimatorListenerAdapter() { override fun onAnimationEnd(animation: Animator) { anims.remove(animation) } })
        anims.add(a); a.start()
    }

    private fun animateMove(sc: Screw, hole: Int?, tray: Int?, onEnd: (() -> Unit)?) {
        // Exactly one of hole and tray must be non-null.
        val tx = if (hole != null) holes[hole].x else traySlots[tray!!].x
        val ty = if (hole != null) holes[hole].y else traySlots[tray!!].y
        val sx = sc.x; val sy = sc.y
        sc.isAnimating = true; sc.isSelected = false
        // The screw arcs up to 36 dp above the straight path at the midpoint (sin π/2 = 1) and
        // spins once.
        animate(ValueAnimator.ofFloat(0f, 1f), 280, AnimateMoveEndListener(layoutGeneration, this, sc, hole, tray, tx, ty, onEnd)) { f ->
            sc.x = sx + (tx - sx) * f; sc.y = sy + (ty - sy) * f - sin(f * PI.toFloat()) * 36 * dp; sc.rotation = 360f * f
        }
    }

    /** Hole to hole, hole to tray or tray to hole, as the solver moves; anything else shakes back. */
    private fun moveTo(sc: Screw, hole: Int?) {
        // The count before the move is also the slot a screw sent to the tray lands in, since the
        // tray is packed from the left.
        val inTray = trayCount()
        // The tray accepts only a board screw while there is room; a hole accepts a screw whose
        // colour matches its requirement. Whether the hole is empty is checked by onTouchEvent.
        val legal = if (hole == null) sc.traySlotId == null && inTray < spec.tray
            else holeReq[hole] < 0 || holeReq[hole] == sc.colorId
        if (!legal) { shake(sc); return }
        // The snapshot is taken before anything changes, so undo restores the board as it was
        // before this move.
        undoStack.add(snapshot())
        val from = sc.traySlotId
        val move = when {
            hole == null -> SolverMove(sc.colorId, sc.holeId, null, null, inTray)
            from != null -> SolverMove(sc.colorId, null, hole, from, null)
            else -> SolverMove(sc.colorId, sc.holeId, hole)
        }
        // The tray stays packed to the left, as the solver's list.
        if (from != null) screws.forEach { o -> o.traySlotId?.let { if (it > from) { o.traySlotId = it - 1; o.x = traySlots[it - 1].x } } }
        onPlayerMoved(move)
        animateMove(sc, hole, if (hole == null) inTray else null, null)
    }

    /** Two screws of different colours on the board trade holes when one of them needs a colour; one move. */
    private fun canSwap(a: Screw, b: Screw): Boolean {
        val ha = a.holeId ?: return false; val hb = b.holeId ?: return false
        // Example: blue sits in hole A, which requires red, and red sits in B, which accepts
        // anything. The colours differ, A has a requirement, B accepts blue and A gets red, so the
        // swap is allowed.
        return a.colorId != b.colorId && (holeReq[ha] >= 0 || holeReq[hb] >= 0) &&
            (holeReq[hb] < 0 || holeReq[hb] == a.colorId) && (holeReq[ha] < 0 || holeReq[ha] == b.colorId)
    }

    private fun swap(a: Screw, b: Screw) {
        undoStack.add(snapshot())
        val ha = a.holeId!!; val hb = b.holeId!!
        val move = SolverMove(a.colorId, ha, hb)
        // A counter shared by both listeners; the two animations record one move.
        val done = Ref.IntRef()
        animateMove(a, hb, null, SwapScrewsStepOne(done, this, move))
        animateMove(b, ha, null, SwapScrewsStepTwo(done, this, move))
    }

    private fun shake(sc: Screw) {
        val baseX = sc.x
        sc.isSelected = false
        vibrate(40)
        animate(ValueAnimator.ofFloat(0f, 1f), 300, InvalidMoveEndListener(sc, baseX, this)) { f ->
            sc.x = baseX + sin(f * 4 * PI.toFloat()) * 7 * dp * (1 - f)
        }
    }

    fun landPop(screw: Screw) {
        // Scales the screw from 1.3 back to 1 over 180 ms.
        animate(ValueAnimator.ofFloat(1.3f, 1f), 180, LandPopEndListener(screw, this)) { screw.scale = it }
    }

    fun spawnBurst(x: Float, y: Float, color: Int, count: Int, speed: Float, size: Float, gravity: Float) {
        val now = SystemClock.uptimeMillis()
        repeat(count) {
            // Each particle gets a random direction and 30–100 % of speed; its size is 60–120 % of
            // size.
            val a = (Math.random() * 2 * PI).toFloat(); val v = speed * (0.3f + 0.7f * Math.random().toFloat())
            particles.add(Particle(x, y, cos(a) * v, sin(a) * v, now, size * (0.6f + 0.6f * Math.random().toFloat()), gravity * dp, color))
        }
        invalidate()
    }

    /**
     * Example with 3 screws and 2 planks: a screw in hole 4, one in slot 0, one in slot 2, and
     * plank 1 gone gives [4, -1, -3, 0, 1]. Sliding planks count as removed.
     */
    private fun snapshot(): IntArray =
        (screws.map { it.holeId ?: (-1 - (it.traySlotId ?: 0)) } + planks.map { if (it.isRemoved || it.isSliding) 1 else 0 }).toIntArray()

    /** Called once per move; a move that follows the stored solution keeps it for the next hint. */
    fun onPlayerMoved(move: SolverMove) {
        movesUsed++; movesLeft--; stateVersion++
        if (solutionMoves.getOrNull(solutionStep) == move) solutionStep++ else { solutionMoves = emptyList(); solutionStep = 0 }
        hintScrewId = null; hintHole = -1
        invalidate()
    }

    // ── Planks, win and loss ─────────────────────────────────────────────────

    /** Slides away each plank no screw holds whose predecessors are gone; the slide's end checks again. */
    fun checkFreePlanks() {
        var occ = 0L
        // Bit h is set for each hole h that holds a screw.
        screws.forEach { s -> s.holeId?.let { occ = occ or (1L shl it) } }
        val removed = planks.fold(0L) { m, p -> if (p.isRemoved) m or (1L shl p.id) else m }
        for (p in planks) {
            if (p.isRemoved || p.isSliding) continue
            // A plank stays while any hole that locks it holds a screw.
            if (occ and rules.plankLock[p.id] != 0L) continue
            // Every plank in plankPred must be fully removed; a predecessor that is still sliding
            // keeps this plank in place.
            if (removed.inv() and rules.plankPred[p.id] != 0L) continue
            // Set at once, so later calls skip this plank and removedMask already counts it.
            p.isSliding = true
            vibrate(15)
            // Even ids drift right, odd ids left.
            val dir = if (p.id % 2 == 0) 1f else -1f
            animate(ValueAnimator.ofFloat(0f, 1f), 520, SlidePlankEndListener(layoutGeneration, this, p)) { f ->
                p.slideY = f * f * height; p.slideX = dir * f * 40 * dp; p.slideRot = dir * f * 35f
            }
        }
    }

    fun checkWin() {
        // A win needs every plank fully removed, not merely sliding; an empty plank list never
        // wins.
        if (gameWon || gameLost || planks.isEmpty() || planks.any { !it.isRemoved }) return
        gameWon = true
        hintScrewId = null
        // Example: a budget of 20 with par 12 gives a slack of 4, so 12 moves earn 3 stars, up to
        // 16 earn 2 and more earn 1. A par of 0 always gives 3.
        val slack = max(1, (totalMaxMoves - parMoves) / 2)
        stars = when { parMoves <= 0 || movesUsed <= parMoves -> 3; movesUsed <= parMoves + slack -> 2; else -> 1 }
        val old = prefs.getInt("stars_$levelIdx", 0)
        // Stars are stored only when they beat the old best, and total_stars grows by the
        // difference.
        newRecord = stars > old
        val ed = prefs.edit()
        if (newRecord) ed.putInt("stars_$levelIdx", stars).putInt("total_stars", prefs.getInt("total_stars", 0) + stars - old)
        // current_level moves up to the next level and never moves back.
        ed.putInt("current_level", max(prefs.getInt("current_level", 0), levelIdx + 1)).apply()
        // One burst of 8 particles per screw colour.
        for (c in SCREW_GLOWS.indices) spawnBurst(width / 2f, height / 3f, SCREW_GLOWS[c], 8, dp * 5f, dp * 3f, 0.1f)
        vibrate(60)
        invalidate()
    }

    /** Waits for moving screws and planks; then out of moves loses, otherwise the solver looks for a way out. */
    fun checkLoss() {
        if (gameWon || gameLost) return
        // Returns without deciding while any plank or screw is still moving.
        if (planks.any { it.isSliding } || screws.any { it.isAnimating }) return
        // Levels without a budget never lose by running out of moves.
        if (totalMaxMoves > 0 && movesLeft <= 0) {
            gameLost = true; lostReason = str(R.string.lost_no_moves)
            vibrate(80); invalidate(); return
        }
        checkSolvabilityAsync()
    }

    fun checkSolvabilityAsync() {
        // Only one check runs at a time.
        if (solvabilityCheckRunning || gameWon || gameLost) return
        solvabilityCheckRunning = true
        val hc = holeColors(); val tc = trayColors(); val rm = removedMask(); val r = rules
        // ver ties the result to the board it was computed from.
        val gen = layoutGeneration; val ver = stateVersion
        background { SolvabilityCheckAction(r, hc, tc, rm, this, gen, ver).invoke() }
    }

    // ── Hint, undo ───────────────────────────────────────────────────────────

    private fun hint() {
        if (bfsRunning) return
        // A stored path is followed step by step without searching again.
        if (solutionStep < solutionMoves.size) { applyHintStep(); return }
        bfsRunning = true
        val hc = holeColors(); val tc = trayColors(); val rm = removedMask(); val r = rules; val gen = layoutGeneration
        background { ShowHintSolveTask(r, hc, tc, rm, this, gen).invoke() }
        invalidate()
    }

    /** Selects the screw of the next solution move and marks where it goes. */
    fun applyHintStep() {
        val m = solutionMoves.getOrNull(solutionStep) ?: return
        val sc = (if (m.fromHole != null) screws.firstOrNull { it.holeId == m.fromHole }
            else screws.firstOrNull { it.traySlotId == m.fromTrayIdx }) ?: return
        // Selects only that screw; the player's next tap on a hole or the tray makes the move.
        screws.forEach { it.isSelected = it === sc }
        hintScrewId = sc.id
        // -1 means the move goes to the tray, and onDraw then pulses the tray outline instead of a
        // hole.
        hintHole = m.toHole ?: -1
        invalidate()
    }

    /** Puts the board back as it was before the last move; the move stays counted. */
    private fun undo() {
        val snap = undoStack.removeLastOrNull() ?: return
        // Running animations are cancelled before the snapshot is restored.
        newGeneration()
        screws.forEachIndexed { i, s ->
            s.holeId = snap[i].takeIf { it >= 0 }; s.traySlotId = if (snap[i] < 0) -1 - snap[i] else null
            s.isSelected = false; s.isAnimating = false; s.scale = 1f; s.rotation = 0f
        }
        planks.forEachIndexed { i, p -> p.isRemoved = snap[screws.size + i] == 1; p.isSliding = false; p.slideX = 0f; p.slideY = 0f; p.slideRot = 0f }
        placeScrews()
        stateVersion++; hintScrewId = null; hintHole = -1; solutionMoves = emptyList(); solutionStep = 0
        // Planks the restored screws free slide away again; planks saved while sliding come back
        // as removed.
        checkFreePlanks()
        invalidate()
    }

    // ── Touch ────────────────────────────────────────────────────────────────

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only ACTION_UP acts; returning true for every event keeps the gesture with this view.
        if (e.actionMasked != MotionEvent.ACTION_UP) return true
        val x = e.x; val y = e.y
        if (gameWon || gameLost) {
            // A win has next, retry and menu buttons, a loss retry and menu; shifting a loss's
            // index by one lets both share the same when.
            val n = if (gameWon) 3 else 2
            val hit = (0 until n).firstOrNull { ovBtns[it].contains(x, y) } ?: return true
            when (if (gameWon) hit else hit + 1) {
                0 -> setupLevel(levelIdx + 1)
                1 -> setupLevel(levelIdx)
                else -> onBack()
            }
            return true
        }
        if (homeRect.contains(x, y)) { onBack(); return true }
        // While busy, undo, hint and board taps are ignored; restart and home still work.
        val busy = bfsRunning || screws.any { it.isAnimating }
        when {
            btnRects[0].contains(x, y) -> { if (!busy) undo(); return true }
            btnRects[1].contains(x, y) -> { setupLevel(levelIdx); return true }
            btnRects[2].contains(x, y) -> { if (!busy) hint(); return true }
        }
        if (busy) return true
        val sel = screws.firstOrNull { it.isSelected }
        // Hit radius is 1.4 screw radii; the first screw in the list wins.
        val hit = screws.firstOrNull { hypot(it.x - x, it.y - y) < screwR * 1.4f }
        if (hit != null) {
            // Tapping another screw swaps the two when allowed; otherwise the tapped screw becomes
            // the only one selected, or the selection clears when it was already selected.
            if (sel != null && sel !== hit && canSwap(sel, hit)) swap(sel, hit)
            else screws.forEach { it.isSelected = it === hit && !hit.isSelected }
            invalidate(); return true
        }
        if (sel == null) return true
        // An empty hole within 1.6 screw radii of the tap.
        val hole = holes.firstOrNull { h -> hypot(h.x - x, h.y - y) < screwR * 1.6f && screws.none { it.holeId == h.id } }
        if (hole != null) moveTo(sel, hole.id) else if (trayRect.contains(x, y)) moveTo(sel, null)
        return true
    }

    // ── Drawing ──────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Nothing is drawn until layout has built one hole per lock list.
        if (w <= 0f || holes.size != holeLocks.size) return
        Ui.cover(canvas, bgWood, w, h)
        fill.color = theme.bgColor; fill.alpha = 120; canvas.drawRect(0f, 0f, w, h, fill)
        val now = SystemClock.uptimeMillis()
        // pulse runs 0..1 with a period of 2π × 150 ≈ 942 ms.
        val pulse = 0.5f + 0.5f * sin(now / 150f)

        // Planks: lower order lies on top, so it is drawn last.
        for (p in planks.filter { !it.isRemoved }.sortedByDescending { if (it.order > 0) it.order else 0 }) {
            canvas.save()
            // The slide offsets move a falling plank, and its rotation pivots about its unshifted
            // centre inside the shifted canvas.
            canvas.translate(p.slideX, p.slideY)
            canvas.rotate(p.slideRot, p.centerX, p.centerY)
            tmp.set(p.centerX - p.width / 2, p.centerY - p.height / 2, p.centerX + p.width / 2, p.centerY + p.height / 2)
            fill.color = p.color; canvas.drawRoundRect(tmp, plankTh * 0.3f, plankTh * 0.3f, fill)
            path.reset(); path.addRoundRect(tmp, plankTh * 0.3f, plankTh * 0.3f, Path.Direction.CW)
            // The wood texture is clipped to the rounded plank shape.
            canvas.save(); canvas.clipPath(path)
            bmpP.alpha = 70; canvas.drawBitmap(plankBmp, null, tmp, bmpP); bmpP.alpha = 255
            canvas.restore()
            stroke.color = 0x80301808.toInt(); stroke.strokeWidth = 2 * dp; canvas.drawRoundRect(tmp, plankTh * 0.3f, plankTh * 0.3f, stroke)
            p.label?.let {
                text.color = theme.topTextColor; text.textSize = plankTh * 0.45f
                // The label sits near the left end of a horizontal plank and near the top of a
                // vertical one.
                val lx = if (p.orientation == Orientation.HORIZONTAL) tmp.left + plankTh * 0.9f else p.centerX
                val ly = if (p.orientation == Orientation.HORIZONTAL) p.centerY else tmp.top + plankTh * 0.9f
                Ui.outlinedText(canvas, it, lx, ly + text.textSize * 0.35f, text, Color.WHITE, 0xFF301808.toInt(), 3 * dp)
            }
            canvas.restore()
        }
        for (ho in holes) {
            val r = screwR * 1.15f
            tmp.set(ho.x - r, ho.y - r, ho.x + r, ho.y + r)
            canvas.drawBitmap(holeBmp, null, tmp, bmpP)
            // A ring in the required colour marks a hole that accepts only that colour.
            if (ho.requiredColorId >= 0) { stroke.color = SCREW_COLORS[ho.requiredColorId]; stroke.strokeWidth = 3 * dp; canvas.drawCircle(ho.x, ho.y, r + 2 * dp, stroke) }
            if (ho.id == hintHole) { stroke.color = Color.WHITE; stroke.alpha = (120 + 135 * pulse).toInt(); stroke.strokeWidth = 3 * dp; canvas.drawCircle(ho.x, ho.y, r + 6 * dp, stroke); stroke.alpha = 255 }
        }

        // Tray
        fill.color = theme.trayBgColor; canvas.drawRoundRect(trayRect, 14 * dp, 14 * dp, fill)
        bmpP.alpha = 90; canvas.drawBitmap(trayBmp, null, trayRect, bmpP); bmpP.alpha = 255
        stroke.color = theme.trayLineColor; stroke.strokeWidth = 2 * dp
        // The tray outline pulses when the hinted move goes to the tray.
        if (hintScrewId != null && hintHole < 0) { stroke.color = Color.WHITE; stroke.alpha = (120 + 135 * pulse).toInt(); stroke.strokeWidth = 3 * dp }
        canvas.drawRoundRect(trayRect, 14 * dp, 14 * dp, stroke); stroke.alpha = 255
        for (t in traySlots) { fill.color = 0x50000000; canvas.drawCircle(t.x, t.y, screwR * 1.1f, fill) }
        text.textSize = 13 * dp; text.color = theme.topTextColor
        canvas.drawText("${str(R.string.label_tray)} ${trayCount()}/${spec.tray}", trayRect.centerX(), trayRect.top - 8 * dp, text)

        for (s in screws) {
            // A selected screw is lifted 6 dp and drawn 12 % larger.
            val lift = if (s.isSelected) 6 * dp else 0f
            val r = screwR * s.scale * (if (s.isSelected) 1.12f else 1f)
            if (s.isSelected) { fill.color = SCREW_GLOWS[s.colorId]; fill.alpha = 110; canvas.drawCircle(s.x, s.y - lift, r * 1.45f, fill) }
            if (s.id == hintScrewId) { stroke.color = Color.WHITE; stroke.alpha = (120 + 135 * pulse).toInt(); stroke.strokeWidth = 3 * dp; canvas.drawCircle(s.x, s.y - lift, r * 1.6f, stroke); stroke.alpha = 255 }
            fill.color = SCREW_COLORS[s.colorId]; fill.alpha = 255; canvas.drawCircle(s.x, s.y - lift, r, fill)
            canvas.save(); canvas.rotate(s.rotation, s.x, s.y - lift)
            tmp.set(s.x - r, s.y - lift - r, s.x + r, s.y - lift + r)
            // The shared screw bitmap is tinted by multiplying it with the screw's colour.
            bmpP.colorFilter = tint[s.colorId]; canvas.drawBitmap(screwBmp, null, tmp, bmpP); bmpP.colorFilter = null
            stroke.color = 0x90000000.toInt(); stroke.strokeWidth = 2.5f * dp
            canvas.drawLine(s.x - r * 0.5f, s.y - lift, s.x + r * 0.5f, s.y - lift, stroke)
            canvas.restore()
        }

        // Particles live 600 ms.
        particles.removeAll { now - it.t0 > 600 }
        for (p in particles) {
            val t = (now - p.t0) / 16f
            // t counts 16 ms steps, so a 600 ms life is 37.5 steps and alpha reaches 0 just as the
            // particle is dropped.
            fill.color = p.color; fill.alpha = (255 * (1 - t / 37.5f)).toInt().coerceIn(0, 255)
            canvas.drawCircle(p.x + p.vx * t, p.y + p.vy * t + 0.5f * p.gravity * t * t, p.size, fill)
        }
        fill.alpha = 255
        // Redraws about every 16 ms while particles or a hint pulse are showing; animators
        // invalidate on their own.
        if (particles.isNotEmpty() || hintScrewId != null) postInvalidateDelayed(16)

        drawBars(canvas, w)
        if (gameWon || gameLost) drawOverlay(canvas, w, h)
    }

    private fun drawBars(canvas: Canvas, w: Float) {
        fill.color = theme.panelBgColor; canvas.drawRect(0f, 0f, w, 64 * dp, fill)
        Ui.fit(canvas, icoHome, homeRect)
        text.color = theme.topTextColor; text.textSize = 20 * dp
        canvas.drawText(context.getString(R.string.label_level_n, levelIdx + 1), w / 2, 40 * dp, text)
        text.textSize = 15 * dp; text.textAlign = Paint.Align.RIGHT
        // The move count turns to a warning colour at 3 or fewer moves left.
        text.color = if (totalMaxMoves > 0 && movesLeft <= 3) 0xFFFF7060.toInt() else Color.WHITE
        canvas.drawText(context.getString(R.string.label_moves, if (totalMaxMoves > 0) movesLeft else movesUsed), w - 14 * dp, 39 * dp, text)
        text.textAlign = Paint.Align.CENTER
        // The undo button has no text label.
        val labels = listOf("", str(R.string.btn_restart), str(if (bfsRunning) R.string.btn_hint_calculating else R.string.btn_hint))
        for (i in 0..2) {
            val r = btnRects[i]
            fill.color = theme.panelBgColor; canvas.drawRoundRect(r, 12 * dp, 12 * dp, fill)
            stroke.color = theme.panelEdgeColor; stroke.strokeWidth = dp; canvas.drawRoundRect(r, 12 * dp, 12 * dp, stroke)
            tmp.set(r.left + 12 * dp, r.top + 8 * dp, r.right - 12 * dp, r.bottom - 16 * dp)
            // The undo icon is dimmed while there is nothing to undo.
            Ui.fit(canvas, icons[i], tmp, if (i == 0 && undoStack.isEmpty()) 110 else 255)
            text.textSize = 10 * dp; text.color = Color.WHITE
            canvas.drawText(labels[i], r.centerX(), r.bottom - 4 * dp, text)
        }
    }

    private fun drawOverlay(canvas: Canvas, w: Float, h: Float) {
        fill.color = 0xB0000000.toInt(); canvas.drawRect(0f, 0f, w, h, fill)
        // The panel's bottom edge follows the last overlay button, so it is shorter after a loss.
        tmp.set(w / 2 - 150 * dp, h / 2 - 170 * dp, w / 2 + 150 * dp, ovBtns[if (gameWon) 2 else 1].bottom + 18 * dp)
        fill.color = theme.bgColor; canvas.drawRoundRect(tmp, 18 * dp, 18 * dp, fill)
        stroke.color = theme.topTextColor; stroke.strokeWidth = 2 * dp; canvas.drawRoundRect(tmp, 18 * dp, 18 * dp, stroke)
        text.color = theme.topTextColor; text.textSize = 24 * dp
        canvas.drawText(str(if (gameWon) R.string.label_level_complete else R.string.label_game_over), w / 2, h / 2 - 130 * dp, text)
        text.color = Color.WHITE; text.textSize = 14 * dp
        if (gameWon) {
            for (i in 0..2) {
                // Three 48 dp stars spaced 56 dp apart around the centre.
                tmp.set(w / 2 + (i - 1) * 56 * dp - 24 * dp, h / 2 - 115 * dp, w / 2 + (i - 1) * 56 * dp + 24 * dp, h / 2 - 67 * dp)
                Ui.fit(canvas, if (i < stars) starFull else starEmpty, tmp)
            }
            canvas.drawText(context.getString(R.string.label_solved_in, movesUsed), w / 2, h / 2 - 42 * dp, text)
            if (parMoves > 0) canvas.drawText(context.getString(R.string.label_min_possible, parMoves), w / 2, h / 2 - 20 * dp, text)
            if (newRecord) { text.color = theme.topTextColor; canvas.drawText(str(R.string.label_new_record), w / 2, h / 2 + 2 * dp, text) }
        } else {
            text.textSize = Ui.fitSize(text, lostReason, 15 * dp, 280 * dp)
            canvas.drawText(lostReason, w / 2, h / 2 - 60 * dp, text)
        }
        // The order matches the indices that onTouchEvent maps to actions.
        val labels = if (gameWon) listOf(R.string.btn_next_level, R.string.btn_retry, R.string.btn_menu) else listOf(R.string.btn_retry, R.string.btn_menu)
        labels.forEachIndexed { i, id ->
            fill.color = if (i == 0) 0xFF2E9A40.toInt() else 0xFF2A6AB8.toInt(); canvas.drawRoundRect(ovBtns[i], 14 * dp, 14 * dp, fill)
            text.color = Color.WHITE; text.textSize = 17 * dp
            canvas.drawText(str(id), ovBtns[i].centerX(), ovBtns[i].centerY() + 6 * dp, text)
        }
    }
}
