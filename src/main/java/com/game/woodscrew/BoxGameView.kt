/*
 * Runs one level of a screw-and-box puzzle on a single Android View: coloured screws are tapped
 * off rotated planks into matching colour boxes or into a limited reserve, with four boosters
 * underneath. Input reaches the game state st through doTap, onBooster or the hammer and drill
 * paths. Each state call returns events, and handle turns them into sound, screw flights,
 * particles, box springs and falling planks. onDraw advances a scaled game clock with step, paints
 * fixed layers and asks for another frame only while something still moves. loadLevel must run
 * first, from onSizeChanged, because st and level are lateinit and guarded by loaded.
 */
package com.game.woodscrew

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Takes the sound manager, a start index where a negative value means the saved level, a bot flag
 * that lets the solver play by itself from step, and the callback that returns to the menu. The
 * constructor loads no level; the first onSizeChanged call does that.
 */
class BoxGameView(context: Context, private val sound: SoundManager, startLevel: Int, private val bot: Boolean,
                  private val onMenu: () -> Unit) : View(context) {
    /**
     * True only in debuggable builds; it reserves the debug row under the top bar and enables its
     * previous, next and instant-win buttons.
     */
    private val DEBUG = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Screen density; nearly every pixel size below is a dp constant multiplied by it.
     */
    private val dp = resources.displayMetrics.density
    /**
     * Holds the last played index under box_level and the best star count per level under
     * box_stars_ followed by the index.
     */
    private val prefs = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)

    private val levels = BoxLevels.all(context)
    private val meta = Meta(PrefsStore(context))
    /**
     * When ux invokes this exit action, a loaded level still in play with at least one tap is
     * logged as quit. commitBoosters then charges the boosters this attempt used before onMenu
     * leaves.
     */
    private val ux = BoxUx(context, sound) {
        if (loaded && st.status == BoxStatus.PLAYING && st.taps > 0)
            Analytics.log("level_quit", mapOf("level" to levelIdx, "reason" to "menu"))
        commitBoosters()
        onMenu()
    }
    /**
     * Free boosters per kind that the level grants and that are not yet used up; commitBoosters
     * charges persistent stock only for use beyond these.
     */
    private val freeLeft = HashMap<String, Int>()
    /**
     * In-game booster count per kind at the start of the attempt or after a continue.
     * commitBoosters compares it with the current count, and an empty map means there is nothing
     * left to settle.
     */
    private val initCount = HashMap<String, Int>()
    private var rewardText = ""
    /**
     * A negative start index resumes the saved level. maxOf keeps the upper bound at 0 or more, so
     * coerceIn gets a valid range even when no levels exist.
     */
    private var levelIdx = startLevel.let { if (it >= 0) it else prefs.getInt("box_level", 0) }
        .coerceIn(0, maxOf(0, levels.size - 1))

    /**
     * Assigned only by loadLevel; code that can run before the first load checks loaded first.
     */
    private lateinit var st: BoxState
    private lateinit var level: BoxLevel
    /**
     * Set by the first loadLevel and never cleared; onDraw shows the no-levels message until then.
     */
    private var loaded = false

    private var W = 0f; private var H = 0f
    /**
     * Vertical bands from computeLayout. availTop and availH bound the space between the box row
     * and the reserve that fitBoard fills with the board.
     */
    private var topH = 0f; private var availTop = 0f; private var availH = 0f
    /**
     * Box row geometry; boxShH is the boxH that the cached box gradients were built for.
     */
    private var boxTop = 0f; private var boxW = 0f; private var boxH = 0f; private var boxShH = 0f; private var boxGap = 0f
    /**
     * resKick is a 0 to 1 shake strength that rises when a screw lands in the reserve and that
     * step decays.
     */
    private var resTop = 0f; private var resH = 0f; private var resKick = 0f
    private var boostTop = 0f; private var boostH = 0f
    /**
     * Left edge and width of the reserve bar; resSlotX divides barW into reserveMax equal cells.
     */
    private var barL = 0f; private var barW = 0f
    /**
     * Height of the debug row; it is zero in release builds, which moves the box row up.
     */
    private var dbgH = 0f
    /**
     * World-space bounds of all planks from computeBounds; fitBoard maps this box onto the screen.
     * bMaxX and bMaxY are declared further down.
     */
    private var bMinX = 0.0; private var bMinY = 0.0
    private var bgCache: Bitmap? = null
    /**
     * Gloss gradient for box tops, rebuilt together with the colour gradients whenever boxH
     * changes.
     */
    private var boxGloss: LinearGradient? = null
    /**
     * The plate gradient, plus the sum of the top and bottom of the rect it was built for, so a
     * moved or resized plate rebuilds it.
     */
    private var plateShader: LinearGradient? = null; private var plateKey = 0f
    /**
     * now is game time in seconds. step advances it at a lower rate during hit-stop and slow
     * motion, and every timestamp field is compared against it. A lastNano of 0 gives the next
     * frame a dt of zero.
     */
    private var now = 0f; private var lastNano = 0L; private var lastActive = false
    /**
     * hitStop is the slowed time still left after an impact; shakeBoard shakes only the board
     * layer while it is positive.
     */
    private var hitStop = 0f; private var shakeBoard = 0f
    /**
     * overlay is 0 while playing, 1 for the win panel, 2 for the lose panel and 3 for the chest
     * animation; overlayT0 is when the current panel opened and anchors its timeline.
     */
    private var overlay = 0; private var overlayT0 = 0f
    /**
     * chestBig goes to the chest overlay when a milestone reward is part of the chest; chestWon
     * adds the chest note to the win coin line.
     */
    private var chestBig = false; private var chestWon = false
    /**
     * Armed tap-to-apply booster, "hammer" or "drill", applied to the next board tap; null when
     * none is armed.
     */
    private var pending: String? = null
    /**
     * Output of home(): the screen point where a screw belongs. The matching scale goes to hsc.
     */
    private var hx = 0f; private var hy = 0f
    /**
     * pAlive is the live particle count from the last step and lets drawParticles return at once
     * when it is zero; pHead is where spawn starts its search for a free slot.
     */
    private var pAlive = 0; private var pHead = 0

    // Спрайты грузятся лениво, при первом обращении.
        private val bgWood by lazy { bmp(R.drawable.bg_wood) }
        /**
         * The plank sprite is sliced with 90-pixel end caps by artBoxBody, drawReserve and
         * renderPlankBody, so those slices assume a sprite wider than 180 pixels.
         */
        private val plankSprite by lazy { bmp(R.drawable.plank_base) }
        private val screwSprite by lazy { bmp(R.drawable.screw_base) }
        /**
         * Drawn for empty board holes, box slots and reserve cells.
         */
        private val holeSprite by lazy { bmp(R.drawable.hole_base) }
        private val traySprite by lazy { bmp(R.drawable.ui_tray) }
        private val lockBmp by lazy { bmp(R.drawable.ui_lock) }
        private val panelBmp by lazy { bmp(R.drawable.ui_panel_dark) }
        private val ribGold by lazy { bmp(R.drawable.rib_gold) }
        private val ribRed by lazy { bmp(R.drawable.rib_red) }
        private val winStar by lazy { bmp(R.drawable.win_star) }
        private val winStarOff by lazy { bmp(R.drawable.win_star_off) }
        private val btnGreen by lazy { bmp(R.drawable.btn_green) }
        private val btnBlue by lazy { bmp(R.drawable.btn_blue) }
        private val btnRed by lazy { bmp(R.drawable.btn_red) }
        private val btnWood by lazy { bmp(R.drawable.btn_wood) }
        private val icoHome by lazy { bmp(R.drawable.ico_home) }
        private val icoUndo by lazy { bmp(R.drawable.ico_undo) }
        private val icoHint by lazy { bmp(R.drawable.ico_hint) }
        private val icoRestart by lazy { bmp(R.drawable.ico_restart_btn) }
        private val pillBmp by lazy { bmp(R.drawable.ui_pill) }

    // Палитра: 8 цветов коробок.
    private val COLORS = intArrayOf(
        0xFFE83030.toInt(), 0xFF2A7BF0.toInt(), 0xFF22BD4C.toInt(), 0xFFF3C80A.toInt(),
        0xFFA63BE0.toInt(), 0xFFF07A12.toInt(), 0xFF14C8C0.toInt(), 0xFFE0388A.toInt())
    // Светлые оттенки тех же цветов.
    private val GLOWS = intArrayOf(
        0xFFFF8080.toInt(), 0xFF80C0FF.toInt(), 0xFF80F0A0.toInt(), 0xFFFFE860.toInt(),
        0xFFD890FF.toInt(), 0xFFFFB060.toInt(), 0xFF60F0E8.toInt(), 0xFFFF90C8.toInt())
    /**
     * SRC_ATOP paints only where the layer already has pixels, so artBoxBody tints the box sprite
     * without colouring its transparent corners.
     */
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    /**
     * CLEAR erases pixels inside the plank layer, cutting the screw holes right through the cached
     * plank bitmap.
     */
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    /**
     * Shared bitmap paint. Drawing routines change its alpha, colour filter and transfer mode per
     * draw and set them back afterwards.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * fill and stroke are shared by every drawing routine; each one sets colour, width and shader
     * before use instead of relying on values left by another.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    /**
     * One multiply filter per palette colour, indexed by colour mod 8, that tints the neutral
     * screw sprite.
     */
    private val tint = List(8) { PorterDuffColorFilter(COLORS[it], PorterDuff.Mode.MULTIPLY) }
    /**
     * Multiply filters per plank depth, picked with z minus 1 clamped to 0..3: z 1 gets the
     * darkest grey and z 3 or more leaves the sprite untouched. drawReserve also uses the first
     * one.
     */
    private val zTint = listOf(0xFFB0B0B0.toInt(), 0xFFD4D4D4.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
        .map { PorterDuffColorFilter(it, PorterDuff.Mode.MULTIPLY) }

    // Частицы: пул фиксированного размера, без аллокаций.
    private val PN = 320
    /**
     * Particle pool held in parallel arrays of PN slots; a slot is free while its life is zero or
     * less.
     */
    private val pX = FloatArray(PN); private val pY = FloatArray(PN)
    /**
     * pMax keeps the starting life so drawParticles can compute the fraction left.
     */
    private val pVx = FloatArray(PN); private val pVy = FloatArray(PN); private val pLife = FloatArray(PN); private val pMax = FloatArray(PN); private val pSize = FloatArray(PN)
    /**
     * pType selects the motion in step and the look in drawParticles: 1 a thin sliver, 2 a
     * tumbling chunk, 3 a dust puff, anything else a dot.
     */
    private val pRot = FloatArray(PN); private val pVr = FloatArray(PN); private val pCol = IntArray(PN); private val pType = ByteArray(PN)
    /**
     * State of the xorshift generator behind rnd. It must stay non-zero, because a zero state
     * would stay zero forever.
     */
    private var rng = 0x2F6E2B1

    /**
     * Time of the last relief flash, which fires when the reserve stops being near full. -9 puts
     * it far in the past, so the 0.6 s window is closed at load.
     */
    private var fRelief = -9f
    /**
     * Time of the last box close; a close within 1.2 s of it extends the combo chain.
     */
    private var fLastClose = -9f
    /**
     * Length of the current chain of quick box closes.
     */
    private var fComboN = 0
    /**
     * Start of the combo label's 1.2 s display.
     */
    private var fComboT0 = -9f
    /**
     * Start of the 0.4 s zoom pop that follows a wide plank falling.
     */
    private var fZoomT0 = -9f
    /**
     * End of the slow-motion window that starts with a win.
     */
    private var fSlowUntil = -1f
    /**
     * End of the boss banner; game taps before it only dismiss the banner.
     */
    private var fBossUntil = -1f
    /**
     * Whether the reserve was within one slot of full at the last feelStep; it drives the vignette
     * and the canvas jitter.
     */
    private var fAlert = false
    /**
     * Cached vignette gradient and the view size it was built for.
     */
    private var fVig: RadialGradient? = null; private var fVigW = 0f; private var fVigH = 0f
    /**
     * Game time of the next heartbeat sound.
     */
    private var fHbNext = 0f
    private val fPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * starsShown counts the stars whose sound and burst have played; streakCoins and streakShown
     * hold the streak bonus and length from showWin.
     */
    private var starsShown = 0; private var streakCoins = 0; private var streakShown = 0
    /**
     * coinsDoubled is set once by the ad reward; coinShown is the coin count that last got a coin
     * sound during the count-up.
     */
    private var coinsDoubled = false; private var coinShown = 0
    /**
     * wonStars is zeroed on the Won event and set in showWin; winCoins is the claimed coins plus
     * the streak bonus; chestReward waits for afterChest.
     */
    private var wonStars = 0; private var winCoins = 0; private var chestReward: Reward? = null
    /**
     * Action held back until the chest overlay is dismissed.
     */
    private var chestAfter: (() -> Unit)? = null

    /**
     * Per-screw animation state indexed by screw id and rebuilt by snapAll. Both rs[s.id] and
     * st.screws[id] are used, so ids have to equal positions in st.screws.
     */
    private var rs = ArrayList<RS>()
    /**
     * Box views keyed by box uid, including closing boxes until their fade ends.
     */
    private val bvs = HashMap<Int, BV>()
    /**
     * Per-plank animation state indexed by plank idx.
     */
    private var ps = ArrayList<PS>()
        /**
         * Plank indices sorted by ascending z, so higher planks paint later.
         */
        private var plankOrder = IntArray(0)
        /**
         * Screen shake strength. onDraw squares min(1, shakeAmp) to size the offset, and step
         * decays it by 2.6 per second.
         */
        private var shakeAmp = 0f
    /**
     * Scratch rects reused while drawing, so no allocation is needed.
     */
    private val tmpR = RectF(); private val tmpR2 = RectF()
    private val srcR = Rect()
    /**
     * Boxes that closed, in closing order; each waits for its dieAt, then pops and fades.
     */
    private val dyingBoxes = ArrayList<BV>()
        /**
         * World-to-screen transform from fitBoard: screen coordinate = offset + world coordinate ×
         * S.
         */
        private var ox = 0f; private var oy = 0f; private var S = 1f
        private var winAt = -1f               // −1 — экран победы не показан
        private var loseAt = -1f              // −1 — экран поражения не показан
        /**
         * Overlay button hit areas, written while a panel is drawn and read by onTouchEvent; an
         * empty rect never contains a point. On the win panel they are next, menu and retry; on
         * the lose panel retry, menu and continue.
         */
        private val ovBtn1 = RectF(); private val ovBtn3 = RectF()
    private val ovBtn2 = RectF()
    /**
     * Chest animation shown while overlay is 3.
     */
    private val chestOv = BoxChestOverlay(context, sound, dp)
        /**
         * Screw id that drawScrewAt highlights, -1 for none; any game tap clears it.
         */
        private var hintId = -1
        /**
         * Whole solver path of the last hint; only its first move is shown.
         */
        private var hintPath: List<Int> = emptyList()
        /**
         * True while the solver thread runs; it blocks a second request and dims the hint icon.
         */
        private var hintBusy = false
        /**
         * Game time of the next bot move; the first comes 1.2 s after load.
         */
        private var botNext = 1.2f
        private val hintRect = RectF()
    /**
     * bMaxY starts at BoxWorld.BOARD_H until computeBounds overwrites it.
     */
    private var bMaxX = 1.0; private var bMaxY = BoxWorld.BOARD_H
    private val homeRect = RectF(); private val restartRect = RectF()
    private val dbgPrev = RectF(); private val dbgWin = RectF(); private val dbgNext = RectF()
    /**
     * Booster button areas, in the same order as boostKinds.
     */
    private val boostRects = Array(4) { RectF() }
    /**
     * Order of the booster buttons; the names and icons in drawBoosters and the loop in
     * commitBoosters follow it.
     */
    private val boostKinds = arrayOf("undo", "slot", "hammer", "drill")
    /**
     * Scale that home() picks for a screw at its resting place.
     */
    private var hsc = 1f
    /**
     * Rewarded-ad button, emptied whenever no ad is offered so taps ignore it.
     */
    private val adBtn = RectF()
    private val rA = RectF(); private val rB = RectF()
    private val srcA = Rect()
    /**
     * One vertical gradient per palette colour, rebuilt when boxH changes.
     */
    private val boxShader = arrayOfNulls<LinearGradient>(8)

    /**
     * Main-thread handler that later() uses for delayed sounds and haptics.
     */
    private val mainH = Handler(Looper.getMainLooper())
    /**
     * Prebuilt runnables so later() posts without allocating; the index is the box slot clamped to
     * 0..2.
     */
    private val rSnap = Array(3) { Runnable { sound.playSnap(it) } }
    private val rResDrop = Runnable { sound.playResDrop() }
    /**
     * Posted when a screw goes to the reserve and the reserve is then within one slot of full.
     */
    private val rAlert = Runnable {
        sound.playAlert()
        sound.haptic(30L, 50L, 30L)
    }
    private val rBoxClose = Runnable {
        sound.playBoxClose()
        sound.playSparkle()
        sound.haptic(18L, 40L, 28L)
    }
    private val rPlankFall = Runnable {
        sound.playPlankFall()
        sound.haptic(25L, 40L, 40L)
    }
    private val rLose = Runnable {
        sound.playLose()
        sound.haptic(60L, 60L, 60L, 60L, 140L)
    }
    /**
     * Win haptic, posted 1.65 s after the Won event.
     */
    private val rWinHap = Runnable { sound.haptic(30L, 50L, 30L, 50L, 90L) }
    private val rCoin = Runnable { sound.playCoin() }
    /**
     * Fuse ticks by fuse value 0..2.
     */
    private val rTick = Array(3) { Runnable { sound.playTick(it) } }
        /**
         * Cached plank bitmaps by plank index, valid only for the scale stored in plankCacheS; a
         * new S empties the cache.
         */
        private val plankCache = HashMap<Int, Bitmap>()
        private var plankCacheS = -1f
        private val plankBmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Shared path that shapePath rebuilds for shaped planks and their shadows.
     */
    private val shapePath = Path()
    /**
     * Rounds corners by 7 dp; both the mask and the outline use it, so the two line up.
     */
    private val shapeCorner by lazy { CornerPathEffect(dp * 7f) }
    // Белая маска формы со скруглёнными углами.
    private val shapeMask by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = -1
            // SRC writes the mask over whatever the layer already holds.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            pathEffect = shapeCorner
        }
    }
    /**
     * SRC_IN keeps the sprite only where the mask is, cutting it to the plank shape.
     */
    private val shapeIn = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)


    // ====== PROJECT → VIEW ======
    private val boardRect = RectF()

    /**
     * When a win has a pending chest reward, shows the chest overlay first and parks next in
     * chestAfter, which onTouchEvent runs once the chest is dismissed; otherwise runs next at
     * once. Clearing chestReward lets a later button press go straight through.
     */
    private fun afterChest(next: () -> Unit) {
        val r = chestReward
        if (overlay == 1 && r != null) {
            chestReward = null
            chestAfter = next
            chestOv.start(now, r, chestBig); chestBig = false
            overlay = 3
        } else next()
    }

    // =========================
    //  BACKDROP con caché
    // =========================
    private fun artBackdrop(canvas: Canvas) {
        // Builds the backdrop only when the view size changes, recycling the old bitmap: a wood
        // cover, a flat dim, a radial vignette that is clear up to 45 % of its radius and then
        // darkens, and a faint warm glow over the top half. Each frame then costs one bitmap blit.
        var b = bgCache
        if (b == null || b.width != W.toInt() || b.height != H.toInt()) {
            if (b != null) b.recycle()
            // coerceAtLeast(1) keeps createBitmap from getting a zero size, which it rejects.
            b = Bitmap.createBitmap(W.toInt().coerceAtLeast(1), H.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val bgCanvas = Canvas(b)
            Ui.cover(bgCanvas, bgWood, W, H)
            fill.color = 0x55000000
            bgCanvas.drawRect(0f, 0f, W, H, fill)
            fill.shader = RadialGradient(W/2f, H*0.46f,
                maxOf(W, H)*0.72f,
                intArrayOf(0x00000000, 0x00000000, 0x99000000.toInt()),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            bgCanvas.drawRect(0f, 0f, W, H, fill)
            fill.shader = LinearGradient(0f, 0f, 0f, H*0.5f,
                0x22FFD890, 0x00FFD890, Shader.TileMode.CLAMP)
            bgCanvas.drawRect(0f, 0f, W, H*0.5f, fill)
            // fill is shared, so its shader has to be cleared before other code draws with it.
            fill.shader = null
            bgCache = b
        }
        canvas.drawBitmap(b, 0f, 0f, null)
    }

    // =========================
    //  Boosters desde meta
    // =========================
    private fun commitBoosters() {
        // Charges persistent stock for the boosters used since the baseline, spending free ones
        // first. Example: stock 3 plus 2 free gives a baseline of 5; with 1 left, used is 4 and
        // paid is 2, so two units are consumed and freeLeft drops to 0. Clearing initCount makes a
        // repeat call a no-op until initStock or a continue sets a new baseline.
        if (!loaded || initCount.isEmpty()) return
        for (k in boostKinds) {
            val init = initCount[k] ?: 0
            var used = init - st.boosterCount(k)
            // A count above the baseline charges nothing.
            if (used < 0) used = 0
            val free = freeLeft[k] ?: 0
            val paid = maxOf(0, used - free)
            repeat(paid) { meta.consumeBooster(k) }
            freeLeft[k] = maxOf(0, free - used)
        }
        initCount.clear()
    }

    // ============ Bounds ============
    private fun computeBounds() {
        // Starts from impossible extremes and folds in the four rotated corners of every plank.
        // Example: a 1.0 by 0.2 plank at cx 0.5 turned 90° spans x 0.4..0.6; the margin makes that
        // 0.35..0.65, and the 0.7 minimum widens it to 0.15..0.85 around its centre.
        var minX = 9.0; var maxX = -9.0; var minY = 9.0; var maxY = -9.0
        for (pl in level.planks) {
            val rr = Math.toRadians(pl.angle)
            val hx = pl.w/2.0; val hy = pl.h/2.0
            for ((sx, sy) in listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1)) {
                val px = pl.cx + sx*hx*cos(rr) - sy*hy*sin(rr)
                val py = pl.cy + sx*hx*sin(rr) + sy*hy*cos(rr)
                minX = minOf(minX, px); maxX = maxOf(maxX, px)
                minY = minOf(minY, py); maxY = maxOf(maxY, py)
            }
        }
        // A 0.05 world-unit margin on every side keeps the plate larger than the planks.
        minX -= 0.05; maxX += 0.05; minY -= 0.05; maxY += 0.05
        // evitar ancho ridícula
        if (maxX - minX < 0.7) { val c = (minX+maxX)/2; minX = c-0.35; maxX = c+0.35 }
        bMinX = minX; bMaxX = maxX; bMinY = minY; bMaxY = maxY
    }

    /**
     * Restarts play after a loss, for free after a rewarded ad or for contCost coins, and only
     * while st allows it. showLose already settled and cleared the booster baseline, so the loop
     * below sets it again from the current counts. Without that, commitBoosters would return early
     * and boosters used after continuing would never be charged. Music restarts because the loss
     * faded it out.
     */
    private fun continueAfterLoss(free: Boolean) {
        if (!st.canContinueAfterLoss()) return
        if (!free) {
            // A failed spend leaves the lose panel open and only plays the invalid sound.
            if (!meta.spend(contCost)) { sound.playInvalid(); return }
        }
        // Reset UI/estado
        overlay = 0
        loseAt = -1f
        shakeAmp = 0f

        // Compensar solo lo que hayas comprado (paid) durante este intento.
        for (k in boostKinds) initCount[k] = st.boosterCount(k)

        // Telemetría
        Analytics.log("continue_used", mapOf("level" to levelIdx, "cost" to contCost))

        // Continuar en el motor
        handle(st.continueAfterLoss())

        sound.playCoin()
        // Reanudar música
        sound.startMusic(sound.songForBoxLevel(levelIdx, level.name.startsWith("boss", ignoreCase = true)))

        invalidate()
    }

    // =========================
    //  RENDER: cajas y tuercas
    // =========================
    private fun drawBoxes(g: Canvas) {
        // Dark rounded panel behind the box row, up to six queue dots for upcoming colours, then
        // the boxes, then the screws already sitting in boxes.
        val pad = 6f * dp
        boardRect.set(pad, boxTop - pad, W - pad, boxTop + boxH + 8f * dp)
        fill.color = 0x66000000
        g.drawRoundRect(boardRect, 14 * dp, 14 * dp, fill)
        stroke.color = 0x22FFFFFF
        stroke.strokeWidth = 1.2f * dp
        g.drawRoundRect(boardRect, 14 * dp, 14 * dp, stroke)

        // Dots sit 18 dp apart and are centred: for n = 3 the first is at W/2 − 18 dp, then W/2
        // and W/2 + 18 dp.
        val n = st.queue.size.coerceAtMost(6)
        var ix = W / 2f - (n - 1) * 9f * dp
        for (i in 0 until n) {
            val cx = ix; val cy = boxTop + boxH + 14f * dp
            artQueueDot(g, cx, cy, COLORS[st.queue[i] % 8])
            ix += 18f * dp
        }

        // primero las cajas que se están yendo, después las vivas
        for (pass in 0..1) {
            // Pass 0 draws closing boxes and pass 1 live ones, so live boxes paint on top of those
            // fading out.
            val boxesPass = bvs.values.filter { (it.dieAt >= 0f) == (pass == 0) }
            for (bv in boxesPass) {
                // Boxes not yet born have alpha 0 and are skipped.
                if (bv.alpha <= 0.01f) continue
                // Scaling about the box centre makes the open bounce and the closing pop grow and
                // shrink in place.
                g.save()
                g.translate(bv.x + boxW/2f, bv.y + boxH/2f)
                g.scale(bv.sc, bv.sc)
                g.translate(-boxW/2f, -boxH/2f)

                // body + simbolo
                artBoxBody(g, bv.c % 8, bv.alpha)
                // Colour symbol near the top of the box.
                ux.symbol(g, bv.c % 8, boxW/2f, boxH*0.20f, 9f * dp, bv.alpha)

                // flash is set to 1 when a closing box pops and decays in step; it adds a white
                // fill and a gold ring.
                if (bv.flash > 0f) {
                    tmpR.set(0f, 0f, boxW, boxH)
                    fill.color = Color.argb((200 * bv.flash * bv.alpha).toInt(), 255, 255, 255)
                    g.drawRoundRect(tmpR, 12 * dp, 12 * dp, fill)
                    stroke.color = Color.argb((230 * bv.flash).toInt(), 255, 240, 160)
                    stroke.strokeWidth = 4 * dp
                    tmpR2.set(-2 * dp, -2 * dp, boxW + 2 * dp, boxH + 2 * dp)
                    g.drawRoundRect(tmpR2, 14 * dp, 14 * dp, stroke); stroke.alpha = 255
                }
                g.restore()
            }
        }

        // tuercas asignadas a su caja (en espacio local de la caja)
        for (s in st.screws) {
            // Only screws in a box and not in flight draw here; drawFlying draws the flying ones,
            // so none is drawn twice.
            if (s.loc != ScrewLoc.BOX) continue
            val ss = rs[s.id]; if (ss.flying) continue
            // The box view is gone once a closed box has finished fading.
            val bv = bvs[s.boxUid] ?: continue
            if (bv.alpha <= 0.05f) continue
            // ss.x and ss.y are already screen coordinates that step copies from home().
            drawScrewAt(g, s, ss.x, ss.y, ss.sc, bv.alpha)
        }
    }

    // ============ Top bar & debug ============
    private fun drawTopBar(g: Canvas) {
        // Top bar: home and gear on the left, hint and restart on the right, and the level number
        // and name between them, each held to W − 232 dp so it stays clear of the icons.
        fill.shader = LinearGradient(0f, 0f, 0f, topH, 0xFF3A200C.toInt(), 0xFF1E0F05.toInt(), Shader.TileMode.CLAMP)
        g.drawRect(0f, 0f, W, topH, fill); fill.shader = null
        Ui.fit(g, icoHome, homeRect)
        ux.drawGear(g)

        Ui.fit(g, icoRestart, restartRect)
        // The hint icon drops to alpha 120 while the solver runs.
        Ui.fit(g, icoHint, hintRect, if (hintBusy) 120 else 255)

        drawLabel(g, context.getString(R.string.label_level_n, levelIdx + 1), W / 2f, topH * 0.5f, 19f * dp, 0xFFFFE9B8.toInt(), maxW = W - 232f * dp)
        drawLabel(g, level.name, W / 2f, topH * 0.84f, 12f * dp, 0xFFE8C98A.toInt(), maxW = W - 232f * dp)

        // The debug row exists only in debug builds, where dbgH is non-zero.
        if (DEBUG) {
            fill.color = 0xFF3A2A6A.toInt(); g.drawRect(0f, topH, W, topH + dbgH, fill)
            for ((r, text) in listOf(dbgPrev to "◀ FASE", dbgWin to "WIN", dbgNext to "FASE ▶")) {
                fill.color = if (text == "WIN") 0xFF9A5B14.toInt() else 0xFF6A3FD0.toInt()
                g.drawRoundRect(r, 8 * dp, 8 * dp, fill)
                drawLabel(g, text, r.centerX(), r.centerY() + 5 * dp, 14 * dp, maxW = r.width() * 0.9f)
            }
            drawLabel(g, level.id, W * 0.3f, dbgPrev.centerY() + 5 * dp, 12 * dp, 0xFFD0C8FF.toInt())
        }
    }

    /**
     * Win panel driven by t, the seconds since overlayT0: praise pops in after 0.25 s, star i
     * lands at 0.55 + 0.5·i, coins count up from coinT over 0.8 s, tips follow and buttons appear
     * at winBtnTime. With 2 stars, coins start at 1.7 s and buttons at 2.65 s. A tap before then
     * moves overlayT0 back so everything jumps to its end.
     */
    private fun drawWin(c: Canvas) {
        val t = now - overlayT0
        fill.color = 0xD9000000.toInt(); c.drawRect(0f,0f,W,H,fill)
        val cx = W/2f; val cy = H/2f
        // Panel width is 90 % of the view, capped at 360 dp.
        val w = (W*0.90f).coerceAtMost(360f*dp); val top = cy - 170f*dp
        // pop() scales the whole panel from the centre with a back-out overshoot.
        val sc = pop(); c.save(); c.scale(sc, sc, cx, cy)
        Ui.nine(c, panelBmp, RectF((W-w)/2f, top, (W+w)/2f, cy+226f*dp), 100, 40f*dp)
        Ui.byWidth(c, ribGold, cx, top-52f*dp, w*0.86f).let { bnd ->
            drawLabel(c, context.getString(R.string.label_level_n,levelIdx+1), cx, bnd.centerY()+6f*dp, 26f*dp, 0xFFFFF3C4.toInt(), 0xCC5A3204.toInt(), bnd.width()*0.5f) }
        // The praise line depends on the star count.
        val prS = when(wonStars){3->R.string.bx_praise3;2->R.string.bx_praise2;else->R.string.bx_praise1}
        val prP = 0.25f
        val praise = context.getString(prS)
        // Praise stays hidden at scale 0.01 until 0.25 s, grows to full over the next 0.25 s and
        // keeps a ±5 % wobble.
        val pk = if (t < prP) 0.01f else { val a=min(1f,(t-prP)/0.25f); (sin(now*5f)*0.05f + 1f)*a }
        c.save(); c.scale(pk,pk,cx,top+48f*dp)
        drawLabel(c, praise, cx, top+48f*dp, 30f*dp, 0xFFFFE066.toInt(), maxW = w*0.84f)
        c.restore()
        for (i in 0..2) {
            val sx = cx + (i-1)*88f*dp; val sy = cy - 70f*dp
            val br = RectF(sx-40f*dp, sy-40f*dp, sx+40f*dp, sy+40f*dp)
            val sT = 0.55f + i*0.5f
            when {
                // Stars not earned are drawn greyed.
                i >= wonStars -> Ui.fit(c, winStarOff, br, 150)
                t >= sT -> {
                    // starsShown makes the sound and burst fire once per star; the 0.6 s window
                    // skips them for a star whose moment was jumped over by a skip tap.
                    if (starsShown <= i) { starsShown = i+1
                        if (t - sT < 0.6f) { sound.playStarRise(i)
                            burst(sx,sy,0xFFFFE066.toInt(),14, 4.5f, 0); burst(sx,sy,-1,8, 3.5f, 2); shakeAmp = maxOf(shakeAmp, 0.12f) } }
                    // k runs from 0 to 1 over 0.38 s after the star's time.
                    val k = ((t-sT)/0.38f).coerceIn(0f,1f)
                    // Scale falls from 2.4 at k = 0 to 1 at k = 1, with a sine bump of up to 0.25
                    // between, so the star slams in and settles.
                    val s = (1f-k)*1.4f*(1f-k) + 1f + (if (k < 1f) sin(3.1415927f*k)*0.25f else 0f)
                    c.save(); c.scale(s,s,sx,sy)
                    // The star reaches full opacity a third of the way through k.
                    Ui.fit(c, winStar, br, (min(1f,k*3f)*255).toInt())
                    c.restore()
                }
                else -> Ui.fit(c, winStarOff, br, 110)
            }
        }
        // Coins start after the last earned star; with no stars the one-star delay still applies.
        val coinT = max(wonStars, 1)*0.5f + 0.55f + 0.15f
        val ck = ((t-coinT)/0.8f).coerceIn(0f,1f)
        val shownCoins = (winCoins*ck).toInt()
        if (t >= coinT) {
            // A coin sound plays each time the shown count advances by an eighth of the total (at
            // least 1) and once more at the end; with 40 coins that is every 5.
            if (shownCoins > coinShown && (shownCoins - coinShown >= max(1, winCoins/8) || shownCoins == winCoins)) {
                sound.playCoin(); coinShown = shownCoins }
            // The chest note appears only after the count-up completes.
            val line = context.getString(R.string.bx_reward_coins, shownCoins) + if (chestWon && ck>=1f) "  ·  " + context.getString(R.string.bx_chest) else ""
            drawLabel(c, line, cx, cy + 8f*dp, 20f*dp, 0xFFFFE066.toInt(), maxW = w*0.86f)
        }
        // The streak line appears only for a streak of 2 or more.
        if (streakShown >= 2 && t >= coinT+0.8f) drawLabel(c, context.getString(R.string.bx_streak,streakShown,streakCoins), cx, cy - 16f*dp, 13f*dp, 0xFFFFB347.toInt(), maxW = w*0.86f)
        // Under three stars a tip follows: at 2 stars it depends on booster use, otherwise on
        // st.peak.
        if (wonStars < 3 && t >= coinT+0.9f) {
            val tip = run {
                if (wonStars==2 && st.used>0) context.getString(R.string.bx_near_booster)
                else if (wonStars==2) context.getString(R.string.bx_near_peak3,st.peak)
                else if (st.peak>4) context.getString(R.string.bx_near_peak2,st.peak)
                else context.getString(R.string.bx_near_boost2)
            }
            drawLabel(c, tip, cx, cy + 34f*dp, 13f*dp, 0xFFFFE9B8.toInt(), maxW = w*0.86f)
        }
        // Before the button time every button rect is emptied, so early taps only skip the
        // animation.
        val btnT = winBtnTime()
        if (t >= btnT) {
            val bw = w*0.7f; val bh = 54f*dp
            // bk eases the buttons in over 0.22 s as 1 − (1 − p)², reaching 1 at p = 1.
            val bk = (1f - ((t-btnT)/0.22f).coerceIn(0f,1f)).let { 1f - it*it }
            // The next-level button pulses by ±4 %.
            val pulse = sin(now*6f)*0.04f*bk + 1f
            ovBtn1.set(cx-bw/2, cy + 56f*dp, cx+bw/2, cy + 56f*dp + bh)
            val by = cy + 56f*dp + bh + 12f*dp
            // Under three stars the second row splits into menu and retry-for-stars; with three,
            // menu is full width and ovBtn3 is emptied so it cannot be hit.
            if (wonStars < 3) {
                ovBtn2.set(cx-w*0.36f-5f*dp, by, cx-5f*dp, by + bh*0.8f)
                ovBtn3.set(cx+5f*dp, by, cx+w*0.36f+5f*dp, by + bh*0.8f)
            } else {
                ovBtn2.set(cx-bw/2, by, cx+bw/2, by + bh*0.8f); ovBtn3.setEmpty()
            }
            c.save(); c.scale(pulse*bk, pulse*bk, ovBtn1.centerX(), ovBtn1.centerY())
            drawBtn(c, btnGreen, ovBtn1, context.getString(R.string.btn_next_level), 0xCC0B3A10.toInt())
            c.restore()
            c.save(); c.scale(bk, bk, ovBtn2.centerX(), ovBtn2.centerY())
            drawBtn(c, btnBlue, ovBtn2, context.getString(R.string.btn_menu), 0xCC0B2A55.toInt())
            c.restore()
            if (!ovBtn3.isEmpty) {
                c.save(); c.scale(bk, bk, ovBtn3.centerX(), ovBtn3.centerY())
                drawBtn(c, btnRed, ovBtn3, context.getString(R.string.bx_retry_stars), 0xCC5A0A04.toInt())
                c.restore()
            }
            // Rewarded ad button that doubles the won coins
            if (winCoins > 0 && !coinsDoubled && Ads.rewardedConfigured()) {
                // The ad button sits under the second row.
                val ay = by + bh*0.8f + 12f*dp
                adBtn.set(cx-bw*0.42f, ay, cx+bw*0.42f, ay + 34f*dp)
                c.save(); c.scale(bk, bk, adBtn.centerX(), adBtn.centerY())
                drawBtn(c, btnBlue, adBtn, context.getString(R.string.ads_double_coins), 0xCC0B2A55.toInt())
                c.restore()
            } else adBtn.setEmpty()
        } else { ovBtn1.setEmpty(); ovBtn2.setEmpty(); ovBtn3.setEmpty(); adBtn.setEmpty() }
        c.restore()
        // Particles draw after the panel's scale is restored, so they are not scaled with it.
        drawParticles(c)
    }

    /**
     * Screen effects after the board: a red vignette while the reserve is one slot from full,
     * pulsing faster and stronger when full; a 0.6 s pale green flash once that ends; a rising
     * combo label for chains of two or more; and the boss banner.
     */
    private fun feelPost(c: Canvas) {
        if (fAlert) {
            // The vignette gradient is rebuilt only when the view size changes.
            if (fVig == null || fVigW != W || fVigH != H) {
                fVigW = W; fVigH = H
                fVig = RadialGradient(W/2f, H/2f, hypot(W, H)*0.55f,
                    intArrayOf(0x00FF2010, 0x00FF2010, 0xFFE01808.toInt()),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP) }
            val res = st.reserve.size
            val danger = res >= st.reserveMax
            val f = sin(now*(if (danger) 11f else 7.5f))*0.5f + 0.5f
            fPaint.shader = fVig
            // f·0.45 + 0.30 swings between 0.30 and 0.75 of full alpha; the near-full case scales
            // that by 0.75.
            fPaint.alpha = ((f*0.45f + 0.30f)*(if (danger) 1f else 0.75f)*255f).toInt().coerceIn(0,255)
            c.drawRect(0f,0f,W,H,fPaint); fPaint.shader = null }
        // rk runs 0..1 over 0.6 s after fRelief, and the flash alpha falls from 90 to 0; outside
        // that window nothing is drawn.
        val rk = (now - fRelief)/0.6f
        if (rk in 0f..1f) { fPaint.alpha = 255; fPaint.color = 0xFFD8FFE0.toInt(); fPaint.alpha = ((1f-rk)*90f).toInt().coerceIn(0,255)
            c.drawRect(0f,0f,W,H,fPaint) }
        // The combo label lives 1.2 s: it pops in with an overshoot in the first 0.15 s, rises 70
        // dp overall and fades over the last 30 %.
        val ck = (now - fComboT0)/1.2f
        if (ck in 0f..1f && fComboN >= 2) {
            val a = if (ck>0.7f) (1f-ck)/0.3f else 1f
            val s = (if (ck<0.15f) sin(ck/0.15f*3.14f)*0.25f + (0.4f*(ck/0.15f) + 0.6f) else 1f)
            // Builds ARGB by shifting the alpha into the top byte and OR-ing in the RGB; the
            // banner below does the same.
            val col = (a*255f).toInt().coerceIn(0,255) shl 24 or 0xFFD54A
            drawLabel(c, "COMBO x$fComboN!", W/2f, availH*0.38f + oy - ck*70f*dp, 30f*dp*s,
                col, (a*200f).toInt().coerceIn(0,255) shl 24 or 0x2A1204, W-40f*dp) }
        // The banner spans the 1.6 s before fBossUntil: ik is the elapsed time over 0.18 s for the
        // slide, and hk covers the last 0.25 s for the fade.
        if (now < fBossUntil) {
            val ik = ((1.6f - (fBossUntil - now)).coerceIn(0f,1.6f)/0.18f).coerceIn(0f,1f)   // slide-in
            val hk = ((fBossUntil - now)/0.25f).coerceIn(0f,1f)                                // son 250ms fade
            val by = H*0.42f; val bh = 92f*dp; val e = 1f - ik
            // The offset −W·(1 − ik)² slides the banner in from the left, for example −0.25 W at
            // ik = 0.5.
            val xo = -W*e*e
            fPaint.color = 0xFF000000.toInt(); fPaint.alpha = (110*hk).toInt(); c.drawRect(0f,0f,W,H,fPaint)
            fPaint.color = 0xFF9E0B0B.toInt(); fPaint.alpha = (255*hk).toInt(); c.drawRect(xo, by-bh/2, xo+W, by+bh/2, fPaint)
            fPaint.color = 0xFFFFC83A.toInt(); fPaint.alpha = (255*hk).toInt()
            c.drawRect(xo, by-bh/2, xo+W, by-bh/2+5f*dp, fPaint)
            c.drawRect(xo, by+bh/2-5f*dp, xo+W, by+bh/2, fPaint)
            val alpha = (hk*255f).toInt()
            val pulse = sin(now*14f)*0.06f + 1f
            drawLabel(c, context.getString(R.string.bx_boss_banner), xo+W/2f, by+13f*dp,
                pulse*(42f*dp), alpha shl 24 or 0xFFE066, alpha shl 24 or 0x2A0000, W-40f*dp) }
    }

    /**
     * Writes a screw's resting screen point into hx and hy and its scale into hsc. Returns false
     * when there is none, which step and snapAll treat as leave in place. Board screws use the
     * world transform, reserve screws their reserve cell (cell 0 if the id is not listed), box
     * screws their slot in the box view, scaled with it.
     */
    private fun home(s: BoxScrew): Boolean {
        hsc = when (s.loc) {
            ScrewLoc.BOARD -> { hx = toScreenX(s.x); hy = toScreenY(s.y); 1f }
            // resR/sr·0.98 shrinks the screw to fit a reserve hole.
            ScrewLoc.RES -> { hx = resSlotX(st.reserve.indexOf(s.id).let{if(it>=0)it else 0}); hy = resSlotY(); resR/sr*0.98f }
            ScrewLoc.BOX -> { val bv = bvs[s.boxUid] ?: return false
                hx = boxSlotX(bv.x, s.boxSlot); hy = boxSlotY(bv.y); slotR/sr*0.98f*bv.sc }
            ScrewLoc.GONE -> return false
        }
        return true
    }

    /**
     * A level counts as boss by name, by a fixed list of indices or by substrings of its id;
     * feelLoad uses this for the entry slam and banner.
     */
    private fun isBossLevel(): Boolean {
        val n = level.name.lowercase(); val id = level.id.lowercase()
        return n.contains("boss") || n.contains("chef") || levelIdx in intArrayOf(9, 14, 19, 26, 29, 39, 44, 49, 54, 59) ||
            id.contains("c03") || id.contains("c04") || id.contains("c06")
    }

    /** Lightens a colour by adding [f] of full intensity to each channel (clamped at 255). */
    private fun lighten(c: Int, f: Float): Int {
        // Example: f = 0.22 adds 56, so a red channel of 232 would become 288 and clamps to 255.
        val add = 255 * f
        val r = minOf((Color.red(c) + add).toInt(), 255)
        val g = minOf((Color.green(c) + add).toInt(), 255)
        val b = minOf((Color.blue(c) + add).toInt(), 255)
        return Color.rgb(r, g, b)
    }

    /**
     * Loads a level and resets every per-level field. Order matters: the old attempt is logged and
     * commitBoosters settles against the old st before it is replaced. computeBounds and then
     * fitBoard must come before snapAll so screws find their homes under the new transform, and
     * initStock needs the new st. Needs a non-empty level list, since coerceIn rejects an empty
     * range.
     */
    fun loadLevel(idx: Int) {
        // Plank bitmaps are keyed only by plank index, so this forces a rebuild for the new
        // level's planks.
        plankCacheS = -1f
        // restarting a level that was already being played counts as quitting it
        if (loaded && st.status == BoxStatus.PLAYING && st.taps > 0) {
            Analytics.log("level_quit", mapOf("level" to levelIdx, "reason" to "restart"))
            // Restarting mid-play also breaks the win streak.
            meta.breakStreak()
        }
        levelIdx = idx.coerceIn(0, levels.size - 1)
        prefs.edit().putInt("box_level", levelIdx).apply()
        commitBoosters()
        level = levels[levelIdx]
        st = BoxState.start(level)
        loaded = true
        computeBounds()
        fitBoard()
        initStock()
        // The clock restarts at 0, and feelLoad then sets its timers relative to it.
        now = 0f
        lastNano = 0L
        pending = null
        overlay = 0
        winAt = -1f
        loseAt = -1f
        shakeBoard = 0f
        hintId = -1
        hintPath = emptyList()
        botNext = 1.2f
        clearParticles()
        bvs.clear()
        dyingBoxes.clear()
        shakeAmp = 0f
        hitStop = 0f
        resKick = 0f
        feelLoad()
        snapAll()
        ux.onLevelLoaded(levelIdx)
        Analytics.log("level_start", mapOf("level" to levelIdx, "level_id" to level.id))
        sound.startMusic(sound.songForBoxLevel(levelIdx, level.name.contains("boss", ignoreCase = true)))
        invalidate()
    }

    /**
     * Undo and slot act at once through st. Hammer and drill are only armed here and apply to the
     * next board tap; a second press on the same armed kind disarms it. With no stock, only the
     * invalid sound plays.
     */
    private fun onBooster(kind: String) {
        if (st.status != BoxStatus.PLAYING) return
        if (st.boosterCount(kind) <= 0) {
            sound.playInvalid()
            return
        }
        Analytics.log("booster_used", mapOf("level" to levelIdx, "kind" to kind))
        if (kind == "undo" || kind == "slot") {
            handle(st.useBooster(kind))
        } else {
            // tap-apply boosters are armed here and toggled off by a second tap
            pending = if (pending == kind) null else kind
            sound.playBtnSoft()
            invalidate()
        }
    }

    /**
     * Returns the plank drawn at the current scale, from cache when possible; any change of S
     * recycles every entry. The bitmap adds 8 dp on each side around len by thk, so with dp 2 a
     * 200 by 30 px plank gets a 232 by 62 px bitmap, enough for the layer margin and hole rims.
     * The translate centres the drawing.
     */
    private fun plankBitmap(p: BoxPlank, len: Float, thk: Float): Bitmap {
        if (plankCacheS != S) {
            for (bmp in plankCache.values) bmp.recycle()
            plankCache.clear()
            plankCacheS = S
        }
        plankCache[p.idx]?.let { return it }
        val pad = dp * 8f * 2f
        val w = ceil(len + pad).toInt().coerceAtLeast(4)
        val h = ceil(pad + thk).toInt().coerceAtLeast(4)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.translate(w / 2f, h / 2f)
        renderPlankBody(c, p, len, thk)
        plankCache[p.idx] = bmp
        return bmp
    }

    /**
     * Opens the lose panel once loseAt passes: charges the attempt's boosters, breaks the streak
     * and logs the reason, taps, peak and elapsed seconds.
     */
    private fun showLose() {
        Ads.onLevelLost()
        overlay = 2
        overlayT0 = now
        commitBoosters()
        meta.breakStreak()
        Analytics.log(
            "level_lose", mapOf(
                "level" to levelIdx,
                "reason" to st.reason,
                "taps" to st.taps,
                "peak" to st.peak,
                "seconds" to now.toInt(),
            )
        )
    }

    /**
     * Opens the win panel once winAt passes. Stars come from st, and coins are those claimed plus
     * the streak bonus. A chest comes from meta when the result beats the saved best and
     * registerWin agrees; a milestone reward is merged into it field by field and makes the chest
     * big, so a 20-coin chest plus a 50-coin milestone gives 70. Best stars are saved only when
     * they improve.
     */
    private fun showWin() {
        overlay = 1
        overlayT0 = now
        wonStars = st.stars()
        commitBoosters()
        val claimed = meta.claimWin(wonStars, levelIdx)
        val (streak, bonus) = meta.registerStreakWin(st.used > 0)
        streakShown = streak
        streakCoins = bonus
        winCoins = claimed + bonus
        chestWon = false
        starsShown = 0
        coinShown = 0
        coinsDoubled = false
        Ads.onLevelWon(context)
        rewardText = context.getString(R.string.bx_reward_coins, winCoins)
        val key = "box_stars_$levelIdx"
        val best = prefs.getInt(key, 0)
        chestBig = false
        var reward: Reward? = null
        if (meta.isNewWin(best, wonStars) && meta.registerWin()) {
            reward = meta.openChest()
            if (reward != null) chestWon = true
        }
        val milestone = meta.claimMilestone(levelIdx)
        if (milestone != null) {
            chestBig = true
            reward = if (reward == null) milestone else Reward(
                reward.coins + milestone.coins,
                reward.undo + milestone.undo,
                reward.slot + milestone.slot,
                reward.hammer + milestone.hammer,
                reward.drill + milestone.drill,
            )
        }
        if (reward != null) chestWon = true
        chestReward = reward
        if (wonStars > best) prefs.edit().putInt(key, wonStars).apply()
        sound.playWin()
        Analytics.log(
            "level_win", mapOf(
                "level" to levelIdx,
                "stars" to wonStars,
                "taps" to st.taps,
                "peak" to st.peak,
                "boosters" to st.used,
                "seconds" to now.toInt(),
                "coins" to winCoins,
            )
        )
        if (reward != null) {
            Analytics.log("chest_opened", mapOf("level" to levelIdx, "coins" to reward.coins))
        }
        burst(W / 2f, H * 0.35f, 0xFFFFE066.toInt(), 26, 6f, 1)
        burst(W / 2f, H * 0.35f, 0xFFFFFFFF.toInt(), 14, 5f, 2)
    }

    /**
     * A rewarded ad needs an Activity; without one, or when the ad fails, a toast appears. The
     * reward callback also invalidates so the panel redraws with the new state.
     */
    private fun watchAd(onReward: () -> Unit) {
        val activity = context as? Activity
        if (activity == null) {
            adToast(context.getString(R.string.ads_unavailable))
            return
        }
        Ads.showRewarded(
            activity,
            { onReward(); invalidate() },
            {},
            { adToast(context.getString(R.string.ads_unavailable)) },
        )
    }

    private fun adToast(s: String) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
    }

    /** Whether the board art is still animating on its own (hint shown, reserve nearly full or a bomb on the board). */
    private fun artAlive(): Boolean {
        // onDraw checks this after step, so the hint pulse, the reserve warning and bomb fuses
        // keep animating even when step reports nothing moving.
        if (!loaded || overlay != 0 || st.status != BoxStatus.PLAYING) return false
        if (hintId >= 0 || st.reserve.size >= st.reserveMax - 1) return true
        val screws = st.screws
        for (i in 0 until screws.size) {
            val screw = screws[i]
            if (screw.loc == ScrewLoc.BOARD && screw.kind == ScrewKind.BOMB) return true
        }
        return false
    }

    /** Round chip with a drop shadow, a highlight and a white rim; [hot] paints it red. */
    private fun artBadge(c: Canvas, cx: Float, cy: Float, hot: Boolean) {
        fill.color = 0x66000000; c.drawCircle(cx + dp * .8f, cy + dp * 1.4f, dp * 11.5f, fill)
        fill.color = if (hot) 0xFFE83030.toInt() else 0xFF555555.toInt()
        c.drawCircle(cx, cy, dp * 11f, fill)
        fill.color = if (hot) 0x55FFFFFF else 0x33FFFFFF
        c.drawCircle(cx - dp * 2.5f, cy - dp * 3f, dp * 4.5f, fill)
        stroke.color = 0xFFFFFFFF.toInt(); stroke.strokeWidth = dp * 1.8f
        c.drawCircle(cx, cy, dp * 11f, stroke)
    }

    /** Bomb screw of radius [r] with a pulsing fuse spark and its countdown [fuse]; the pulse speeds up at 2 or less. */
    private fun artBomb(c: Canvas, r: Float, fuse: Int, sc: Float) {
        // Drawn around the origin, since drawScrewAt translates first. The outer ring flashes red
        // at fuse 2 or less and stays orange otherwise.
        val urgent = fuse <= 2
        val pulse = sin(now * (if (urgent) 14f else 6f)) * 0.5f + 0.5f
        fill.color = 0x66000000
        c.drawCircle(0.04f * r, 0.08f * r, 0.86f * r, fill)
        fill.color = 0xFF1B1B20.toInt()
        c.drawCircle(0f, 0f, 0.82f * r, fill)
        fill.color = 0xFF3A3A44.toInt()
        c.drawCircle(-r * 0.14f, -r * 0.16f, 0.6f * r, fill)
        fill.color = 0xFF24242B.toInt()
        c.drawCircle(0.05f * r, 0.06f * r, r * 0.5f, fill)
        fill.color = 0x99FFFFFF.toInt()
        c.drawCircle(-r * 0.42f, -r * 0.46f, 0.15f * r, fill)
        stroke.color = 0xFF8A6A3A.toInt()
        stroke.strokeWidth = r * 0.14f
        c.drawLine(r * 0.38f, -r * 0.62f, r * 0.62f, -r * 0.98f, stroke)
        // fuse spark
        fill.color = if (pulse > 0.5f) 0xFFFFE060.toInt() else 0xFFFF8A20.toInt()
        val sparkX = 0.64f * r
        val sparkY = -r
        c.drawCircle(sparkX, sparkY, (pulse * 0.1f + 0.14f) * r, fill)
        fill.color = 0xAAFFFFFF.toInt()
        c.drawCircle(sparkX, sparkY, 0.07f * r, fill)
        stroke.color = if (urgent) {
            if (pulse > 0.5f) 0xFFFF3030.toInt() else 0xFFB01818.toInt()
        } else {
            0xFFFFA030.toInt()
        }
        stroke.strokeWidth = dp * 3f * sc
        c.drawCircle(0f, 0f, 1.1f * r, stroke)
        drawLabel(c, fuse.toString(), 0f, r * 0.4f, r * 1.15f, 0xFFFFFFFF.toInt(), 0xFF000000.toInt())
    }

    /** Gloss band over the top of a booster button, plus a dark shade over its face when not [enabled]. */
    private fun artBoosterSheen(c: Canvas, r: RectF, enabled: Boolean) {
        val h = r.height()
        rA.set(r.left + dp * 3f, r.top + dp * 3f, r.right - dp * 3f, r.top + (h - dp * 14f) * 0.42f)
        fill.color = 0x26FFFFFF
        c.drawRoundRect(rA, dp * 11f, dp * 11f, fill)
        if (!enabled) {
            rA.set(r.left, r.top, r.right, r.bottom - dp * 14f)
            fill.color = 0x77000000
            c.drawRoundRect(rA, dp * 14f, dp * 14f, fill)
        }
    }

    /**
     * Draws one box in box-local space, 0..boxW by 0..boxH, because drawBoxes has already
     * translated and scaled. The plank sprite is three-sliced: its 90 px ends scale to the box
     * height and the middle stretches. With a 180 px tall sprite and boxH 84, each end is 42 px,
     * capped at half the box width.
     */
    private fun artBoxBody(canvas: Canvas, colorIndex: Int, alpha: Float) {
        // Kutu yüksekliği değişince gradyanlar yeniden kurulur
        if (boxShH != boxH) {
            boxShH = boxH
            for (i in 0 until 8) {
                boxShader[i] = LinearGradient(0f, 0f, 0f, boxH, lighten(COLORS[i], 0.22f), darken(COLORS[i], 0.32f), Shader.TileMode.CLAMP)
            }
            boxGloss = LinearGradient(0f, 0f, 0f, boxH * 0.34f, 0x77FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
        }
        // The layer alpha carries the box fade into every slice and tint.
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
        val layer = canvas.saveLayerAlpha(-4f * dp, -4f * dp, boxW + 4f * dp, boxH + 6f * dp, a255)
        val edge = min(boxH / plankSprite.height * 90, boxW / 2f)
        srcR.set(0, 0, 90, plankSprite.height); tmpR.set(0f, 0f, edge, boxH); canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
        srcR.set(90, 0, plankSprite.width - 90, plankSprite.height); tmpR.set(edge, 0f, boxW - edge, boxH); canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
        srcR.set(plankSprite.width - 90, 0, plankSprite.width, plankSprite.height); tmpR.set(boxW - edge, 0f, boxW, boxH); canvas.drawBitmap(plankSprite, srcR, tmpR, paint)

        // Three tints follow: a colour wash over the whole box, extra colour on the top 30 % and a
        // dark band on the bottom 22 %.
        tintPaint.color = Color.argb(150, Color.red(col), Color.green(col), Color.blue(col))
        canvas.drawRect(0f, 0f, boxW, boxH, tintPaint)
        tintPaint.color = Color.argb(110, Color.red(col), Color.green(col), Color.blue(col))
        canvas.drawRect(0f, 0f, boxW, boxH * 0.30f, tintPaint)
        tintPaint.color = Color.argb(70, 0, 0, 0)
        canvas.drawRect(0f, boxH * 0.78f, boxW, boxH, tintPaint)
        // restoreToCount composites the tinted layer at the box alpha.
        canvas.restoreToCount(layer)

        stroke.strokeWidth = 2f * dp
        stroke.color = Color.argb((alpha * 200).toInt(), Color.red(col) / 4, Color.green(col) / 4, Color.blue(col) / 4)
        rA.set(1f * dp, 1f * dp, boxW - 1f * dp, boxH - 1f * dp)
        canvas.drawRoundRect(rA, radius, radius, stroke)

        // One hole per box slot, at the same slot centres that box screws use.
        for (k in 0 until BoxWorld.BOX_SIZE) {
            val cx = boxSlotX(0f, k)
            val cy = boxSlotY(0f)
            val r = slotR * 1.08f
            tmpR.set(cx - r, cy - r, cx + r, cy + r)
            paint.alpha = a255
            canvas.drawBitmap(holeSprite, null, tmpR, paint)
            paint.alpha = 255
        }
    }

    /**
     * Sound and haptics per event, many delayed to line up with the animations that handle starts.
     * A reserve screw entering a box snaps after 1.3 s, matching its 1 s flight delay, and a box
     * close sounds at 1.5 s instead of 0.42 s when such a screw is in the batch. When the batch
     * has a hammer event, ScrewGone stays silent and the hammer sound plays instead.
     */
    private fun playEventFeedback(list: List<BoxEvent>) {
        val resIn = list.any { it is BoxEvent.ResToBox }
        val hasHammer = list.any { it is BoxEvent.Hammer }
        for (e in list) when (e) {
            is BoxEvent.ToBox -> { sound.haptic(12); later(300, rSnap[e.slot.coerceIn(0, 2)]) }
            is BoxEvent.ResToBox -> later(1300, rSnap[e.slot.coerceIn(0, 2)])
            is BoxEvent.ToReserve -> { sound.haptic(10); later(300, rResDrop); if (st.reserve.size >= st.reserveMax - 1) later(520, rAlert) }
            is BoxEvent.Blocked -> sound.haptic(35)
            is BoxEvent.Fuse -> {
                // A fuse of 2 gives one tick, 1 gives two and 0 gives three.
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
                // The lose sound follows 750 ms after the music fade.
                later(750, rLose) }
            is BoxEvent.Won -> { later(1650, rWinHap); later(2100, rCoin) }
            else -> Unit
        }
    }

    /**
     * Ice shell around the origin: a tinted fill, a highlight, a double rim, crack lines and a
     * sparkle cross.
     */
    private fun artIce(canvas: Canvas, r: Float, scale: Float) {
        fill.color = 0x70A8DCFF // buz kabuk iç
        canvas.drawCircle(0f, 0f, r * 1.18f, fill)
        fill.color = 0x55FFFFFF
        canvas.drawCircle(-r * 0.18f, -r * 0.2f, r * 0.78f, fill)
        stroke.color = 0xFFEAF8FF.toInt()
        stroke.strokeWidth = 2.5f * dp * scale
        canvas.drawCircle(0f, 0f, r * 1.18f, stroke)
        stroke.color = 0xFF7FB8E8.toInt()
        stroke.strokeWidth = 1.4f * dp
        canvas.drawCircle(0f, 0f, r * 1.02f, stroke)
        stroke.color = 0xCCFFFFFF.toInt()
        stroke.strokeWidth = 1.6f * dp
        canvas.drawLine(-r * 0.5f, -r * 0.6f, r * 0.1f, r * 0.1f, stroke)
        canvas.drawLine(r * 0.1f, r * 0.1f, r * 0.6f, r * 0.5f, stroke)
        canvas.drawLine(r * 0.1f, r * 0.1f, r * 0.15f, r * 0.65f, stroke)
        stroke.color = 0xFFFFFFFF.toInt()
        stroke.strokeWidth = 1.8f * dp
        // The sparkle cross sits up and to the left of the centre.
        val c = -r * 0.62f
        canvas.drawLine(c - r * 0.26f, c, c + r * 0.26f, c, stroke)
        canvas.drawLine(c, c - r * 0.26f, c, c + r * 0.26f, stroke)
    }

    /**
     * Key screw: a pulsing gold halo, then the key drawn twice, rotated −38°, first as a thick
     * dark outline and then in gold.
     */
    private fun artKey(canvas: Canvas, r: Float) {
        val pulse = 0.5f + 0.5f * sin(now * 5f)
        stroke.color = 0xFFFFE066.toInt()
        stroke.strokeWidth = 2.5f * dp
        stroke.alpha = (110 + 90 * pulse).toInt()
        canvas.drawCircle(0f, 0f, r * (1.12f + 0.1f * pulse), stroke)
        stroke.alpha = 255
        canvas.save()
        canvas.rotate(-38f)
        for (pass in 0 until 2) {
            val outlinePass = pass == 0
            val col = if (outlinePass) 0xFF4A2A00.toInt() else 0xFFFFD23C.toInt()
            val boost = if (outlinePass) 2.2f * dp else 0f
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

    /**
     * Board plate: gradient fill, inner shadow, warm rim and inner highlight.
     */
    private fun artPlate(canvas: Canvas, r: RectF) {
        if (plateShader == null || plateKey != r.top + r.bottom) {
            plateKey = r.top + r.bottom
            plateShader = LinearGradient(0f, r.top, 0f, r.bottom, 0xB02A180A.toInt(), 0xC00C0602.toInt(), Shader.TileMode.CLAMP)
        }
        val rad = 18f * dp
        fill.shader = plateShader
        canvas.drawRoundRect(r, rad, rad, fill)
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

    /**
     * Queue dot: shadow, dark ring, colour face and a small highlight.
     */
    private fun artQueueDot(canvas: Canvas, cx: Float, cy: Float, col: Int) {
        fill.color = 0x55000000
        canvas.drawCircle(cx + 1f * dp, cy + 1.5f * dp, 6f * dp, fill)
        fill.color = darken(col, 0.35f)
        canvas.drawCircle(cx, cy, 6f * dp, fill)
        fill.color = col
        canvas.drawCircle(cx, cy - 0.5f * dp, 5f * dp, fill)
        fill.color = 0x88FFFFFF.toInt()
        canvas.drawCircle(cx - 1.6f * dp, cy - 2.2f * dp, 1.7f * dp, fill)
    }

    /**
     * Red ring around the reserve bar while playing with the reserve within one slot of full; it
     * pulses faster when full.
     */
    private fun artReserveGlow(canvas: Canvas, r: RectF) {
        if (st.status != BoxStatus.PLAYING) return
        if (st.reserve.size < st.reserveMax - 1) return
        val sp = if (st.reserve.size >= st.reserveMax) 12f else 7f
        val pulse = 0.5f + 0.5f * sin(now * sp)
        stroke.color = 0xFFFF3A20.toInt()
        stroke.alpha = (70 + 150 * pulse).toInt()
        stroke.strokeWidth = 4.5f * dp
        rB.set(r.left - 2f * dp, r.top - 2f * dp, r.right + 2f * dp, r.bottom + 2f * dp)
        canvas.drawRoundRect(rB, resH * 0.45f, resH * 0.45f, stroke)
        stroke.alpha = 255
    }

    /**
     * Two specular spots whose alpha follows the screw alpha.
     */
    private fun artScrewGloss(canvas: Canvas, r: Float, a: Int) {
        fill.color = Color.argb((a * 0.45f).toInt(), 255, 255, 255)
        canvas.drawCircle(-r * 0.34f, -r * 0.38f, r * 0.20f, fill)
        fill.color = Color.argb((a * 0.25f).toInt(), 255, 255, 255)
        canvas.drawCircle(-r * 0.50f, -r * 0.15f, r * 0.08f, fill)
    }

    private fun bmp(id: Int): Bitmap = Ui.bmp(context, id)

    // ======================= Koordinat yardımcıları =======================

    private fun boxSlotX(bx: Float, k: Int) = (k / 3f + 0.16666667f) * boxW + bx
    /**
     * boxSlotX above puts slot k at (k/3 + 1/6)·boxW, so slots 0, 1 and 2 centre at 1/6, 1/2 and
     * 5/6 of the width; slot centres sit at 60 % of the box height.
     */
    private fun boxSlotY(by: Float) = by + boxH * 0.60f
    /**
     * Box i's left edge: box 0 at boxGap and box 1 at boxW + 2·boxGap. With boxW = (W −
     * 3·boxGap)/2 those two fill the row, and box 2 would start at the right edge of the view.
     */
    private fun boxX(i: Int) = (boxW + boxGap) * i + boxGap

    /**
     * Emits cnt particles of the given shape at (x, y) in random directions. power scales the
     * speed to power·60 dp per second times 0.45..1.25 and adds an upward kick. Shape 3 ignores
     * the direction and drifts up slowly like dust. The shape number becomes the particle type.
     */
    private fun burst(x: Float, y: Float, col: Int, cnt: Int, power: Float, shape: Int = 0) {
        for (i in 0 until cnt) {
            val a = rnd() * 6.2832f
            val sp = dp * power * 60f * (0.45f + rnd() * 0.8f)
            when (shape) {
                1 -> spawn(x, y, cos(a) * sp, sin(a) * sp - dp * power * 25f,
                    0.55f + rnd() * 0.45f, col, dp * (2.5f + rnd() * 3.5f), 1,
                    rnd() * 360f, (rnd() - 0.5f) * 900f)
                2 -> spawn(x, y, cos(a) * sp, sin(a) * sp - dp * power * 40f,
                    0.9f + rnd() * 0.7f, col, dp * (3.5f + rnd() * 3f), 2,
                    rnd() * 360f, (rnd() - 0.5f) * 600f)
                3 -> spawn(x + (rnd() - 0.5f) * 6f * dp, y, (rnd() - 0.5f) * 20f * dp,
                    -dp * (18f + rnd() * 30f), 0.7f + rnd() * 0.5f, col,
                    dp * (4f + rnd() * 4f), 3)
                else -> spawn(x, y, cos(a) * sp, sin(a) * sp - dp * power * 24f,
                    0.4f + rnd() * 0.4f, col, dp * (2f + rnd() * 2.5f), 0)
            }
        }
    }

    /**
     * Zeroing every life frees every slot, so drawParticles skips them all.
     */
    private fun clearParticles() { pAlive = 0; for (i in 0 until PN) pLife[i] = 0f }

    /**
     * Stacks the layout from top to bottom: top bar, debug row, box row, board area, reserve bar
     * and boosters. Sizes scale by s, the view height over 800 dp clamped to 0.58..1; at H = 640
     * dp, s = 0.8 and the top bar is (0.32 + 0.6)·58 ≈ 53 dp. fitBoard runs again because availH
     * changed.
     */
    private fun computeLayout() {
        val wf = H / (dp * 800f)
        val s = max(0.58f, min(1f, wf))
        topH = (s * 0.4f + 0.6f) * (58f * dp)
        dbgH = if (DEBUG) 38f * dp * s else 0f
        boxTop = topH + dbgH + 6f * dp
        boxH = 84f * dp * s
        boxGap = 12f * dp
        // Two boxes and three gaps fill the width.
        boxW = (W - boxGap * 3) / 2f
        boostH = (s * 0.3f + 0.7f) * (62f * dp)
        boostTop = H - boostH - 6f * dp
        resH = 74f * dp * s
        resTop = boostTop - resH - 10f * dp * s
        barL = 12f * dp; barW = W - 24f * dp
        availTop = boxTop + boxH + 20f * dp * s
        availH = resTop - availTop - 22f * dp * s
        fitBoard()

        // top bar: home | hint | restart, debug row below it
        val b = 48f * dp
        homeRect.set(8f * dp, topH / 2 - b / 2, 8f * dp + b, topH / 2 + b / 2)
        restartRect.set(W - 8f * dp - b, topH / 2 - b / 2, W - 8f * dp, topH / 2 + b / 2)
        hintRect.set(restartRect.left - b - 6f * dp, restartRect.top, restartRect.left - 6f * dp, restartRect.bottom)
        // ux places its gear relative to the home button.
        ux.layoutGear(homeRect)
        val y = topH + 4f * dp; val w = 90f * dp
        dbgPrev.set(10f * dp, y, 10f * dp + w, y + 30f * dp)
        dbgNext.set(W - 10f * dp - w, y, W - 10f * dp, y + 30f * dp)
        dbgWin.set(W / 2 - 36f * dp, y, W / 2 + 36f * dp, y + 30f * dp)
        // Four buttons with 10 dp outer margins and three 10 dp gaps: 10 + 4·(W − 50)/4 + 30 = W −
        // 10 dp.
        val boostW = (W - 32f * dp - 18f * dp) / 4f
        for (i in 0 until 4) {
            val l = 10f * dp + i * (boostW + 10f * dp)
            boostRects[i].set(l, boostTop, l + boostW, boostTop + boostH)
        }
    }

    /**
     * Scales each channel by 1 − m; with m = 0.35 a channel of 200 becomes 130.
     */
    private fun darken(c: Int, m: Float): Int {
        val r = (Color.red(c) * (1 - m)).toInt(); val g = (Color.green(c) * (1 - m)).toInt()
        val b = (Color.blue(c) * (1 - m)).toInt(); return Color.rgb(r, g, b)
    }

    /**
     * Game taps count only with no overlay and the level in play. While the boss banner shows, the
     * first tap only dismisses it. A real tap clears the hint highlight.
     */
    private fun doTap(index: Int) {
        if (overlay == 0 && st.status == BoxStatus.PLAYING) {
            // a tap while the boss flash is showing only dismisses it
            if (now < fBossUntil) { fBossUntil = -1f; invalidate(); return }
            hintId = -1
            handle(st.tap(index))
        }
    }

    /**
     * Plate over the world bounds with a hole under every screw of the level, whatever its
     * location, so emptied holes stay visible.
     */
    private fun drawBoardPlate(c: Canvas) {
        rB.set(bMinX.toFloat() * S + ox, bMinY.toFloat() * S + oy, bMaxX.toFloat() * S + ox, bMaxY.toFloat() * S + oy)
        artPlate(c, rB)
        val hr = sr * 0.7f
        paint.alpha = 215
        for (m in st.screws) {
            val x = toScreenX(m.x); val y = toScreenY(m.y)
            tmpR.set(x - hr, y - hr, x + hr, y + hr)
            c.drawBitmap(holeSprite, null, tmpR, paint)
        }
        paint.alpha = 255
    }

    /**
     * Each button: a wooden face fitted above a 14 dp label strip, gloss, a highlight when armed,
     * the icon, the name and a count badge. The undo button never gets the disabled shade; only
     * its icon dims at zero.
     */
    private fun drawBoosters(c: Canvas) {
        val names = arrayOf(context.getString(R.string.bx_undo), context.getString(R.string.bx_slot),
            context.getString(R.string.bx_hammer), context.getString(R.string.bx_drill))
        // Text icons for slot, hammer and drill; undo uses a bitmap.
        val icons = arrayOf("", "\uff0b", "\ud83d\udd28", "\ud83d\udd29")
        for (i in 0 until 4) {
            val r = boostRects[i]
            val kind = boostKinds[i]
            val count = st.boosterCount(kind)
            val selected = pending == kind
            paint.alpha = if (count <= 0 && i != 0) 120 else 255
            Ui.fit(c, btnWood, RectF(r.left, r.top, r.right, r.bottom - dp * 14f))
            paint.alpha = 255
            // the button bitmap is fitted into the rect minus the label strip below it
            val h = r.height() - dp * 14f
            // k is the same fit scale for the face bitmap; btn is the fitted face plus the 14 dp
            // strip.
            val k = min(r.width() / btnWood.width, h / btnWood.height)
            val hw = btnWood.width * k / 2f
            val hh = btnWood.height * k / 2f
            val my = h / 2f + r.top
            val btn = RectF(r.centerX() - hw, my - hh, r.centerX() + hw, dp * 14f + (my + hh))
            artBoosterSheen(c, btn, count > 0 || i == 0)
            if (selected) {
                stroke.color = 0xFFFFE066.toInt()
                stroke.strokeWidth = dp * 4f
                c.drawRoundRect(btn.left, btn.top, btn.right, btn.bottom - dp * 14f, dp * 14f, dp * 14f, stroke)
            }
            val iy = (r.height() - dp * 14f) / 2f + r.top
            if (i == 0) {
                val ir = RectF(r.centerX() - dp * 20f, iy - dp * 20f, dp * 20f + r.centerX(), dp * 20f + iy)
                Ui.fit(c, icoUndo, ir, if (count <= 0) 130 else 255)
            } else {
                drawLabel(c, icons[i], r.centerX(), 11f * dp + iy, dp * 28f)
            }
            drawLabel(c, names[i], r.centerX(), r.bottom - 2f * dp, dp * 10.5f, 0xFFFFE9B8.toInt(), maxW = r.width() * 0.95f)
            artBadge(c, r.right - dp * 9f, dp * 9f + r.top, count > 0)
            drawLabel(c, count.toString(), r.right - 9f * dp, 14f * dp + r.top, dp * 13f, sh = 0xAA000000.toInt())
        }
    }

    /**
     * The button art is 1.5 times the height of r, centred on it, so it overhangs the tappable
     * rect.
     */
    private fun drawBtn(c: Canvas, bmp: Bitmap, r: RectF, label: String, shadow: Int) {
        Ui.fit(c, bmp, RectF(r.left, r.centerY() - r.height() * 0.75f, r.right, r.height() * 0.75f + r.centerY()))
        drawLabel(c, label, r.centerX(), 6f * dp + r.centerY(), dp * 18f, -1, shadow, r.width() * 0.84f)
    }

    /**
     * Screws in flight or fading out paint here, above reserve and boosters. A screw draws when it
     * is fading with fade left, or when it is flying or fading and not gone; drawScrewAt
     * multiplies by the screw's own fade.
     */
    private fun drawFlying(c: Canvas) {
        for (m in st.screws) {
            val anim = rs[m.id]
            if ((!(anim.flying || (anim.fadeOut && m.loc != ScrewLoc.GONE)) || m.loc == ScrewLoc.GONE) && !(anim.fadeOut && anim.fade > 0f)) continue
            drawScrewAt(c, m, anim.x, anim.y, anim.sc, 1f)
        }
    }

    /**
     * Lose panel. When st allows a continue it shows a coin button, pulsing if affordable and
     * dimmed with a need-more line otherwise, plus an ad button if configured; retry and menu
     * stack below at ny. Otherwise ovBtn3 and adBtn are emptied.
     */
    private fun drawLose(c: Canvas) {
        fill.color = 0xD9000000.toInt()
        c.drawRect(0f, 0f, W, H, fill)
        val cx = W / 2f
        val cy = H / 2f
        val top = cy - 150f * dp
        val pw = min(W * 0.9f, 360f * dp); val ph = 238f * dp
        val sc = pop()
        c.save(); c.scale(sc, sc, W / 2f, cy)
        // wood panel
        Ui.nine(c, panelBmp, RectF(cx - pw / 2, top, cx + pw / 2, cy + ph), 100, 40f * dp)
        // ribbon header
        val ribR = Ui.byWidth(c, ribRed, cx, top - 52f * dp, pw * 0.86f)
        drawLabel(c, context.getString(R.string.label_game_over), cx, ribR.centerY() + 10f * dp, 28f * dp, 0xFFFFF3E0.toInt(), 0xCC5A0A04.toInt(), ribR.width() * 0.62f)
        drawLabel(c, context.getString(if (st.reason == "bomb") R.string.bx_lost_bomb else R.string.bx_lost_reserve), cx, cy - 62f * dp, 18f * dp, 0xFFFFE9B8.toInt(), maxW = pw * 0.86f)
        val bw = pw * 0.78f; val bh = 46f * dp; var ny = cy - 36f * dp
        if (st.canContinueAfterLoss()) {
            // continue offer: coin button, then the rewarded-ad button if configured
            val cost = contCost; val canAfford = meta.coins >= cost
            ovBtn3.set(cx - bw / 2, ny, cx + bw / 2, ny + bh)
            val pulse = if (canAfford) 1f + 0.035f * sin(now * 6f) else 1f
            c.save(); c.scale(pulse, pulse, ovBtn3.centerX(), ovBtn3.centerY())
            paint.alpha = if (canAfford) 255 else 120
            drawBtn(c, btnGreen, ovBtn3, context.getString(R.string.bx_continue_slot, cost), 0xCC0B3A10.toInt())
            paint.alpha = 255; c.restore()
            if (!canAfford) drawLabel(c, context.getString(R.string.bx_need_coins, cost - meta.coins), cx, ovBtn3.bottom + 18f * dp, 12f * dp, 0xFFFFE9B8.toInt(), maxW = pw * 0.86f)
            if (Ads.rewardedConfigured()) {
                adBtn.set(cx - bw / 2, ovBtn3.bottom + 26f * dp, cx + bw / 2, ovBtn3.bottom + 26f * dp + bh)
                drawBtn(c, btnBlue, adBtn, context.getString(R.string.ads_watch_continue), 0xCC0B2A55.toInt())
                // ny follows the lowest element above it.
                ny = adBtn.bottom + 16f * dp
            } else { adBtn.setEmpty(); ny = ovBtn3.bottom + (if (canAfford) 12f else 30f) * dp }
        } else { ovBtn3.setEmpty(); adBtn.setEmpty() }
        ovBtn1.set(cx - bw / 2, ny, cx + bw / 2, ny + bh)
        ovBtn2.set(cx - bw / 2, ovBtn1.bottom + 12f * dp, cx + bw / 2, ovBtn1.bottom + 12f * dp + bh)
        drawBtn(c, btnRed, ovBtn1, context.getString(R.string.btn_retry), 0xCC5A0A04.toInt())
        drawBtn(c, btnBlue, ovBtn2, context.getString(R.string.btn_menu), 0xCC0B2A55.toInt())
        c.restore()
    }

    /**
     * Draws only live slots. t is the remaining life fraction, 1 at spawn and 0 at death: slivers
     * fade over the last 40 %, chunks and dots over the last 50 %, dots shrink to 40 % size, and
     * dust puffs fade throughout while growing to twice their start size.
     */
    private fun drawParticles(c: Canvas) {
        if (pAlive <= 0) return
        for (i in 0 until PN) {
            val l = pLife[i]; if (l <= 0f) continue
            val t = (l / pMax[i]).coerceIn(0f, 1f)
            fill.color = pCol[i]
            when (pType[i]) {
                1.toByte() -> { fill.alpha = (255 * min(1f, t * 2.5f)).toInt(); c.save(); c.translate(pX[i], pY[i]); c.rotate(pRot[i]); val s = pSize[i]; c.drawRect(-s, -s * 0.45f, s, s * 0.45f, fill); c.restore() }
                // Chunks squash with cos(rot·0.05 + i) to look like they tumble.
                2.toByte() -> { fill.alpha = (255 * min(1f, t * 2f)).toInt(); c.save(); c.translate(pX[i], pY[i]); c.rotate(pRot[i]); val s = pSize[i]; val sq = abs(cos(pRot[i] * 0.05f + i)); c.drawRect(-s, -s * 0.5f * sq, s, s * 0.5f * sq, fill); c.restore() }
                3.toByte() -> { fill.alpha = (110 * t).toInt(); c.drawCircle(pX[i], pY[i], pSize[i] * (1.6f - t * 0.8f), fill) }
                else -> { fill.alpha = (255 * min(1f, t * 2f)).toInt(); c.drawCircle(pX[i], pY[i], pSize[i] * (0.4f + 0.6f * t), fill) }
            }
        }
        fill.alpha = 255
    }

    /**
     * Draws one plank and skips gone planks that never got a fall time or have finished falling.
     * While one screw holds it, it swings by ps.sw about that screw. Before its fall starts it
     * jitters; once falling it moves by fallX and fallY and spins by rot about its swung centre.
     * Shadow and cached bitmap follow in plank-local space.
     */
    private fun drawPlank(canvas: Canvas, p: BoxPlank) {
        val ps = this.ps[p.idx]
        if (p.gone && (ps.fallAt < 0 || ps.dead)) return
        val px = toScreenX(p.cx)
        val py = toScreenY(p.cy)
        val settled = p.gone && ps.started
        canvas.save()
        val pivot = pivotId(p.idx)
        val pivX: Float; val pivY: Float
        if (pivot >= 0) {
            pivX = toScreenX(st.screws[pivot].x)
            pivY = toScreenY(st.screws[pivot].y)
        } else {
            pivX = px; pivY = py
        }
        var jit = 0f
        // Jitter grows as the fall nears: left is the remaining time over 0.3 s, and the amplitude
        // is 1.8° × (1 − left).
        if (p.gone && !ps.started) {
            val left = (ps.fallAt - now) / 0.3f
            jit = sin(now * 75f) * (1.8f) * (1f - left.coerceIn(0f, 1f))
        }
        if (settled) {
            canvas.translate(ps.fallX, ps.fallY)
            val ar = Math.toRadians(ps.sw.toDouble())
            val c = cos(ar); val s = sin(ar)
            // Rotates the plank centre by the swing angle about the pivot, so the falling spin
            // turns about where the plank appears.
            val dx = (px - pivX).toDouble(); val dy = (py - pivY).toDouble()
            val rx = pivX + (dx * c - dy * s).toFloat()
            val ry = pivY + (dx * s + dy * c).toFloat()
            canvas.rotate(ps.rot, rx, ry)
        }
        if (abs(ps.sw) + abs(jit) > 0.01f) {
            canvas.rotate(ps.sw + jit, pivX, pivY)
        }
        val pw = (p.w * S).toFloat(); val ph = (p.h * S).toFloat()
        canvas.translate(px, py)
        canvas.rotate(p.angle.toFloat())

        // The shadow drops lower and fades as the plank falls. With dp = 2, fallY = 200 gives k =
        // 0.5, a drop of 18 px and alpha 71 instead of 102. It is capped at fallY = 400.
        val k = if (settled) (abs(ps.fallY) / (dp * 200f)).coerceAtMost(1f) else 0f
        val shy = k * 18f * dp
        val sd = 6f * dp
        fill.color = Color.argb((102 * (1f - 0.6f * k)).toInt(), 0, 0, 0)
        if (p.shape != null) {
            shapePath(p, pw, ph)
            canvas.save()
            canvas.translate(4f * dp, shy + sd)
            canvas.drawPath(shapePath, fill)
            canvas.restore()
        } else {
            tmpR.set(-pw / 2 + 4f * dp, -ph / 2 + shy + sd, pw / 2 + 4f * dp, ph / 2 + shy + sd)
            canvas.drawRoundRect(tmpR, ph * 0.4f, ph * 0.4f, fill)
        }
        val bmp = plankBitmap(p, pw, ph)
        canvas.drawBitmap(bmp, -bmp.width / 2f, -bmp.height / 2f, plankBmpPaint)

        canvas.restore()
    }

    // ===== drawing: planks + screws =====
    private fun drawPlanksAndScrews(canvas: Canvas) {
        // Planks in z order, each followed by its screws still on the board, so a higher plank
        // covers the screws of lower ones; flying screws are skipped.
        for (k in plankOrder.indices) {
            val p = st.planks[plankOrder[k]]
            drawPlank(canvas, p)
            // A gone plank has no board screws left to draw.
            if (p.gone) continue
            val n = st.screws.size
            var i = 0
            while (i < n) {
                val sc = st.screws[i]
                if (sc.plank != p.idx || sc.loc != ScrewLoc.BOARD || rs[sc.id].flying) { i++; continue }
                val s = rs[sc.id]
                drawScrewAt(canvas, sc, s.x, s.y, s.sc, s.fade)
                i++
            }
        }
    }

    /**
     * Reserve bar: danger is 0 normally, 1 one slot from full and 2 when full (with reserveMax 5,
     * four screws give 1 and five give 2). The bar shakes on a kick and rumbles and pulses more
     * with danger. It is a three-sliced plank sprite darkened by zTint[0], with the warning glow,
     * count label, holes and parked screws.
     */
    private fun drawReserve(canvas: Canvas) {
        val danger = if (st.status == BoxStatus.PLAYING && st.reserve.size >= st.reserveMax - 1)
            (st.reserve.size - (st.reserveMax - 2)).coerceIn(0, 2) else 0
        canvas.save()
        // the bar shakes on a kick, and rumbles and pulses while the reserve is nearly full
        val jx = sin(now * 62f) * 2.2f * dp * resKick + (if (danger > 0) sin((danger * 6f + 12f) * now) * 0.9f * dp * danger else 0f)
        // The pulse reaches a scale of up to 1 + 0.024·danger.
        val pulse = if (danger > 0) 1f + 0.012f * danger * (1f + sin(now * 7f)) else 1f
        // This translate keeps the point (W / 2, bar centre) fixed when the next scale
        // applies the pulse.
        canvas.translate(W / 2f * (1 - pulse) + jx, (resTop + resH / 2f) * (1 - pulse))
        canvas.scale(pulse, pulse)
        val bar = RectF(barL, resTop, barL + barW, resTop + resH)
        fill.color = 0xFF3A2112.toInt()
        canvas.drawRoundRect(bar, resH * 0.5f, resH * 0.5f, fill)
        run {
            val pad = 3f * dp
            // End cap width: the sprite's 90 px end scaled to the bar's inner height.
            val dw = (bar.height() - 6f * dp) / plankSprite.height * 90f
            val spriteW = plankSprite.width; val srcTail = spriteW - 90
            paint.colorFilter = zTint[0]
            srcR.set(0, 0, 90, plankSprite.height)
            tmpR.set(bar.left + pad, bar.top + pad, bar.left + pad + dw, bar.bottom - pad)
            canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
            srcR.set(90, 0, srcTail, plankSprite.height)
            tmpR.set(bar.left + pad + dw, bar.top + pad, bar.right - pad - dw, bar.bottom - pad)
            canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
            srcR.set(srcTail, 0, spriteW, plankSprite.height)
            tmpR.set(bar.right - pad - dw, bar.top + pad, bar.right - pad, bar.bottom - pad)
            canvas.drawBitmap(plankSprite, srcR, tmpR, paint)
            paint.colorFilter = null
        }
        artReserveGlow(canvas, bar)
        drawLabel(canvas, context.getString(R.string.bx_reserve, st.reserve.size, st.reserveMax),
            W / 2f, resTop - 5f * dp, 13f * dp,
            if (st.reserve.size >= st.reserveMax - 1) 0xFFFF7A5A.toInt() else 0xFFFFE9B8.toInt())

        // One hole per reserve cell.
        for (k in 0 until st.reserveMax) {
            val slotX = resSlotX(k); val slotY = resSlotY()
            val r = resR * 1.05f
            canvas.drawBitmap(holeSprite, null, RectF(slotX - r, slotY - r, slotX + r, slotY + r), paint)
        }
        for (sc in st.screws) {
            // Parked screws draw inside the shaken, scaled canvas, so they move with the bar.
            if (sc.loc != ScrewLoc.RES || rs[sc.id].flying) continue
            val s = rs[sc.id]
            drawScrewAt(canvas, sc, s.x, s.y, s.sc, 1f)
        }
        canvas.restore()
    }

    /**
     * Draws one screw centred on (x, y): shadow, tinted sprite (rotated while spinning), gloss,
     * colour symbol except on keys and bombs, hint rings, then the board-only ice, key and bomb
     * art and a lock. scale sizes it relative to sr, and fade multiplies with the screw's own
     * fade.
     */
    private fun drawScrewAt(canvas: Canvas, sc: BoxScrew, x: Float, y: Float, scale: Float, fade: Float) {
        val s = rs[sc.id]
        // While shake is positive the screw wobbles ±5 dp sideways.
        val tx = if (s.shake > 0f) sin(s.shake * 70f) * 5f * dp else 0f
        var r = sr * scale
        // Board bombs breathe faster as the fuse drops: 6 rad/s at fuse 5, 21 at fuse 0.
        if (sc.kind == ScrewKind.BOMB && sc.loc == ScrewLoc.BOARD) r *= 1f + 0.07f * sin(((5 - sc.fuse.coerceIn(0, 5)) * 3f + 6f) * now)
        if (r < 1f) return
        val alpha = (255 * fade * s.fade).toInt().coerceIn(0, 255)
        if (alpha <= 2) return
        canvas.save()
        canvas.translate(x + tx, y)
        // The squash widens and flattens: 0.3 at landing gives 1.3 by 0.79.
        if (s.sq != 0f) canvas.scale(1f + s.sq, 1f - 0.7f * s.sq)
        fill.color = Color.argb((90 * fade * s.fade).toInt(), 0, 0, 0)
        canvas.drawCircle(3f * dp * scale, 4f * dp * scale, r + 2f * dp * scale, fill)

        paint.colorFilter = tint[sc.c % 8]
        paint.alpha = alpha
        val hr = r * 1.08f
        tmpR2.set(-hr, -hr, hr, hr)
        if (s.rot == 0f) {
            canvas.drawBitmap(screwSprite, null, tmpR2, paint)
        } else {
            canvas.save(); canvas.rotate(s.rot)
            canvas.drawBitmap(screwSprite, null, tmpR2, paint)
            canvas.restore()
        }
        paint.colorFilter = null
        paint.alpha = 255

        artScrewGloss(canvas, r, alpha)
        if (sc.kind != ScrewKind.KEY && sc.kind != ScrewKind.BOMB) {
            ux.symbol(canvas, sc.c % 8, 0f, 0f, r * 0.5f, alpha / 255f)
        }

        if (sc.id == hintId && sc.loc == ScrewLoc.BOARD) {
            val b = 0.5f + 0.5f * sin(now * 7f)
            stroke.color = 0xFFFFFFFF.toInt(); stroke.strokeWidth = 4f * dp; stroke.alpha = (140 + 100 * b).toInt()
            canvas.drawCircle(0f, 0f, r * (1.35f + 0.25f * b), stroke)
            stroke.alpha = 255; stroke.color = GLOWS[sc.c % 8]; stroke.strokeWidth = 8f * dp; stroke.alpha = 90
            canvas.drawCircle(0f, 0f, r * (1.6f + 0.2f * b), stroke); stroke.alpha = 255
        }

        if (sc.loc == ScrewLoc.BOARD) {
            if (sc.iced) artIce(canvas, r, scale)
            else if (sc.kind == ScrewKind.KEY) artKey(canvas, r)
            else if (sc.kind == ScrewKind.BOMB) artBomb(canvas, r, sc.fuse, scale)
            // The lock shows while by is set and not yet in st.keysTaken.
            if (sc.by != null && sc.by !in st.keysTaken) {
                val a = r * 1.5f
                canvas.drawBitmap(lockBmp, null, RectF(-a / 2, -a / 2, a / 2, a / 2), paint)
            }
        }
        canvas.restore()
    }

    /**
     * Hands ux the current screen areas and a tap target each frame, then lets it draw; its return
     * value keeps frames coming. r.playing is false during overlays, pending end panels and the
     * boss banner.
     */
    private fun drawUx(c: Canvas): Boolean {
        val r = ux.tg
        r.box.set(0f, boxTop, W, boxTop + boxH)
        r.res.set(barL, resTop, barL + barW, resTop + resH)
        r.boost.set(boostRects[0].left, boostTop, boostRects[3].right, boostTop + boostH)
        r.hint.set(hintRect)
        r.resCount = st.reserve.size; r.resMax = st.reserveMax
        r.taps = st.taps; r.playing = st.status == BoxStatus.PLAYING && overlay == 0 && winAt < 0 && loseAt < 0 && now >= fBossUntil
        ux.scan(st, { toScreenX(it) }, { toScreenY(it) }, sr)
        val ids = st.tappableIds()
        // Prefers the first tappable normal, un-iced screw whose colour has a box and falls back
        // to any tappable one; a NaN tapX means there is no target.
        val tapId = ids.firstOrNull { id ->
            val sc = st.screws[id]; sc.kind == ScrewKind.NORMAL && !sc.iced && st.boxes.any { it.c == sc.c }
        } ?: ids.firstOrNull()
        if (tapId != null && r.playing) { r.tapX = toScreenX(st.screws[tapId].x); r.tapY = toScreenY(st.screws[tapId].y); r.tapR = sr }
        else r.tapX = Float.NaN
        return ux.draw(c, W, H)
    }

    /**
     * A continue costs the price of one slot booster.
     */
    private val contCost: Int get() = Meta.price("slot")
    /**
     * Bit mask from BoxPerf; onDraw skips one layer per set bit.
     */
    private val dbgSkip: Int get() = BoxPerf.skip

    /**
     * Reserve hole radius: the smaller of 34 % of a cell and 30 % of the bar height, so barW 336,
     * 5 cells and resH 74 give min(22.8, 22.2) = 22.2 px.
     */
    private val resR: Float get() = min(barW / st.reserveMax * 0.34f, resH * 0.3f)
    /**
     * Box slot radius: the smaller of a 7.2th of the box width and 27 % of its height.
     */
    private val slotR: Float get() = min(boxW / 7.2f, boxH * 0.27f)
    /**
     * Screw radius in pixels: the world screw radius × 1.25 at the current scale.
     */
    private val sr: Float get() = (S * BoxWorld.SCREW_R * 1.25).toFloat()

    private fun fSfx() = sound.isSfxEnabled

    /**
     * Puts every feel timer in the past. A boss level starts the 1.6 s banner with a strong shake
     * and the hit sound.
     */
    private fun feelLoad() {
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

    /**
     * Runs before the layers: the canvas jitters while the alert is on (1.2 dp, 2.2 dp when full),
     * and after a wide plank falls a 3 % zoom about the board centre decays to nothing over 0.4 s.
     */
    private fun feelPre(c: Canvas) {
        if (fAlert) {
            val bad = st.reserve.size >= st.reserveMax
            val k = if (bad) 2.2f else 1.2f
            val w = sin(now * 55f) * k * dp
            val h = cos(now * 47f) * k * 0.7f * dp
            c.translate(w, h)
        }
        val zt = (now - fZoomT0) / 0.4f
        if (zt in 0f..1f) {
            val z = 1f + 0.03f * (1f - zt)
            c.scale(z, z, W / 2f, availH / 2f + oy)
        }
    }

    /**
     * Per step: a heartbeat while the reserve is one slot from full, every 0.8 s or every 0.55 s
     * when full, then the relief sound and flash once the warning ends. Returns true while any
     * feel effect still needs frames.
     */
    private fun feelStep(): Boolean {
        val warn = st.status == BoxStatus.PLAYING && overlay == 0 &&
            st.reserve.size >= st.reserveMax - 1
        if (warn) {
            if (now >= fHbNext) {
                val bad = st.reserve.size >= st.reserveMax
                fHbNext = now + (if (bad) 0.55f else 0.8f)
                if (fSfx()) sound.playHeartbeat(bad)
            }
        } else if (fAlert && st.status == BoxStatus.PLAYING && overlay == 0) {
            // Relief only fires when the warning ends during play with no overlay, so a win or
            // loss does not trigger it.
            fRelief = now
            if (fSfx()) sound.playRelief()
        }
        fAlert = warn
        return now - fRelief < 0.6f           // exhale
            || now - fComboT0 < 1.2f          // pha combo
            || now - fZoomT0 < 0.4f           // pop zoom
            || now < fSlowUntil               // slow-mo
            || now < fBossUntil               // slam vào boss
            || warn                           // đang nguy
    }

    /**
     * Uses the largest uniform scale that fits the board bounds into 94 % of the width and 98 % of
     * availH, centred. Bounds 0.7 by 1.0 with W 400 and availH 500 give min(537, 490) = 490, a
     * board 343 px wide and a 28.5 px margin each side.
     */
    private fun fitBoard() {
        val bw = (bMaxX - bMinX).toFloat(); val bh = (bMaxY - bMinY).toFloat()
        val maxW = W * 0.94f; val maxH = availH * 0.98f
        val s = min(maxW / bw, maxH / bh)
        S = s
        ox = (W - bw * s) / 2f - bMinX.toFloat() * s
        oy = availTop + (availH - bh * s) / 2f - bMinY.toFloat() * s
    }

    private fun handle(events: List<BoxEvent>) {
        // ux sees every event before playEventFeedback runs and before the visual reactions below.
        for (e in events) {
            ux.onEvent(e, st)
        }
        playEventFeedback(events)
        // Visual reactions per event; the invalidate at the end restarts the frame loop.
        for (e in events) {
            when (e) {
                is BoxEvent.Blocked -> {
                    // The blocked screw shakes for 0.35 s.
                    rs[e.id].shake = 0.35f
                    sound.playInvalid()
                }
                is BoxEvent.Hammer -> {
                    // A hammer shakes the board for 0.5 s, shakes the screen and adds a 50 ms
                    // hit-stop.
                    shakeBoard = 0.5f
                    shakeAmp = max(shakeAmp, 0.7f)
                    hitStop = 0.05f
                }
                is BoxEvent.Fuse -> {
                    // A grey smoke puff rises just above the fuse screw.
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
                    // The key fades out while flying over 0.5 s with no delay.
                    rs[e.id].fadeOut = true
                    startFlight(e.id, 0.0f, 0.5f)
                    burst(rs[e.id].x, rs[e.id].y,
                        0xFFFFE860.toInt(), 8, 2.6f, 0)
                }
                is BoxEvent.ToBox -> {
                    // settle adds the spin-and-lift anticipation before the 0.42 s flight.
                    startFlight(e.id, 0.0f, 0.42f, true)
                    val ss = rs[e.id]; sawdust(ss.x, ss.y, 4)
                    // The plank gets a swing kick away from where the screw left.
                    nudgePlank(st.screws[e.id].plank, e.id)
                }
                is BoxEvent.ToReserve -> {
                    startFlight(e.id, 0.0f, 0.42f, true)
                    val ss = rs[e.id]; sawdust(ss.x, ss.y, 4)
                    nudgePlank(st.screws[e.id].plank, e.id)
                }
                is BoxEvent.ResToBox -> {
                    // Screws leaving the reserve for a box wait 1 s before flying.
                    startFlight(e.id, 1f, 0.42f)
                }
                is BoxEvent.ReserveRepack -> {
                    // After a repack, each remaining reserve screw slides to its new cell after
                    // 0.95 s.
                    for (id in e.ids) {
                        startFlight(id, 0.95f, 0.35f)
                    }
                }
                is BoxEvent.BoxClosed -> {
                    // Combo: đóng ngay sau cái trước trong vòng 1.2s
                    // Each close within 1.2 s of the previous one extends the chain, and a slower
                    // close restarts it at 1. Effects start from the second close. A chain of 3
                    // bursts 3*3+12 = 21 particles.
                    fComboN = if (now - fLastClose <= 1.2f) fComboN + 1 else 1
                    fLastClose = now
                    if (fComboN >= 2) {
                        fComboT0 = now
                        burst(W / 2f, availH * 0.38f + oy, 0xFFFFD54A.toInt(),
                            fComboN * 3 + 12, 5f, 0)
                        burst(W / 2f, availH * 0.38f + oy, 0xFFFFFFFF.toInt(),
                            8, 4f, 2)
                        if (fSfx()) sound.playCombo(fComboN)
                    }
                    // Hộp đã đóng bắt đầu biến mất, các hộp còn lại tạm giữ vị trí
                    val idsNow = st.boxes.map { it.uid }.toSet()
                    // Boxes no longer in st.boxes start dying 0.75 s later, queued in dyingBoxes;
                    // the others hold their x for 1 s, so the row does not slide while the closed
                    // box pops.
                    for (bv in bvs.values) {
                        if (bv.uid !in idsNow && bv.dieAt < 0f) {
                            bv.dieAt = now + 0.75f
                            dyingBoxes += bv
                        } else if (bv.uid in idsNow) {
                            bv.moveHold = now + 1.0f
                        }
                    }
                }
                is BoxEvent.PlankFalls -> {
                    // The plank falls after 0.3 s of jitter and is thrown away from the middle: a
                    // centre left of 0.5 goes left.
                    ps[e.plank].fallAt = now + 0.3f
                    ps[e.plank].dir = if (st.planks[e.plank].cx < 0.5) -1f else 1f
                }
                is BoxEvent.BoxEnters -> {
                    // A new box starts 90 % of a box width right of its slot at 60 % scale, stays
                    // hidden for 0.9 s, then springs in.
                    val idx = st.boxes.indexOfFirst { it.uid == e.uid }
                    if (idx >= 0) {
                        sound.playBoxSlide()
                        val b = st.boxes[idx]
                        val bv = BV(b.uid, b.c,
                            boxX(idx) + boxW * 0.9f, boxTop)
                        bv.sc = 0.6f; bv.alpha = 0f; bv.bornAt = now + 0.9f
                        bvs[b.uid] = bv
                    }
                }
                is BoxEvent.Won -> {
                    // The win panel comes 1.6 s later, and the first 0.6 s run in slow motion;
                    // wonStars stays 0 until showWin.
                    winAt = now + 1.6f
                    wonStars = 0
                    fSlowUntil = now + 0.6f
                }
                is BoxEvent.Lost -> {
                    // The lose panel comes after 0.9 s with full shake; a bomb loss adds explosion
                    // bursts.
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
                    // Undo restored the state, so every view snaps to it without animation.
                    snapAll()
                    sound.playUndo()
                }
                is BoxEvent.ScrewGone -> {
                    // The removed screw fades out with a spark burst.
                    rs[e.id].fadeOut = true
                    burst(rs[e.id].x, rs[e.id].y, 0xFFFFE9B8.toInt(), 8, 2.5f)
                    burst(rs[e.id].x, rs[e.id].y,
                        0xFFFFA030.toInt(), 6, 3.2f, 1)
                    shakeAmp = max(shakeAmp, 0.3f)
                }
            }
        }
        invalidate()
    }

    // Seviyenin bedava güçlendiricilerini kalıcı stoğa ekleyip başlangıç sayılarını kaydeder
    private fun initStock() {
        // Sets the in-game booster counts to persistent stock plus the level's free ones and
        // records the baseline that commitBoosters later charges against. The free counts go to
        // freeLeft so they are used before paid stock. loadLevel calls it after st is created.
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

    /**
     * Posts the action to the main looper after delayMs.
     */
    private fun later(delayMs: Long, action: Runnable) {
        mainH.postDelayed(action, delayMs)
    }

    // Vidanın tahta merkezine göre hangi tarafta olduğuna göre tahtaya salınım verir
    private fun nudgePlank(plank: Int, screw: Int) {
        // Adds 22°/s to the swing velocity, negative when the screw sat left of the plank centre;
        // it only shows while the plank hangs from one screw.
        val p = ps[plank]
        val s = st.screws[screw]
        val pl = st.planks[plank]
        p.sv = (if (s.x < pl.cx) -1f else 1f) * 22f + p.sv
    }

    // Tahtanın dönme ekseni: tahtadaki ilk vida, yoksa son eksen, o da yoksa tahtaya ait ilk vida
    private fun pivotId(plank: Int): Int {
        // Returns a screw index: the first one of this plank still on the board, else the last
        // single pivot step recorded, else the first screw that ever belonged to the plank, or −1
        // when it has none.
        var first = -1
        for (i in 0 until st.screws.size) {
            val s = st.screws[i]
            if (s.plank == plank) {
                if (s.loc == ScrewLoc.BOARD) return i
                if (first < 0) first = i
            }
        }
        val lastPiv = ps[plank].lastPiv
        return if (lastPiv >= 0) lastPiv else first
    }

    // Katman açılışı için geri-sekmeli büyüme (back-out)
    private fun pop(): Float {
        // Back-out ease over 0.5 s: about 0 at open (held at 0.01), peaking near 1.10 at about
        // 0.29 s and ending at 1.
        val t = ((now - overlayT0) / 0.5f).coerceIn(0f, 1f) - 1f
        return max(0.01f, 1.70158f * t * t + (2.70158f * t * t * t + 1f))
    }

    // Tahta gövdesini (şekilli ya da üç parçalı esnek sprite) ve vida deliklerini ayrı bir katmanda çizer
    private fun renderPlankBody(canvas: Canvas, plank: BoxPlank, w: Float, h: Float) {
        // Renders a plank centred on the origin inside a layer with a 6 dp margin, so CLEAR
        // affects only this plank. Shaped planks draw the mask, clip the sprite with SRC_IN and
        // add outlines; straight ones are three-sliced. Then each screw's hole is turned into
        // plank-local coordinates and punched through.
        val l = -w / 2f
        val t = -h / 2f
        val r = w / 2f
        val b = h / 2f
        val layer = canvas.saveLayer(l - dp * 6f, t - dp * 6f, dp * 6f + r, dp * 6f + b, null)
        paint.colorFilter = zTint[(plank.z - 1).coerceIn(0, 3)]
        if (plank.shape != null) {
            tmpR.set(l, t, r, b)
            shapePath(plank, w, h)
            canvas.drawPath(shapePath, shapeMask)
            paint.xfermode = shapeIn
            canvas.drawBitmap(plankSprite, null, tmpR, paint)
            paint.xfermode = null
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
                // Rotates the world offset by −angle: at 90°, a screw 10 px right of the centre
                // lands at lx 0, ly −10.
                val lx = dy * sa + dx * ca
                val ly = dy * ca + -dx * sa
                fill.color = 0xFF4A2A14.toInt()
                canvas.drawCircle(lx, ly, dp * 1.8f + holeR, fill)
                // The dark rim stays, and CLEAR empties its inside.
                canvas.drawCircle(lx, ly, holeR, clearPaint)
            }
        }
        canvas.restoreToCount(layer)
    }

    // Çözücüyü arka planda çalıştırır; sonuç hâlâ aynı seviyedeyse ilk hamleyi ipucu yapar
    private fun requestHint() {
        // Solves a snapshot on a background daemon thread with a budget of 150000. The result is
        // posted back and applied only while the same level index is still playing. The first move
        // becomes hintId; no solution or a thrown error plays the invalid sound.
        if (hintBusy || st.status != BoxStatus.PLAYING || overlay != 0) return
        hintBusy = true
        val snap = st.copyForHistory()
        val idx = levelIdx
        val thread = Thread {
            val path = try {
                BoxSolver.solve(snap, 150000)
            } catch (e: Throwable) {
                null
            }
            post {
                hintBusy = false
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
     * Cell k's centre is (k + 0.5)/reserveMax of barW from barL.
     */
    private fun resSlotX(k: Int): Float = barW / st.reserveMax * (k + 0.5f) + barL

    /**
     * Cell centres sit slightly below the middle of the bar.
     */
    private fun resSlotY(): Float = resH * 0.52f + resTop

    // xorshift32 → [0,1)
    private fun rnd(): Float {
        // One xorshift step with shifts 13, 17 and 5. The low 24 bits over 2^24 give a value in
        // [0, 1) in steps of 2^−24.
        var x = rng
        x = x xor (x shl 13)
        x = x xor (x ushr 17)
        x = x xor (x shl 5)
        rng = x
        return (x and 0xFFFFFF) / 16777216f
    }

    /**
     * Flakes fly upward in a fan of ±1.7 rad around straight up (screen y grows down) at 40..130
     * dp/s, in a light or a dark wood colour, 40 % of them slivers.
     */
    private fun sawdust(x: Float, y: Float, count: Int) {
        for (i in 0 until count) {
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
        // Points come as x, y pairs scaled by the half width and half height, so a coordinate of
        // ±1 lands on the plank's edge.
        val pts = BoxShapes.table[plank.shape] ?: return
        shapePath.reset()
        for (i in 0 until pts.size / 2) {
            val x = pts[i * 2].toFloat() * w / 2f
            val y = pts[i * 2 + 1].toFloat() * h / 2f
            if (i == 0) shapePath.moveTo(x, y) else shapePath.lineTo(x, y)
        }
        shapePath.close()
    }

    // Tüm görsel durumu animasyonsuz olarak oyun durumuna eşitler
    private fun snapAll() {
        // Rebuilds all views with no animation: boxes already born in their slots, fresh plank
        // state, the draw order, and every screw at its home. It runs on load and after undo.
        // Screws with no home keep 0, 0.
        bvs.clear()
        dyingBoxes.clear()
        st.boxes.forEachIndexed { i, box ->
            bvs[box.uid] = BV(box.uid, box.c, boxX(i), boxTop).apply { bornAt = 0f }
        }
        ps = ArrayList(st.planks.map { PS() })
        plankOrder = st.planks.sortedBy { it.z }.map { it.idx }.toIntArray()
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
        // Probes forward from pHead for a slot with no life. After PN tries every slot is live and
        // i is back at pHead, so that particle is overwritten. pHead moves past the slot used.
        var i = pHead
        var n = 0
        while (n < PN && pLife[i] > 0f) {
            i = (i + 1) % PN
            n++
        }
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

    /**
     * Starts a flight from the screw's current spot. step reads the target from home() every
     * frame, so the flight follows a moving box. settle adds 0.17 s of anticipation.
     */
    private fun startFlight(i: Int, delay: Float, dur: Float, settle: Boolean = false) {
        val r = rs[i]
        r.fx = r.x
        r.fy = r.y
        r.fsc = r.sc
        r.t = 0f
        r.dur = dur
        r.delay = delay
        r.flying = true
        r.us = if (settle) 0.17f else 0f
        r.usDur = r.us
        r.rot = 0f
        r.landed = false
    }

    // ---- update ----
    private fun step(dtIn: Float): Boolean {
        // Advances the game by dt: decays effects and animates screws, boxes, dying boxes, planks
        // and particles, then updates music tension, the bot and the end timers. Returns true
        // while anything still needs frames.
        var dt = dtIn
        // hit-stop: briefly slow time so the impact lands
        if (hitStop > 0f) { hitStop -= dt; dt *= 0.15f }
        else if (now < fSlowUntil) dt *= 0.35f   // slow-mo window
        // During hit-stop time runs at 15 % and in slow motion at 35 %.
        now += dt
        var any = false
        // Shake decays by 2.6 per second, so a full shake of 1 lasts about 0.38 s.
        if (shakeAmp > 0f) { shakeAmp = max(0f, shakeAmp - dt * 2.6f); any = true }
        if (resKick > 0f) { resKick = max(0f, resKick - dt * 3.2f); any = true }
        for (s in st.screws) {
            val r = rs[s.id]
            if (r.shake > 0f) { r.shake -= dt; any = true }
            if (r.fadeOut) { r.fade = max(0f, r.fade - dt * 2.2f); any = true }
            // jelly settle: damped spring squash that settles back to zero
            if (r.sq != 0f || r.sqv != 0f) {
                // A damped spring pulls the squash back to 0 with stiffness 420 and damping 15;
                // tiny values snap to 0 so it stops.
                r.sqv += (-r.sq * 420f - r.sqv * 15f) * dt
                r.sq += r.sqv * dt
                if (abs(r.sq) < 0.003f && abs(r.sqv) < 0.08f) { r.sq = 0f; r.sqv = 0f } else any = true
            }
            if (home(s)) {
                if (r.flying) {
                    // During its delay the screw is held at the flight start.
                    if (r.delay > 0f) { r.delay -= dt; r.x = r.fx; r.y = r.fy; r.sc = r.fsc; any = true; continue }
                    // anticipation: spin in place and lift slightly before the flight
                    if (r.us > 0f) {
                        // Smoothstep over the anticipation: a full turn, an 8 dp lift and 16 %
                        // growth.
                        r.us -= dt
                        val uq = (1f - r.us / r.usDur).coerceIn(0f, 1f)
                        val e = uq * uq * (3f - 2f * uq)
                        r.rot = 360f * e
                        r.x = r.fx
                        r.y = r.fy - dp * 8f * e
                        r.sc = (e * 0.16f + 1f) * r.fsc   // grows slightly
                        any = true; continue
                    }
                    // spun marks a flight that had anticipation, whose start height includes the 8
                    // dp lift.
                    val spun = r.usDur > 0f
                    r.t += dt / r.dur
                    val t = r.t.coerceIn(0f, 1f)
                    // ease-in-out
                    val e = if (t < 0.5f) 2f * t * t else 1f - 2f * (1f - t) * (1f - t)
                    val startY = r.fy - if (spun) dp * 8f else 0f   // start from the anticipation lift
                    // The arc peaks at 20 % of the flight distance, capped at 70 dp, so a 200 px
                    // flight hops 40 px.
                    val hop = sin(t * 3.1416f) * min(dp * 70f, hypot(hx - r.fx, hy - r.fy) * 0.2f)
                    r.x = r.fx + (hx - r.fx) * e
                    r.y = startY + (hy - startY) * e - hop
                    // spun screws start enlarged and shrink back as they fly
                    val anticScale = if (spun) 1f + (1f - e) * 0.16f else 1f
                    // Scale blends from the start to the home scale, plus a bulge of up to 0.22
                    // mid-flight.
                    r.sc = (r.fsc * anticScale) + ((hsc - r.fsc) * e) + sin(t * 3.1416f) * 0.22f
                    r.rot = if (spun) 360f * e else 0f
                    // This tests the unclamped r.t, so arrival effects fire exactly once, on the
                    // frame the flight passes 1.
                    if (r.t >= 1f) {
                        // On arrival the screw stops spinning.
                        r.flying = false; r.rot = 0f
                        // screw-in wobble so a captured screw bites into its home
                        r.sq = 0.30f; r.sqv = 0f
                        // arrival punctuation: a matching color burst + a wobble kick on the target box
                        if (s.loc == ScrewLoc.BOX) {
                            // Landing in a box bursts in the glow colour and kicks the box's scale
                            // spring.
                            burst(hx, hy, GLOWS[s.c % 8], 7, 2.2f)
                            bvs[s.boxUid]?.let { it.svs += 2.6f }
                        } else if (s.loc == ScrewLoc.RES) { // parked into the storage shelf: seat punch + dust
                            // Landing in the reserve raises resKick by 0.7, capped at 1.
                            resKick = min(1f, resKick + 0.7f); sawdust(hx, hy, 3)
                        }
                    }
                    any = true; continue
                }
                // When not flying the screw follows its home every frame, for example a sliding
                // box.
                r.x = hx; r.y = hy; r.sc = hsc; continue
            }
            // Screws with no home that are fading spin, rise and grow.
            if (r.fadeOut && r.fade > 0f) {
                r.rot += dt * 720f; r.y -= dp * 90f * dt; r.sc += dt * 0.7f   // spin + rise + grow as it fades
            }
        }
        // Live boxes spring toward their slots and bounce in scale.
        for (i in st.boxes.indices) {
            val bv = bvs[st.boxes[i].uid] ?: continue
            bv.y = boxTop
            // A box not yet born stays hidden.
            if (now < bv.bornAt) { bv.alpha = 0f; any = true; continue }   // not born yet: stay hidden
            // x spring-damper toward its slot
            if (now >= bv.moveHold) {
                // The x spring has stiffness 190 and damping 21 and pauses until moveHold.
                val target = boxX(i)
                bv.vx += ((target - bv.x) * 190f - bv.vx * 21f) * dt
                bv.x += bv.vx * dt
            }
            // open bounce: overshoot toward scale 1 then settle
            bv.svs += ((1f - bv.sc) * 330f - bv.svs * 17f) * dt
            // A new box starting at 0.6 overshoots past 1 before settling, and arrival kicks on
            // svs bounce it the same way.
            bv.sc += bv.svs * dt
            bv.alpha = min(1f, bv.alpha + dt * 6f)
            // Frames keep coming until the box is within 0.5 px and 0.5 % of rest.
            if (abs(bv.x - boxX(i)) > 0.5f || abs(bv.vx) > 1f ||
                abs(bv.sc - 1f) > 0.005f || abs(bv.svs) > 0.05f) any = true
        }
        // closed boxes: pop with a burst, then shrink and fade
        run {
            // Walks backward, so removeAt(i) does not skip the next entry.
            var i = dyingBoxes.size - 1
            while (i >= 0) {
                val d = dyingBoxes[i]
                val age = now - d.dieAt
                // Boxes whose dieAt has not come yet wait.
                if (age < 0f) { i--; any = true; continue }   // queued, waits its turn
                // On the first frame past dieAt: flash, three bursts, shake and hit-stop, once
                // only.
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
                // The box grows 22 % over 0.14 s, then shrinks to nothing and fades over 0.26 s.
                if (age < 0.14f) { d.sc = 1f + 0.22f * (age / 0.14f); d.alpha = 1f }
                else { val u = ((age - 0.14f) / 0.26f).coerceIn(0f, 1f); d.sc = 1.22f * (1f - u * u); d.alpha = 1f - u }
                // Just under 0.4 s, the end of the shrink, the box leaves both bvs and the list.
                if (age > 0.39999998f) { bvs.remove(d.uid); dyingBoxes.removeAt(i) }; i--; any = true
            }
        }
        // planks: while exactly one screw holds a plank it swings about that screw;
        // once the plank is gone, it jumps and falls off-screen.
        for (pi in st.planks.indices) {
            val plank = st.planks[pi]; val ps = this.ps[pi]
            if (!plank.gone) {
                // Counts this plank's screws still on the board.
                var inCount = 0; var pivotScrew = -1
                // Only screws still on the board count. With one, pivotScrew is its index.
                for (s in st.screws.indices) { val sc = st.screws[s]; if (sc.plank == pi && sc.loc == ScrewLoc.BOARD) { inCount++; pivotScrew = s } }
                if (inCount == 1) {                    // one screw retained → wobble about it
                    // The creak plays when a plank first starts hanging from one screw.
                    if (ps.lastPiv < 0) sound.playCreak()
                    ps.lastPiv = pivotScrew
                    val piv = st.screws[pivotScrew]
                    val dx = (plank.cx - piv.x).toFloat(); val dy = (plank.cy - piv.y).toFloat()
                    // The target swing makes the centre hang below the pivot: a centre right of it
                    // (dx > 0, dy = 0) gives 90°, one directly below gives 0°.
                    var target = 90f - Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                    while (target > 180f) target -= 360f
                    while (target < -180f) target += 360f
                    // A centre on the pivot has no preferred angle.
                    if (hypot(dx, dy) < 0.001f) target = 0f
                    target += sin(now * 1.9f + pi * 1.7f) * 0.7f   // ambient idle wobble about the pivot
                    // Shortest angle difference, wrapped into −180..180.
                    var da = ps.sw - target
                    while (da > 180f) da -= 360f
                    while (da < -180f) da += 360f
                    // Pendulum torque follows the sine of the difference, converted to degrees,
                    // with damping 4.6 and speed clamped to ±200°/s.
                    ps.sv += (-24f * sin(Math.toRadians(da.toDouble())).toFloat() * 57.2958f - ps.sv * 4.6f) * dt
                    ps.sv = ps.sv.coerceIn(-200f, 200f); ps.sw += ps.sv * dt; any = true
                } else { ps.sw = 0f; ps.sv = 0f; ps.lastPiv = -1 }
            } else if (ps.fallAt >= 0f && !ps.dead) {
                if (now >= ps.fallAt) {
                    if (!ps.started) {
                        // The jump: 55 dp/s sideways in dir, 190 dp/s up, and a spin carrying the
                        // swing speed plus 110°/s.
                        ps.started = true; sound.playWhoosh(); ps.vx = ps.dir * 55f * dp; ps.vy = -190f * dp; ps.vr =
                            ps.sv * 0.8f + ps.dir * 110f
                        // breaking free: dust and splinters at the last pivot screw
                        val last = pivotId(pi)
                        if (last >= 0) {
                            val sx = toScreenX(st.screws[last].x); val sy = toScreenY(st.screws[last].y)
                            sawdust(sx, sy, 10); burst(sx, sy, 0xFFE6D2B0.toInt(), 4, 1.3f, 3)   // tan splinters
                        }
                        shakeAmp = max(shakeAmp, 0.3f)
                        if (plank.w >= 0.5) { hitStop = 0.06f; fZoomT0 = now; shakeAmp = max(shakeAmp, 0.6f); sawdust(W / 2f, oy + availH / 2f, 14); burst(W / 2f, oy + availH / 2f, 0xFFE6D2B0.toInt(), 6, 2.2f, 3) }  // wide plank: big center dust burst
                    }
                    // Gravity is 1900 dp/s².
                    ps.vy += 1900f * dp * dt; ps.fallX += ps.vx * dt; ps.fallY += ps.vy * dt; ps.rot += ps.vr * dt
                    // The fall ends 300 dp below the bottom of the view.
                    if (ps.fallY > H + 300f * dp) { ps.dead = true; sound.playThud() }
                }
                any = true
            }
        }
        // particles: type 2 falls with drag, type 3 drifts with horizontal drag, the rest fall
        var pAlive = 0
        for (i in 0 until PN) {
            if (pLife[i] <= 0f) continue
            pLife[i] -= dt
            // A particle whose life ends this step is not moved.
            if (pLife[i] <= 0f) continue
            pAlive++
            when (pType[i].toInt()) {
                // Chunks fall under lighter gravity with drag on both axes.
                2 -> { pVy[i] += 520f * dp * dt; pVx[i] *= (1f - 1.6f * dt); pVy[i] *= (1f - 1.1f * dt) }
                3 -> pVx[i] *= (1f - 1.5f * dt)            // sawdust: floats, drags to a cloud
                else -> pVy[i] += 900f * dp * dt
            }
            pX[i] += pVx[i] * dt; pY[i] += pVy[i] * dt; pRot[i] += pVr[i] * dt
        }
        this.pAlive = pAlive
        if (pAlive > 0) any = true
        if (shakeBoard > 0f) { shakeBoard -= dt; any = true }
        // tense music once the reserve is one slot from full
        sound.setMusicTension(st.status == BoxStatus.PLAYING &&
                st.reserve.size >= st.reserveMax - 1)
        // keep ticking while the reserve is nearly full
        if (st.status == BoxStatus.PLAYING && st.reserve.size >= st.reserveMax - 1) any = true

        // BOT MODE: the solver plays itself, tapping the first move of its solution every 0.9 s
        if (bot && overlay == 0 && !ux.modal
            && st.status == BoxStatus.PLAYING && winAt < 0f && loseAt < 0f) {
            // The bot runs the solver inside step every 0.9 s and plays its first move through
            // doTap, like a player.
            if (now >= botNext) {
                botNext = now + 0.90f
                val solverState = st.copyForHistory()
                BoxSolver.solve(solverState, 150_000)?.firstOrNull()?.let { doTap(it) }
            }
            any = true
        }

        // phase-delayed end events
        if (winAt >= 0f && now >= winAt) { winAt = -1f; showWin() }
        // End panels open after their delays, and each timer is reset so it fires once.
        if (loseAt >= 0f && now >= loseAt) { loseAt = -1f; showLose() }
        // Open or pending panels keep the frames coming.
        if (winAt >= 0f || loseAt >= 0f || overlay != 0) any = true   // keep ticking for the phased end

        if (feelStep()) any = true
        return any
    }

    /**
     * With maxW given, shrinks the size until the text fits, then draws outlined text with an
     * outline of 14 % of the final size.
     */
    private fun drawLabel(c: Canvas, s: String, x: Float, y: Float, sz: Float, col: Int = 0xFFFFFFFF.toInt(), sh: Int = 0xCC2A1204.toInt(), maxW: Float = Float.MAX_VALUE) {
        textPaint.textSize = sz; var f = sz; if (maxW < Float.MAX_VALUE) f = Ui.fitSize(textPaint, s, sz, maxW)
        textPaint.textSize = f; Ui.outlinedText(c, s, x, y, textPaint, col, sh, f * 0.14f)
    }

    /**
     * Box view: screen x, y of the top-left, alpha, scale and springs. dieAt is −1 while alive,
     * bornAt delays the appearance, moveHold pauses the x spring, popped marks the closing burst
     * as done, and flash is the white flash strength.
     */
    class BV(val uid: Int, val c: Int, var x: Float, var y: Float) {
        var alpha = 1f; var sc = 1f; var dieAt = -1f
        var bornAt = 0f
        var flash = 0f
        var vx = 0f
        var popped = false; var dead = false
        var svs = 0f
        var moveHold = 0f
    }

    // win overlay buttons become active after the star animation
    private fun winBtnTime() = maxOf(wonStars, 1) * 0.5f + 0.55f + 1.1f

    /**
     * World to screen: offset + value × S.
     */
    private fun toScreenX(v: Double) = ox + v.toFloat() * S
    private fun toScreenY(v: Double) = oy + v.toFloat() * S

    /**
     * Back first goes to ux; next, a level in progress asks for exit confirmation. Returns false
     * otherwise so the caller handles it.
     */
    fun handleBack(): Boolean {
        if (ux.onBack()) {
            invalidate()
            return true
        }
        if (loaded && overlay == 0 && st.taps > 0 && st.status == BoxStatus.PLAYING) {
            ux.askExit()
            invalidate()
            return true
        }
        return false
    }

    /**
     * Settles booster usage before the view leaves the window.
     */
    public override fun onDetachedFromWindow() {
        commitBoosters()
        super.onDetachedFromWindow()
    }

    /**
     * Each frame, step runs first with real time capped at 50 ms, so a stall does not make
     * animations jump. The layers follow in the order below, inside the screen shake up to the
     * particles; feel effects, the armed-booster prompt, the overlays and ux draw on top. Another
     * frame is requested only while step, ux or artAlive report activity.
     */
    public override fun onDraw(canvas: Canvas) {
        if (!loaded) {
            canvas.drawColor(0xFF2A1A0C.toInt())
            textPaint.color = 0xFFFFFFFF.toInt(); textPaint.textSize = 18f * dp
            canvas.drawText(context.getString(R.string.bx_no_levels), width / 2f, height / 2f, textPaint)
            return
        }
        val nowNs = System.nanoTime()
        // The first frame after a load gets dt 0.
        val dt = if (lastNano == 0L) 0f else ((nowNs - lastNano) / 1e9f).coerceAtMost(0.05f)
        lastNano = nowNs
        val active = step(dt)

        canvas.save()
        if (shakeAmp > 0f) {
            val m = minOf(1f, shakeAmp)
            // The offset scales with the square of the shake, so 0.5 gives 25 % of the full 5 by 4
            // dp.
            canvas.translate(sin(now * 83f) * 5f * dp * m * m, cos(now * 71f) * 4f * dp * m * m)
        }
        // each dbgSkip bit hides one drawing layer
        if (dbgSkip and 0x80 == 0) feelPre(canvas)
        if (dbgSkip and 0x01 == 0) artBackdrop(canvas)
        if (dbgSkip and 0x02 == 0) drawTopBar(canvas)
        if (dbgSkip and 0x04 == 0) drawBoxes(canvas)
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
        if (dbgSkip and 0x80 == 0) drawParticles(canvas)
        canvas.restore()
        if (dbgSkip and 0x80 == 0) feelPost(canvas)

        // Prompt for the armed hammer or drill.
        if (pending != null) {
            val t = context.getString(if (pending == "hammer") R.string.bx_pick_hammer else R.string.bx_pick_drill)
            drawLabel(canvas, t, W / 2f, availTop - 4 * dp, 16f * dp, 0xFFFFE066.toInt())
        }
        when (overlay) {
            1 -> drawWin(canvas)
            2 -> drawLose(canvas)
            3 -> chestOv.draw(canvas, now, W, H)
        }
        val uxActive = drawUx(canvas)
        if (active || uxActive || artAlive()) postInvalidateOnAnimation()
        lastActive = active
    }

    /**
     * Records the size, redoes the layout and reloads the current level. A resize with unchanged
     * width during an attempt with taps and no overlay returns early, keeping the progress along
     * with the old W, H and layout.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // keep a level in progress when only the height changes
        if (loaded && st.taps > 0 && overlay == 0 && w == oldw) return
        W = w.toFloat()
        H = h.toFloat()
        computeLayout()
        // With no levels, loaded stays false.
        if (levels.isNotEmpty()) loadLevel(levelIdx)
    }

    // ===== input =====
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Move, up and cancel only feed the ux volume drag; the game reacts to down only.
        if (loaded && (e.action == MotionEvent.ACTION_MOVE || e.action == MotionEvent.ACTION_UP ||
                    e.action == MotionEvent.ACTION_CANCEL)
        ) {
            if (ux.dragVolume(e.x, e.action != MotionEvent.ACTION_MOVE)) invalidate()
            return true
        }
        if (e.action != MotionEvent.ACTION_DOWN || !loaded) return true

        val x = e.x
        val y = e.y
        // When the chest overlay reports its tap done, the win panel returns with overlayT0 99 s
        // back, so its animation shows as finished, and the deferred action runs.
        if (overlay == 3) {
            if (chestOv.tap(now, x, y)) {
                overlay = 1
                overlayT0 = now - 99f
                val after = chestAfter
                chestAfter = null
                after?.invoke()
            }
            return true
        }
        if (overlay != 0) {
            // a tap during the win animation skips it
            if (overlay == 1 && now - overlayT0 < winBtnTime()) {
                // Jumps to 0.3 s past the button time so the buttons appear at once.
                overlayT0 = now - winBtnTime() - 0.3f
                return true
            }
            if (!adBtn.isEmpty && adBtn.contains(x, y)) {
                sound.playBtnSoft()
                val reward: () -> Unit
                if (overlay == 2) {
                    // The reward closure runs after the ad, so it checks the overlay again and
                    // does nothing if the panel has closed.
                    reward = { if (overlay == 2) continueAfterLoss(true) }
                } else {
                    if (overlay != 1 || coinsDoubled) return true
                    reward = {
                        if (overlay == 1 && !coinsDoubled) {
                            // earn pays winCoins once more, then winCoins doubles for display.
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
                    // On the lose panel the first button retries at once, with no chest.
                    if (overlay != 1) {
                        loadLevel(levelIdx)
                        return true
                    }
                    // The next level is capped at the last one, and an interstitial may show
                    // first.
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
                    // Any other tap: on the lose panel only the continue button is checked, a paid
                    // continue; on the win panel only retry-for-stars goes on.
                    if (overlay != 1 || !ovBtn3.contains(x, y)) {
                        if (overlay == 2 && !ovBtn3.isEmpty && ovBtn3.contains(x, y)) continueAfterLoss(false)
                        return true
                    }
                    sound.playBtnSoft()
                    after = { loadLevel(levelIdx) }
                }
                // Win-panel actions wait for the chest when one is pending.
                afterChest(after)
            }
            return true
        }
        // ux gets the first chance at a tap on the game screen.
        if (ux.touch(x, y)) {
            invalidate()
            return true
        }
        // With progress in play, home asks for confirmation instead of leaving.
        if (homeRect.contains(x, y)) {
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
            // The debug win clears board and reserve screws, drops every plank and sets WON,
            // opening the panel 0.3 s later without a Won event.
            if (dbgWin.contains(x, y)) {
                if (st.status == BoxStatus.PLAYING) {
                    for (screw in st.screws) {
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
        // Booster buttons are checked before board taps.
        for (i in 0 until 4) {
            if (boostRects[i].contains(x, y)) {
                onBooster(boostKinds[i])
                return true
            }
        }
        if (pending == "hammer") {
            // topmost plank under the finger, in world coordinates
            val px = (x - ox) / S
            // Inverts toScreen to get a world point, then picks the non-gone plank under it with
            // the highest z.
            val py = (y - oy) / S
            val plank = st.planks
                .filter { !it.gone && BoxState.inPlank(it, px.toDouble(), py.toDouble(), 0.0) }
                .maxByOrNull { it.z }
            // The hammer is disarmed even when no plank is hit.
            pending = null
            if (plank != null) handle(st.useBooster("hammer", plank.idx))
            invalidate()
            return true
        }
        // nearest screw still on the board
        val screw = st.screws
            .filter { it.loc == ScrewLoc.BOARD }
            .minByOrNull { hypot(toScreenX(it.x) - x, toScreenY(it.y) - y) }
        // Takes the nearest board screw within 1.7 screw radii of the finger. An armed drill
        // applies to it, otherwise it is a normal tap, and a miss disarms any armed booster.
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

    /**
     * Plank view: fallX, fallY and rot offset and spin the falling plank, and fallAt is −1 until
     * it falls. started is set after the jump; dir is the sideways direction; vx, vy and vr are
     * fall velocities; sw and sv are swing angle and speed in degrees; dead marks off screen;
     * lastPiv is the single holding screw, −1 when not hanging.
     */
    class PS {
        var fallX   = 0f;  var fallY = 0f
        var fallAt  = -1f
        var rot     = 0f
        var started = false; var dir = 1f
        var vx = 0f; var vy = 0f; var vr = 0f; var sv = 0f; var dead = false
        var sw      = 0f
        var creak   = 0f
        var lastPiv = -1
    }

    /**
     * Screw view: screen position and scale; fx, fy and fsc are the flight start; t is progress
     * over dur after delay; us is the anticipation left and usDur its length; fade and fadeOut
     * drive removal; sq and sqv are the squash spring; rot is the sprite rotation in degrees.
     */
    class RS(var x: Float, var y: Float, var sc: Float) {
        var rot   = 0f;  var t     = 0f
        var shake = 0f;  var delay = 0f
        var fx = 0f;     var fy    = 0f
        var fsc = 1f;    var fade  = 1f
        var dur = 0.42f
        var landed   = false
        var flying   = false
        var fadeOut  = false
        var us       = 0f;   var usDur = 0f
        var sq       = 0f;   var sqv   = 0f
    }
}
