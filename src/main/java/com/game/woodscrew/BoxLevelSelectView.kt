/*
 * A scrollable level map drawn entirely on a Canvas, with levels on a winding vertical path
 * grouped into worlds under ribbon banners. onSizeChanged computes every node centre, banner
 * position, scroll limit and button rectangle; onDraw draws them in world coordinates shifted by
 * scroll, then draws the fixed header and Continue button and requests the next frame.
 * onTouchEvent turns a gesture into a drag, a fling or a tap, and tap routes to back, continue or
 * the nearest level. A long press on the header opens a debug analytics overlay, which
 * dispatchDraw draws and panelTouch handles. Star counts are read from preferences once, when the
 * view is constructed.
 */
package com.game.woodscrew

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.Toast
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

// Mapa/Seleção de fases: caminho serpenteado vertical com scroll, agrupado em mundos,
// ícones de fase (cadeado, concluída, atual).
class BoxLevelSelectView(
    context: Context,
    private val sound: SoundManager,
    private val onLevelSelected: (Int) -> Unit,
    private val onBack: () -> Unit
) : View(context) {

    /**
     * Density multiplier. Every size below is written in dp and converted to pixels through it.
     */
    private val dp = context.resources.displayMetrics.density
    /**
     * Per-level star counts are stored here under keys box_stars_<index>.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("woodscrew", Context.MODE_PRIVATE)

    private val levels: List<BoxLevel> = BoxLevels.all(context)
    private val levelCount = levels.size
    /**
     * Stars per level index; 0 means not completed. The array is filled only here, so the map does
     * not show star changes made while this view exists.
     */
    private val stars = IntArray(levelCount) { prefs.getInt("box_stars_$it", 0) }

    // Meta de recompensa (baús nas fases-marco).
    private val meta = Meta(PrefsStore(context))

    // Primeira fase ainda não concluída = a atual a mostrar (“CONTINUAR”).
    private val nextIdx = (0 until levelCount).firstOrNull { !locked(it) && stars[it] <= 0 }
        ?: (levelCount - 1).coerceAtLeast(0)

    // Art
    private val bg = Ui.bmp(context, R.drawable.bg_select)
    private val headerBmp = Ui.bmp(context, R.drawable.ui_header)
    private val btnBlue = Ui.bmp(context, R.drawable.btn_blue)
    private val btnGreen = Ui.bmp(context, R.drawable.btn_green)
    private val tileOpen = Ui.bmp(context, R.drawable.tile_open)
    private val tileLock = Ui.bmp(context, R.drawable.tile_locked)
    private val tileDone = Ui.bmp(context, R.drawable.tile_done)
    private val starBmp = Ui.bmp(context, R.drawable.badge_star)
    private val ribGold = Ui.bmp(context, R.drawable.rib_gold)
    private val lockBmp = Ui.bmp(context, R.drawable.ui_lock)

    /**
     * Shared by every label call, which resets textAlign and textSize each time.
     */
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
    }
    /**
     * Reused for all solid fills; each user sets the colour right before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Reused for the bobbing arrow above the current node and reset before each use.
     */
    private val path = Path()

    // -------------------------- Canvas-local layout ---------------------------
    private val HEADER = 64f * dp
    /**
     * Node diameter; the hit radius, culling margin and icon sizes all derive from it.
     */
    private val NODE = 68f * dp
    /**
     * Vertical distance between consecutive nodes.
     */
    private val STEP = 98f * dp
    /**
     * Height reserved for a world ribbon, added together with 30dp of spacing before the first
     * node of each world.
     */
    private val BANNER = 64f * dp
    /**
     * Node centres in scrolled world coordinates. They stay zero until the first onSizeChanged.
     */
    private var nx = FloatArray(levelCount)   // centro do nó (coordenadas mundo)
    private var ny = FloatArray(levelCount)

    // (y inicial, título do mundo, fases do mundo)
    private val banners = ArrayList<Triple<Float, String, IntRange>>()

    // Scroll vertical (0 = topo; cresce para baixo)
    private var scroll = 0f
    /**
     * Largest scroll offset, contentH minus the view height and never below 0. Drag, fling and
     * auto-scroll all clamp to [0, maxScroll].
     */
    private var maxScroll = 0f
    private var contentH = 0f
    /**
     * Finger y and scroll at ACTION_DOWN; a drag moves scroll relative to this anchor.
     */
    private var downY = 0f; private var downScroll = 0f
    /**
     * Obtained on each ACTION_DOWN and recycled on up, cancel or detach.
     */
    private var vt: VelocityTracker? = null
    /**
     * Holds the running fling so a new touch or detach can cancel it.
     */
    private var fling: Runnable? = null
    /**
     * Back button hit rectangle in screen coordinates, set in onSizeChanged.
     */
    private val backRect = RectF()
    private val contRect = RectF()
    /**
     * Origin of the animation clock used by nowS.
     */
    private var t0 = System.nanoTime()
    /**
     * Intro auto-scroll: autoT goes from 0 to 1 while scroll eases from autoFrom to autoTo. auto
     * turns false when it finishes or on any touch.
     */
    private var autoT = 0f; private var autoFrom = 0f; private var autoTo = 0f; private var auto = true
    /**
     * shakeIdx and shakeT0 mark a tapped locked node; msgUntil is the wall-clock deadline in ms
     * for the locked message.
     */
    private var shakeIdx = -1; private var shakeT0 = 0L; private var msgUntil = 0L
    /**
     * drag adds up absolute vertical travel during a gesture, so moving back and forth still
     * counts and stops it from being a tap.
     */
    private var lastY = 0f; private var drag = 0f

    // painel de analytics por long-press (só debug), em coords-canvas
    private var panelOn = false
    /**
     * Analytics rows captured when the panel opens; they are not refreshed while it stays open.
     */
    private var pRows: List<LevelRow> = emptyList()
    private var pScroll = 0f
    private val pPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Button rectangles set during dispatchDraw. They stay empty until the panel has been drawn
     * once.
     */
    private val pClose = RectF(); private val pCopy = RectF()
    private var pDownY = 0f; private var pDownScroll = 0f; private var pDrag = 0f
    /**
     * Posted 700 ms after a touch down in the header; it opens the panel only when
     * Analytics.isDebug.
     */
    private val longPress = Runnable {
        if (Analytics.isDebug) {
            pRows = Analytics.rows(); pScroll = 0f; panelOn = true; invalidate()
        }
    }

    private fun nowS() = (System.nanoTime() - t0) / 1_000_000_000f

    /**
     * Lays out the whole map for the new size. A new world starts wherever the first character of
     * a level id differs from the previous one.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        banners.clear()
        var y = HEADER + 16f * dp
        var cur = ""
        var world = -1
        var bStart = 0
        for (i in 0 until levelCount) {
            val g = levels[i].id.substring(0, 1.coerceAtMost(levels[i].id.length))
            if (g != cur) {
                // Closes the previous banner's range now that its end is known. The newest banner
                // keeps its provisional range up to levelCount, which is correct for the last
                // world.
                if (i > 0) banners[banners.size - 1] = Triple(banners.last().first, banners.last().second, bStart until i)
                world++
                banners.add(Triple(y, worldName(world), i until levelCount)); y += 30f * dp + BANNER
                bStart = i; cur = g
            }
            // Sine-wave x position. With w = 1080 px and dp = 3, the amplitude is (540 − 163.2) ×
            // 0.85 ≈ 320 px; for i = 2, sin(1.8) ≈ 0.974, so cx ≈ 852 px, right of centre.
            val cx = w / 2f + (w * 0.5f - NODE * 0.8f) * (sin(i * 0.9f)) * 0.85f
            nx[i] = cx; ny[i] = y + NODE / 2f
            y += STEP
        }
        // Adds 100dp below the last node so it can scroll clear of the Continue button.
        contentH = y + 100f * dp
        maxScroll = max(0f, contentH - h)

        val bh = 48f * dp
        backRect.set(8f * dp, (HEADER - bh) / 2f, 8f * dp + 92f * dp, (HEADER + bh) / 2f)
        // The Continue button takes 70% of the width, at most 280dp, and sits 12dp above the
        // bottom edge.
        val cw = min(w * 0.7f, 280f * dp); val chh = 52f * dp
        contRect.set(w / 2f - cw / 2f, h - 12f * dp - chh, w / 2f + cw / 2f, h - 12f * dp)

        // Sets the intro to start 160dp before the current level and end with it centred, both
        // clamped. It reruns on each resize until the intro finishes.
        if (auto && levelCount > 0) {
            autoFrom = (ny[nextIdx] - h * 0.5f - 160f * dp).coerceIn(0f, maxScroll)
            autoTo = (ny[nextIdx] - h * 0.5f).coerceIn(0f, maxScroll)
            scroll = autoFrom; autoT = 0f
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val now = nowS()
        if (auto) {
            // Progress advances per frame, not per unit of time: 1/0.022857144 = 43.75, so the
            // intro lasts 44 frames.
            autoT = min(1f, autoT + 0.022857144f)
            // Ease-out cubic: at autoT = 0.5, e = 1 − 0.125 = 0.875, so most of the distance is
            // covered early.
            val e = 1f - (1f - autoT).pow(3f)
            scroll = autoFrom + (autoTo - autoFrom) * e
            if (autoT >= 1f) auto = false
        }
        Ui.cover(canvas, bg, w, h)
        // Dark overlay at about 25% alpha over the background.
        fill.color = 0x40000000; canvas.drawRect(0f, 0f, w, h, fill) // leve escurecida

        // ---- mundo (sob o cabeçalho) ----
        canvas.save()
        // World content is clipped above 60% of the header height; the header is then painted over
        // the top band.
        canvas.clipRect(0f, HEADER * 0.6f, w, h)
        canvas.translate(0f, -scroll)

        // Dotted connectors from each node to the next. A segment is gold once its starting level
        // has stars.
        for (i in 0 until levelCount - 1) {
            val unlocked = stars[i] > 0
            val dx = nx[i + 1] - nx[i]; val dy = ny[i + 1] - ny[i]
            val len = hypot(dx, dy)
            // Skips segments entirely off screen, with a 40dp margin.
            if (ny[i + 1] - scroll < -40 * dp || ny[i] - scroll > h + 40 * dp) continue
            // One dot per 14dp. k runs from 1 to n−1, so no dots land on the node centres; a 98dp
            // vertical gap gives n = 7 and 6 dots.
            val n = (len / (14f * dp)).toInt()
            fill.color = if (unlocked) 0xFFF0C840.toInt() else 0x66FFFFFF
            for (k in 1 until n) {
                val t = k.toFloat() / n
                canvas.drawCircle(nx[i] + dx * t, ny[i] + dy * t, 3.2f * dp, fill)
            }
        }

        // banners de mundo + contagem de estrelas
        for ((startY, title, lvls) in banners) {
            val top = startY - scroll
            // Culls ribbons whose band lies fully outside the view.
            if (top > h || top + BANNER < 0) continue
            val dstW = min(w * 0.86f, 330f * dp)
            val r = Ui.byWidth(canvas, ribGold, w / 2f, startY, dstW)
            // Sums stars over the world's level range, out of 3 per level.
            val collected = lvls.sumOf { stars[it] }
            val maxStars = lvls.count() * 3
            label(canvas, title, r.centerX(), r.centerY() + 6f * dp, 20f * dp,
                0xFFFFF3C4.toInt(), 0xCC5A3204.toInt(), maxW = r.width() * 0.5f)
            label(canvas, "$collected / $maxStars ★", r.centerX(), r.bottom + 17f * dp, 13f * dp,
                0xFFFFE9B8.toInt(), maxW = r.width() * 0.6f)
        }

        // nós
        var earned = 0
        // Culls nodes whose centre is more than one node size outside the view.
        for (i in 0 until levelCount) {
            if (ny[i] - scroll < -NODE || ny[i] - scroll > h + NODE) continue
            drawNode(canvas, i, now)
        }
        canvas.restore()

        // ---- cabeçalho (fixo) ----
        Ui.nine(canvas, headerBmp, RectF(-4f * dp, -HEADER * 0.18f, w + 4f * dp, HEADER),
            150, HEADER * 0.9f)
        // The title width limit is mirrored on both sides so it never overlaps the back button.
        label(canvas, context.getString(R.string.bx_select_title), w / 2f, HEADER * 0.60f,
            22f * dp, 0xFFFFE9B8.toInt(), maxW = w - (backRect.right + 4f * dp) * 2f)

        // botão Voltar
        Ui.fit(canvas, btnBlue,
            RectF(backRect.left, backRect.centerY() - 0.75f * backRect.height(),
                backRect.right, backRect.centerY() + 0.75f * backRect.height()))
        label(canvas, "‹ " + context.getString(R.string.btn_back), backRect.centerX(), backRect.centerY() + 6f * dp,
            15f * dp, 0xFFFFFFFF.toInt(), 0xCC0B2A55.toInt(), maxW = backRect.width() * 0.86f)

        // total de estrelas
        for (i in 0 until levelCount) earned += stars[i]
        // The total star count shows at the header's right edge, summed over all levels each
        // frame.
        Ui.fit(canvas, starBmp, RectF(w - 62f * dp, HEADER * 0.5f - 10f * dp, w - 42f * dp, HEADER * 0.5f + 10f * dp))
        label(canvas, earned.toString(), w - 38f * dp, HEADER * 0.5f + 6f * dp, 16f * dp, 0xFFFFFFFF.toInt(),
            align = Paint.Align.LEFT)

        // botão CONTINUAR → primeira fase não concluída
        if (levelCount > 0) {
            // The Continue button pulses ±3% around its centre.
            val pulse = 1f + 0.03f * sin(now * 4f)
            canvas.save(); canvas.scale(pulse, pulse, contRect.centerX(), contRect.centerY())
            Ui.fit(canvas, btnGreen, RectF(contRect.left, contRect.centerY() - 0.75f * contRect.height(),
                contRect.right, contRect.centerY() + 0.75f * contRect.height()))
            // Shows nextIdx one-based; tapping the button opens that same index.
            label(canvas, context.getString(R.string.bx_continue) + "  ${nextIdx + 1}",
                contRect.centerX(), contRect.centerY() + 7f * dp, 20f * dp, 0xFFFFFFFF.toInt(),
                0xCC0B3A10.toInt(), maxW = contRect.width() * 0.82f)
            canvas.restore()
        }

        // toast de 'fase travada'
        if (System.currentTimeMillis() < msgUntil) {
            val m = context.getString(R.string.bx_locked)
            txt.textSize = 15f * dp
            // Bubble width is the text plus 36dp, capped at the view width minus 24dp. It sits
            // just above the Continue button.
            val tw = minOf(w - 24f * dp, txt.measureText(m) + 36f * dp)
            val r = RectF(w / 2f - tw / 2f, contRect.top - 56f * dp, w / 2f + tw / 2f, contRect.top - 14f * dp)
            fill.color = 0xE6902018.toInt(); canvas.drawRoundRect(r, 20f * dp, 20f * dp, fill)
            label(canvas, m, r.centerX(), r.centerY() + 6f * dp, 15f * dp, maxW = tw - 20f * dp)
        }

        // Redraws every frame, which drives the intro, pulses, shake, fling display and the
        // message timeout.
        postInvalidateOnAnimation()
    }

    /** baú (só visual): corpo, tampa e fecho; cinza quando já aberto */
    private fun drawChestIcon(canvas: Canvas, cx: Float, cy: Float, size: Float, open: Boolean) {
        // Body runs from cy − 0.2s to cy + 0.4s; the lid, from cy − 0.5s to cy − 0.15s, overlaps
        // it by 0.05s and is drawn after it.
        val s = size
        // corpo do baú (retângulo inferior)
        val left = cx - s * 0.5f; val right = cx + s * 0.5f
        val bodyTop = cy - s * 0.2f; val bodyBot = cy + s * 0.4f
        val body = RectF(left, bodyTop, right, bodyBot)
        fill.color = if (open) 0xFF8A8A8A.toInt() else 0xFF8B5A2B.toInt()
        canvas.drawRoundRect(body, 3f * dp, 3f * dp, fill)
        // tampa (retângulo superior)
        val lid = RectF(left, cy - s * 0.5f, right, cy - s * 0.15f)
        fill.color = if (open) 0xFFAAAAAA.toInt() else 0xFFB07A3A.toInt()
        canvas.drawRoundRect(lid, 4f * dp, 4f * dp, fill)
        // brilho
        fill.color = if (open) 0xFFC8C8C8.toInt() else 0xFFFFD23C.toInt()
        canvas.drawCircle(cx, cy - s * 0.12f, s * 0.1f, fill)
        // contorno escuro
        strokeP.color = 0xFF3A2008.toInt(); strokeP.strokeWidth = 1.5f * dp
        // Outlines are stroked after both fills so the lid fill does not cover the body's outline.
        canvas.drawRoundRect(body, 3f * dp, 3f * dp, strokeP)
        canvas.drawRoundRect(lid, 4f * dp, 4f * dp, strokeP)
    }

    /**
     * Draws one level node. The current-level marks (pulse, halo, arrow, wins label) show only
     * when nextIdx is unlocked.
     */
    private fun drawNode(canvas: Canvas, i: Int, now: Float) {
        var cx = nx[i]; val cy = ny[i]
        val lockedN = locked(i); val st = stars[i]; val cur = i == nextIdx && !lockedN
        if (i == shakeIdx) {
            val t = (System.nanoTime() - shakeT0) / 1e9f
            // Horizontal shake that decays linearly over 0.4 s; at t = 0.2 s the amplitude is 3dp.
            if (t < 0.4f) cx += sin(t * 60f) * (1f - t / 0.4f) * 6f * dp
        }
        val pulse = if (cur) 1f + 0.07f * sin(now * 5f) else 1f
        val r = NODE / 2f * pulse
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
        if (cur) {
            fill.color = 0x55FFE066
            canvas.drawCircle(cx, cy, (1.25f + 0.1f * sin(now * 5f)) * r, fill)
        }
        // The tile is locked if the previous level has no stars, done if this one has stars, and
        // open otherwise.
        canvas.drawBitmap(if (lockedN) tileLock else if (st > 0) tileDone else tileOpen, null, rect, Ui.paint)

        // marcador de baú (fase-marco): canto sup-direito do nó
        if (meta.isMilestoneLevel(i)) {
            // The chest is offset 0.72r toward the upper right, roughly on the node's rim.
            val bx = cx + (r * 0.72f); val by = cy - (r * 0.72f)
            drawChestIcon(canvas, bx, by, NODE * 0.30f, meta.isMilestoneOpened(i))
        }

        // vitórias que faltam para o baú, abaixo do nó atual
        if (cur) {
            label(canvas, context.getString(R.string.bx_wins_to_chest, meta.winsToNextChest()),
                cx, cy + r + 16f * dp, 11f * dp, 0xFFFFE9B8.toInt(),
                0xCC2A1204.toInt(), maxW = NODE * 2.4f)
        }

        if (lockedN) {
            val s = NODE * 0.42f
            // Ui.paint is shared, so its alpha is restored right after the lock is drawn.
            Ui.paint.alpha = 230
            canvas.drawBitmap(lockBmp, null, RectF(cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2), Ui.paint)
            Ui.paint.alpha = 255
            // Locked nodes stop here, without a number or stars.
            return
        }
        // The number sits higher on completed nodes to leave room for the star row.
        label(canvas, (i + 1).toString(), cx, cy + NODE * (if (st > 0) 0.10f else 0.18f),
            NODE * 0.36f, 0xFFFFFFFF.toInt(), 0xCC4A1E06.toInt(), maxW = NODE * 0.7f)
        if (st > 0) {
            val ss = NODE * 0.20f
            for (k in 0 until 3) {
                // Earned stars are opaque and the rest are faded to alpha 70, always three slots
                // at −1.1, 0 and +1.1 star widths.
                Ui.paint.alpha = if (k < st) 255 else 70
                val sx = cx + (k - 1) * ss * 1.1f; val sy = cy + NODE * 0.30f
                canvas.drawBitmap(starBmp, null, RectF(sx - ss / 2, sy - ss / 2, sx + ss / 2, sy + ss / 2), Ui.paint)
            }
            Ui.paint.alpha = 255
        }
        if (cur) {
            // The arrow bobs up to 8dp above the node, following |sin| so it never dips below its
            // rest height.
            val ay = cy - r - 14f * dp - 8f * dp * abs(sin(now * 5f))
            path.reset(); path.moveTo(cx - 10f * dp, ay - 12f * dp); path.lineTo(cx + 10f * dp, ay - 12f * dp)
            path.lineTo(cx, ay + 2f * dp); path.close()
            fill.color = 0xFFFFE066.toInt(); canvas.drawPath(path, fill)
            strokeP.color = 0xFF8A5A2A.toInt(); strokeP.strokeWidth = 2f * dp
            canvas.drawPath(path, strokeP)
        }
    }

    /**
     * Fits the text to maxW through Ui.fitSize when a limit is given. The outline is 14% of the
     * final size, so 2.8dp for an unshrunk 20dp label.
     */
    private fun label(canvas: Canvas, text: String, cx: Float, y: Float, size: Float,
                      color: Int = 0xFFFFFFFF.toInt(), stroke: Int = 0xCC2A1204.toInt(),
                      maxW: Float = Float.MAX_VALUE, align: Paint.Align = Paint.Align.CENTER) {
        txt.textAlign = align
        txt.textSize = if (maxW < Float.MAX_VALUE) Ui.fitSize(txt, text, size, maxW) else size
        Ui.outlinedText(canvas, text, cx, y, txt, color, stroke, txt.textSize * 0.14f)
    }

    /**
     * Level 0 is never locked; every other level stays locked until the one before it has at least
     * one star.
     */
    private fun locked(i: Int) = i > 0 && stars[i - 1] <= 0
    /**
     * The first four worlds have their own strings; later ones use a formatted name with a
     * one-based number, so index 4 becomes 5.
     */
    private fun worldName(w: Int) = when (w) {
        0 -> context.getString(R.string.bx_world_0); 1 -> context.getString(R.string.bx_world_1)
        2 -> context.getString(R.string.bx_world_2); 3 -> context.getString(R.string.bx_world_3)
        else -> context.getString(R.string.bx_world_n, w + 1)
    }

    // ----------------- painel de Analytics (debug) -----
    override fun dispatchDraw(canvas: Canvas) {
        // Runs after onDraw, so the panel covers the map completely while open.
        super.dispatchDraw(canvas)
        if (!panelOn) return
        val w = width.toFloat(); val h = height.toFloat()
        val lineH = 24f * dp
        pPaint.style = Paint.Style.FILL; pPaint.color = 0xF0101820.toInt()
        canvas.drawRect(0f, 0f, w, h, pPaint)
        pPaint.textSize = 12f * dp; pPaint.textAlign = Paint.Align.LEFT; pPaint.color = 0xFFFFFFFF.toInt()
        canvas.drawText("Analytics (debug)  –  fases problema em vermelho", 10f * dp, 10f * dp + 12f * dp, pPaint)
        pClose.set(w - 80f * dp, 6f * dp, w - 8f * dp, 34f * dp)
        pCopy.set(w - 230f * dp, 6f * dp, w - 88f * dp, 34f * dp)
        pPaint.color = 0xFF3A6EA5.toInt(); canvas.drawRoundRect(pCopy, 6f * dp, 6f * dp, pPaint)
        pPaint.color = 0xFF8A3A3A.toInt(); canvas.drawRoundRect(pClose, 6f * dp, 6f * dp, pPaint)
        pPaint.color = 0xFFFFFFFF.toInt(); pPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("Copiar relatório", pCopy.centerX(), pCopy.centerY() + 4f * dp, pPaint)
        canvas.drawText("Fechar", pClose.centerX(), pClose.centerY() + 4f * dp, pPaint)
        val hx = 44f * dp
        // Fixed column x positions in dp, matching the headers below.
        val xs = floatArrayOf(10f, 52f, 100f, 150f, 210f, 270f).map { it * dp }
        val head = arrayOf("Fase", "Tent.", "Vit%", "Desist%", "Estr.", "Pico")
        pPaint.textAlign = Paint.Align.LEFT; pPaint.color = 0xFFFFE066.toInt()
        for (c in head.indices) canvas.drawText(head[c], xs[c], hx, pPaint)
        canvas.save(); canvas.clipRect(0f, hx + 6f * dp, w, h)
        for ((r, row) in pRows.withIndex()) {
            // Row r sits at one line height per row below the header line, shifted by pScroll;
            // rows outside the clip are skipped.
            val y = hx + 6f * dp + (r + 1) * lineH - pScroll
            if (y < hx || y > h + lineH) continue
            // Rows flagged as problem are drawn red.
            pPaint.color = if (row.problem) 0xFFFF6B6B.toInt() else 0xFFFFFFFF.toInt()
            val vals = arrayOf(
                (row.level + 1).toString(), row.starts.toString(),
                "%.0f".format(row.winPct), "%.0f".format(row.quitPct),
                "%.1f".format(row.avgStars), "%.1f".format(row.avgPeak)
            )
            for (c in vals.indices) canvas.drawText(vals[c], xs[c], y, pPaint)
        }
        canvas.restore()
        if (pRows.isEmpty()) {
            pPaint.color = 0xFFFFFFFF.toInt(); canvas.drawText("Sem dados ainda.", 10f * dp, hx + 30f * dp, pPaint)
        }
    }

    /**
     * Stops a pending fling and frees the velocity tracker when the view leaves the window.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); fling?.let { removeCallbacks(it) }; vt?.recycle(); vt = null }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // While the panel is open it takes every touch and the map does not scroll.
        if (panelOn) return panelTouch(e)
        // long-press p/ abrir o painel só na faixa do cabeçalho
        if (e.action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(longPress)
            // The long press arms only in the header, right of the back button. It is cancelled by
            // 10dp of movement, by up or by cancel.
            if (e.y < HEADER && e.x > backRect.right) postDelayed(longPress, 700)
        } else if (e.action == MotionEvent.ACTION_MOVE && Math.abs(e.y - downY) > 10 * dp) removeCallbacks(longPress)
        else if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) removeCallbacks(longPress)
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any fling and the intro auto-scroll.
                fling?.let { removeCallbacks(it) }
                auto = false; downY = e.y; downScroll = scroll; lastY = e.y; drag = 0f
                vt?.recycle(); vt = VelocityTracker.obtain().also { it.addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                vt?.addMovement(e); drag += Math.abs(e.y - lastY); lastY = e.y
                // The scroll follows the finger relative to the down point, clamped to the
                // content.
                scroll = (downScroll + (downY - e.y)).coerceIn(0f, maxScroll)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Velocity is in px per second, negated because an upward swipe increases scroll.
                vt?.computeCurrentVelocity(1000)
                val v = -(vt?.yVelocity ?: 0f); vt?.recycle(); vt = null
                // Only an up with under 10dp of total travel is a tap; a cancel never taps.
                // Otherwise a fling starts above 300 px/s.
                if (e.action == MotionEvent.ACTION_UP && drag < 10 * dp) tap(e.x, e.y)
                else if (abs(v) > 300f) startFling(v)
            }
        }
        return true
    }

    private fun panelTouch(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> { pDownY = e.y; pDownScroll = pScroll; pDrag = 0f }
            MotionEvent.ACTION_MOVE -> {
                // Unlike drag, pDrag is displacement from the down point, not accumulated travel.
                pDrag = Math.abs(e.y - pDownY)
                val total = (pRows.size + 1) * 24f * dp
                // The scroll limit covers the row count plus one line, minus the visible height
                // less 60dp.
                val maxScroll = max(0f, total - (height - 60 * dp))
                pScroll = (pDownScroll + (pDownY - e.y)).coerceIn(0f, maxScroll)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (pDrag < 10 * dp) {
                    if (pClose.contains(e.x, e.y)) { panelOn = false; invalidate() }
                    else if (pCopy.contains(e.x, e.y)) {
                        // Clipboard or toast failures are swallowed, so a failed copy shows
                        // nothing.
                        runCatching {
                            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("analytics", Analytics.exportJson()))
                            Toast.makeText(context, "Relatório copiado", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        return true
    }

    private fun startFling(v0: Float) {
        // Speed is capped at 8000 px/s. Each frame multiplies it by 0.92 and moves vy/60 px,
        // assuming 60 frames per second.
        var vy = v0.coerceIn(-8000f, 8000f)
        val r = object : Runnable { override fun run() {
            vy *= 0.92f; scroll = (scroll + vy / 60f).coerceIn(0f, maxScroll)
            // Stops at 60 px/s or at either edge. From 3000 px/s that takes about 47 frames and
            // about 560 px.
            if (abs(vy) > 60f && scroll > 0f && scroll < maxScroll) postOnAnimation(this)
        } }
        // Stored so a touch down or detach can cancel it.
        fling = r; postOnAnimation(r)
    }

    private fun tap(x: Float, y: Float) {
        // Buttons take priority over nodes, and Continue wins even over a node drawn behind it.
        if (backRect.contains(x, y)) { sound.playBtnBack(); onBack(); return }
        if (levelCount > 0 && contRect.contains(x, y)) { sound.playBtnHard(); onLevelSelected(nextIdx); return }
        // Taps in the header band outside the back button do nothing.
        if (y < HEADER) return
        // Converts the tap to world coordinates so it can be compared with the node centres.
        val wy = y + scroll
        var best = -1; var bd = 1e9f
        for (i in 0 until levelCount) {
            val d = hypot(nx[i] - x, ny[i] - wy); if (d < bd) { bd = d; best = i }
        }
        // The hit radius is the larger of 0.62 node sizes (about 42dp) and 28dp, measured from the
        // nearest centre.
        if (best >= 0 && bd <= max(NODE * 0.62f, 28f * dp)) {
            if (locked(best)) {
                sound.playInvalid(); shakeIdx = best; shakeT0 = System.nanoTime()
                // A locked tap shakes the node and shows the locked message for 1.8 s.
                msgUntil = System.currentTimeMillis() + 1800
            } else { sound.playSelect(); onLevelSelected(best) }
        }
    }
}
