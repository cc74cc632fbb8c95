package com.game.woodscrew

import android.content.Context
import android.graphics.Bitmap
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
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View

class BoxGameView(context: Context, private val sound: SoundManager, startLevel: Int, private val bot: Boolean,
                  private val onMenu: () -> Unit) : View(context) {
    /**
     * True only for builds marked debuggable in the application info.
     */
    private val DEBUG = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Pixels per dp, e.g. 3 on a density-3 screen, so 7 dp becomes 21 px.
     */
    private val dp = resources.displayMetrics.density
    private val prefs = context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)

    private val levels = BoxLevels.all(context)
    private val meta = Meta(PrefsStore(context))
    private val ux = BoxUx(context, sound) {
        // Checking loaded first keeps the lateinit st from being read before a level exists. A
        // quit is logged only for a level in play with at least one tap.
        if (loaded && st.status == BoxStatus.PLAYING && st.taps > 0)
            Analytics.log("level_quit", mapOf("level" to levelIdx, "reason" to "menu"))
        // Boosters are committed before onMenu hands control away.
        commitBoosters()
        onMenu()
    }
    private val freeLeft = HashMap<String, Int>()
    private val initCount = HashMap<String, Int>()
    private var rewardText = ""
    /**
     * A negative startLevel resumes from the saved "box_level" (default 0), and the result is
     * clamped to a valid index. The maxOf(0, …) keeps the range non-empty when there are no
     * levels, because coerceIn throws if max < min. For example, with 5 levels a saved 9 becomes
     * 4.
     */
    private var levelIdx = startLevel.let { if (it >= 0) it else prefs.getInt("box_level", 0) }
        .coerceIn(0, maxOf(0, levels.size - 1))

    /**
     * st and level are set together with loaded; read them only once loaded is true.
     */
    private lateinit var st: BoxState
    private lateinit var level: BoxLevel
    private var loaded = false

    /**
     * All layout sizes stay zero until the view is measured.
     */
    private var W = 0f; private var H = 0f
    private var topH = 0f; private var availTop = 0f; private var availH = 0f
    private var boxTop = 0f; private var boxW = 0f; private var boxH = 0f; private var boxShH = 0f; private var boxGap = 0f
    private var resTop = 0f; private var resH = 0f; private var resKick = 0f
    private var boostTop = 0f; private var boostH = 0f
    private var barL = 0f; private var barW = 0f
    private var dbgH = 0f
    private var bMinX = 0.0; private var bMinY = 0.0
    private var bgCache: Bitmap? = null
    private var boxGloss: LinearGradient? = null
    private var plateShader: LinearGradient? = null; private var plateKey = 0f
    private var now = 0f; private var lastNano = 0L; private var lastActive = false
    private var hitStop = 0f; private var shakeBoard = 0f
    private var overlay = 0; private var overlayT0 = 0f
    private var chestBig = false; private var chestWon = false
    private var pending: String? = null
    private var hx = 0f; private var hy = 0f
    private var pAlive = 0; private var pHead = 0

    // Спрайты грузятся лениво, при первом обращении.
        private val bgWood by lazy { bmp(R.drawable.bg_wood) }
        private val plankSprite by lazy { bmp(R.drawable.plank_base) }
        private val screwSprite by lazy { bmp(R.drawable.screw_base) }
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
     * SRC_ATOP draws only over pixels already present, so a tint follows the sprite's shape.
     */
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
    /**
     * CLEAR resets covered pixels to fully transparent.
     */
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    /**
     * One filter per palette entry, indexed like COLORS. MULTIPLY darkens the sprite toward that
     * colour.
     */
    private val tint = List(8) { PorterDuffColorFilter(COLORS[it], PorterDuff.Mode.MULTIPLY) }
    /**
     * Four multiply filters. The last two are white, which leaves colours unchanged.
     */
    private val zTint = listOf(0xFFB0B0B0.toInt(), 0xFFD4D4D4.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
        .map { PorterDuffColorFilter(it, PorterDuff.Mode.MULTIPLY) }

    // Частицы: пул фиксированного размера, без аллокаций.
    private val PN = 320
    /**
     * Parallel arrays: index i in every array describes the same particle, for 0 until PN.
     */
    private val pX = FloatArray(PN); private val pY = FloatArray(PN)
    private val pVx = FloatArray(PN); private val pVy = FloatArray(PN); private val pLife = FloatArray(PN); private val pMax = FloatArray(PN); private val pSize = FloatArray(PN)
    private val pRot = FloatArray(PN); private val pVr = FloatArray(PN); private val pCol = IntArray(PN); private val pType = ByteArray(PN)
    /**
     * The constant seed means each new view starts the generator from the same state.
     */
    private var rng = 0x2F6E2B1

    /**
     * Start times of -9 and end times of -1 are the values these fields hold before any effect is
     * set.
     */
    private var fRelief = -9f
    private var fLastClose = -9f
    private var fComboN = 0
    private var fComboT0 = -9f
    private var fZoomT0 = -9f
    private var fSlowUntil = -1f
    private var fBossUntil = -1f
    private var fAlert = false
    private var fVig: RadialGradient? = null; private var fVigW = 0f; private var fVigH = 0f
    private var fHbNext = 0f
    private val fPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var starsShown = 0; private var streakCoins = 0; private var streakShown = 0
    private var coinsDoubled = false; private var coinShown = 0
    private var wonStars = 0; private var winCoins = 0; private var chestReward: Reward? = null
    private var chestAfter: (() -> Unit)? = null

    private var rs = ArrayList<RS>()
    private val bvs = HashMap<Int, BV>()
    private var ps = ArrayList<PS>()
        private var plankOrder = IntArray(0)
        private var shakeAmp = 0f
    private val tmpR = RectF(); private val tmpR2 = RectF()
    private val srcR = Rect()
    private val dyingBoxes = ArrayList<BV>()
        private var ox = 0f; private var oy = 0f; private var S = 1f
        private var winAt = -1f               // −1 — экран победы не показан
        private var loseAt = -1f              // −1 — экран поражения не показан
        private val ovBtn1 = RectF(); private val ovBtn3 = RectF()
    private val ovBtn2 = RectF()
    private val chestOv = BoxChestOverlay(context, sound, dp)
        private var hintId = -1
        private var hintPath: List<Int> = emptyList()
        private var hintBusy = false
        private var botNext = 1.2f
        private val hintRect = RectF()
    private var bMaxX = 1.0; private var bMaxY = 1.35
    private val homeRect = RectF(); private val restartRect = RectF()
    private val dbgPrev = RectF(); private val dbgWin = RectF(); private val dbgNext = RectF()
    /**
     * boostRects[i] belongs to boostKinds[i]; both hold four entries.
     */
    private val boostRects = Array(4) { RectF() }
    private val boostKinds = arrayOf("undo", "slot", "hammer", "drill")
    private var hsc = 1f
    private val adBtn = RectF()
    private val rA = RectF(); private val rB = RectF()
    private val srcA = Rect()
    /**
     * One shader slot per palette colour, null until created.
     */
    private val boxShader = arrayOfNulls<LinearGradient>(8)

    private val mainH = Handler(Looper.getMainLooper())
    private val rSnap = Array(3) { Runnable { } }
    private val rResDrop = Runnable { }
    private val rAlert = Runnable { }
    private val rBoxClose = Runnable { }
    private val rPlankFall = Runnable { }
    private val rLose = Runnable { }
    private val rWinHap = Runnable { }
    private val rCoin = Runnable { }
    private val rTick = Array(3) { Runnable { } }
        private val plankCache = HashMap<Int, Bitmap>()
        private var plankCacheS = -1f
        private val plankBmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shapePath = Path()
    /**
     * Lazy so dp is already set. The corner radius is 7 dp.
     */
    private val shapeCorner by lazy { CornerPathEffect(dp * 7f) }
    // Белая маска формы со скруглёнными углами.
    private val shapeMask by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            // -1 is opaque white (0xFFFFFFFF). SRC mode overwrites the destination, alpha
            // included.
            color = -1
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            pathEffect = shapeCorner
        }
    }
    /**
     * SRC_IN keeps the source only where the destination already has alpha, so a sprite is cut to
     * the mask.
     */
    private val shapeIn = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

}
