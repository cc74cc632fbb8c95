package com.game.woodscrew

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/** Drawing helpers (cache bitmap, skala-proporsional supaya aspek tak berubah). */
object Ui {
    /**
     * Bitmaps stay cached by resource id until drop removes that id.
     */
    private val cache = HashMap<Int, Bitmap>()
    /**
     * Shared paint: helpers set alpha per draw and reset it to 255 afterwards.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Only the first call decodes. Later calls return the same cached Bitmap.
     */
    fun bmp(ctx: Context, id: Int): Bitmap = cache.getOrPut(id) {
        BitmapFactory.decodeResource(ctx.resources, id)
    }

    /** Gambar dgn lebar diketahui; tinggi mengikuti rasio asli. Hasil ditulis ke [out] lalu dikembalikan. */
    fun byWidth(canvas: Canvas, b: Bitmap, cx: Float, top: Float, w: Float, alpha: Int = 255, out: RectF = RectF()): RectF {
        // Example: a 400x200 bitmap drawn 300 wide is 150 tall.
        val h = w * b.height / b.width
        out.set(cx - w / 2, top, cx + w / 2, top + h)
        paint.alpha = alpha
        canvas.drawBitmap(b, null, out, paint)
        paint.alpha = 255
        return out
    }

    /** Papan NINE-SLICE: sudut + tepi mengikuti tebal [border], tengahnya ditarik sesuai [dst].
     *  [inset] = ukuran sudut di bitmap (px). */
    fun nine(canvas: Canvas, b: Bitmap, dst: RectF, inset: Int, border: Float) {
        // Bitmap cut lines. Example: width 96, inset 24 gives 0, 24, 72, 96.
        val ox = intArrayOf(0, inset, b.width - inset, b.width)
        val oy = intArrayOf(0, inset, b.height - inset, b.height)
        val dx = floatArrayOf(dst.left, dst.left + border, dst.right - border, dst.right)
        val dy = floatArrayOf(dst.top, dst.top + border, dst.bottom - border, dst.bottom)
        val s = Rect(); val d = RectF()
        // Nine cells: corners map to border-sized squares, edges stretch along one axis, and the
        // centre stretches along both.
        for (ix in 0..2) for (iy in 0..2) {
            s.set(ox[ix], oy[iy], ox[ix + 1], oy[iy + 1])
            d.set(dx[ix], dy[iy], dx[ix + 1], dy[iy + 1])
            canvas.drawBitmap(b, s, d, paint)
        }
    }

    fun drop(id: Int) { cache.remove(id) }

    /** Gambar [b] masuk-kotak-utuh (fit) di dalam [dst] dgn rasio asli terjaga, dengan [alpha]. */
    fun fit(canvas: Canvas, b: Bitmap, dst: RectF, alpha: Int = 255) {
        // Smaller scale so the whole bitmap fits. Example: 200x100 into 100x100 gives scale 0.5,
        // drawn 100x50 and centred.
        val scale = min(dst.width() / b.width, dst.height() / b.height)
        val w = b.width * scale; val h = b.height * scale
        paint.alpha = alpha
        canvas.drawBitmap(b, null, RectF(dst.centerX() - w / 2, dst.centerY() - h / 2, dst.centerX() + w / 2, dst.centerY() + h / 2), paint)
        paint.alpha = 255
    }

    /** Center-crop agar penuh area; proporsi terjaga. */
    fun cover(canvas: Canvas, b: Bitmap, w: Float, h: Float) {
        // Larger scale so the area is filled. Example: 100x200 into 300x300 gives scale 3, a
        // 100x100 source crop with sy = 50.
        val scale = max(w / b.width, h / b.height)
        val sw = w / scale; val sh = h / scale
        val sx = (b.width - sw) / 2; val sy = (b.height - sh) / 2
        canvas.drawBitmap(b, Rect(sx.toInt(), sy.toInt(), (sx + sw).toInt(), (sy + sh).toInt()), RectF(0f, 0f, w, h), paint)
    }

    /** Ukuran teks agar muat di [maxW]; kalau melebihi, dikecilkan (minimal 55% dari [size]). */
    fun fitSize(p: Paint, text: String, size: Float, maxW: Float): Float {
        val old = p.textSize
        p.textSize = size
        val w = p.measureText(text)
        // w > 0 avoids division by zero. Example: size 20, width 200, maxW 100 gives 10.
        val fit = if (w > maxW && w > 0f) maxW * size / w else size
        p.textSize = old
        // The 55% floor wins even if the text then exceeds maxW. In the example above it returns
        // 11.
        return max(fit, size * 0.55f)
    }

    /** Teks bergaya: pinggir outline + isi. Aligned oleh [p] yg diset pemanggil. */
    fun outlinedText(
        canvas: Canvas, text: String, x: Float, y: Float, p: Paint,
        fill: Int, stroke: Int, strokePx: Float
    ) {
        val st = p.style; val sw = p.strokeWidth; val c = p.color
        // The stroke goes first and the fill is drawn over it, so the outline only shows outside
        // the glyphs.
        p.style = Paint.Style.STROKE; p.strokeWidth = strokePx; p.color = stroke
        p.strokeJoin = Paint.Join.ROUND
        canvas.drawText(text, x, y, p)
        p.style = Paint.Style.FILL; p.color = fill
        canvas.drawText(text, x, y, p)
        // strokeJoin is not restored and stays ROUND on the caller's paint.
        p.style = st; p.strokeWidth = sw; p.color = c
    }
}
