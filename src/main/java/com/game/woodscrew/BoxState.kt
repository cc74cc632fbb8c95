/*
 * Holds and advances one level of the open-box screw puzzle. start builds planks, screws with
 * world positions, a colour queue and booster counts from a BoxLevel. tap and useBooster then
 * change that state and return BoxEvent lists for the UI to play back. A tapped screw goes into an
 * open box of its colour, else the reserve, else the level is lost; settle then drops emptied
 * planks, closes finished boxes and refills them. Each tap or booster pushes a copyForHistory
 * snapshot first, which undo and continueAfterLoss pop and write back through restoreFrom.
 */
package com.game.woodscrew

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Движок режима «Открытая коробка»: состояние уровня и события для UI. */
class BoxState private constructor(
    val planks: List<BoxPlank>,
    val screws: List<BoxScrew>,
    val queue: ArrayList<Int>,
    val boxes: ArrayList<OpenBox>,
    val reserve: ArrayList<Int>,
    var reserveMax: Int,
    val openBoxes: Int,
    val boosters: HashMap<String, Int>,
    val keysTaken: ArrayList<String>,
) {
    /**
     * Uid for the next box that refill opens; it only grows, so screws can record boxUid.
     */
    var nextUid = 0
    /**
     * peak is the largest reserve size reached and used counts boosters plus continues; both feed
     * stars.
     */
    var closed = 0
    var taps = 0
    var peak = 0
    var used = 0
    var status = BoxStatus.PLAYING
    /**
     * Set to "reserve" or "bomb" when status becomes LOST.
     */
    var reason = ""
    /**
     * Snapshots taken before each tap or booster; undo and continueAfterLoss pop from the end, and
     * restoreFrom leaves this list alone.
     */
    private val history = ArrayList<BoxState>()

    companion object {
        /** Переводит локальные координаты шурупа в мировые: по px/py для фигурных досок,
         *  иначе по u вдоль оси доски. */
        fun screwPos(p: BoxPlank, sp: BoxScrewSpec): Pair<Double, Double> {
            // The offset is px and py scaled by half width and height, then rotated: w=2, h=1,
            // px=1, py=0 at angle 90 puts the screw at (cx, cy+1).
            if (p.shape != null && !sp.px.isNaN()) {
                val r = Math.toRadians(p.angle)
                val dx = p.w * sp.px / 2; val dy = p.h * sp.py / 2
                return Pair(p.cx + dx * cos(r) - dy * sin(r), p.cy + dx * sin(r) + dy * cos(r))
            }
            // u moves along the long axis between points half a height in from each end: w=1,
            // h=0.2, u=1 at angle 0 gives cx+0.4.
            val d = (p.w - p.h) / 2
            val r = Math.toRadians(p.angle)
            return Pair(p.cx + sp.u * d * cos(r), p.cy + sp.u * d * sin(r))
        }

        // Screw ids equal their index in screws, so tap(id) can look them up directly. Without a
        // level queue, box colours follow the first appearance of each screw colour. The four
        // booster kinds default to zero before the level's values override them.
        fun start(level: BoxLevel): BoxState {
            val planks = level.planks.mapIndexed { i, ps ->
                BoxPlank(i, ps.id, ps.cx, ps.cy, ps.w, ps.h, ps.angle, ps.z, ps.shape)
            }
            val screws = ArrayList<BoxScrew>()
            level.planks.forEachIndexed { pi, ps ->
                for (sp in ps.screws) {
                    val pos = screwPos(planks[pi], sp)
                    screws.add(BoxScrew(screws.size, pi, sp.c, pos.first, pos.second, sp.kind,
                        sp.by, sp.keyId, sp.fuse, sp.kind == ScrewKind.ICE))
                }
            }
            val queue = level.queue ?: screws.map { it.c }.distinct()
            val boosters = HashMap<String, Int>().apply {
                put("undo", 0); put("slot", 0); put("hammer", 0); put("drill", 0)
                putAll(level.boosters)
            }
            val s = BoxState(planks, screws, ArrayList(queue), ArrayList(), ArrayList(),
                level.reserve, level.openBoxes, boosters, ArrayList())
            s.initBoxes()
            return s
        }

        // Ray-casting test against the polygon in BoxShapes.table, scaled by half width and
        // height; a shape missing from the table counts as outside. With pad above zero, a point
        // within pad of an edge also counts.
        private fun inShape(p: BoxPlank, lx: Double, ly: Double, pad: Double): Boolean {
            val pts = BoxShapes.table[p.shape ?: return false] ?: return false
            val n = pts.size / 2
            val hw = p.w / 2; val hh = p.h / 2
            var inside = false
            var j = n - 1
            var dmin = 1e9
            for (i in 0 until n) {
                val x1 = pts[i * 2] * hw; val y1 = pts[i * 2 + 1] * hh
                val x2 = pts[j * 2] * hw; val y2 = pts[j * 2 + 1] * hh
                // The crossing test runs only when the edge spans ly, so y2 - y1 is never zero in
                // the division.
                if ((y1 > ly) != (y2 > ly) && lx < (x2 - x1) * (ly - y1) / (y2 - y1) + x1) inside = !inside
                if (pad > 0) dmin = minOf(dmin, segDist(lx, ly, x1, y1, x2, y2))
                j = i
            }
            return inside || (pad > 0 && dmin <= pad)
        }

        // The projection t is clamped to the segment; a zero-length segment leaves t at 0, giving
        // the distance to a.
        private fun segDist(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            var t = 0.0
            if (len2 > 0) t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
            return Math.hypot(px - (ax + t * dx), py - (ay + t * dy))
        }

        fun inPlank(p: BoxPlank, x: Double, y: Double, pad: Double): Boolean {
            // Rotates the point by minus the plank angle into the plank's frame; rectangles then
            // compare against half width and height grown by pad.
            val r = -Math.toRadians(p.angle)
            val lx = (x - p.cx) * cos(r) - (y - p.cy) * sin(r)
            val ly = (x - p.cx) * sin(r) + (y - p.cy) * cos(r)
            return if (p.shape != null) inShape(p, lx, ly, pad)
            else (abs(lx) <= p.w / 2 + pad && abs(ly) <= p.h / 2 + pad)
        }
    }

    private fun remainingOf(c: Int) =
        screws.count { it.c == c && (it.loc == ScrewLoc.BOARD || it.loc == ScrewLoc.RES) }

    /**
     * A box wants every remaining screw of its colour, capped at BOX_SIZE: with n=1 and two left
     * it targets 3 if BOX_SIZE allows, so it closes early when the colour runs out.
     */
    fun boxTarget(b: OpenBox) = (b.n + remainingOf(b.c)).coerceAtMost(BoxWorld.BOX_SIZE)

    /**
     * Only a higher plank still present, containing the point with a 0.012 margin and held by at
     * least two board screws, covers; a plank on one screw covers nothing.
     */
    fun covered(s: BoxScrew): Boolean {
        val plank = planks[s.plank]
        return planks.any {
            it.z > plank.z && !it.gone && inPlank(it, s.x, s.y, 0.012) &&
                screws.count { sc -> sc.plank == it.idx && sc.loc == ScrewLoc.BOARD } >= 2
        }
    }

    fun initBoxes() = refill(null)
    fun boosterCount(kind: String) = boosters[kind] ?: 0

    fun tappableIds(): List<Int> = if (status != BoxStatus.PLAYING) emptyList() else
        screws.filter { it.loc == ScrewLoc.BOARD && !covered(it) && !lockedByKey(it) }.map { it.id }

    /**
     * Unknown or off-board ids return no events, covered or locked ones a single Blocked. The
     * snapshot comes before any change, so undo returns to the pre-tap state.
     */
    fun tap(id: Int): List<BoxEvent> {
        val ev = ArrayList<BoxEvent>()
        val s = screws.getOrNull(id) ?: return ev
        if (s.loc != ScrewLoc.BOARD || status != BoxStatus.PLAYING) return ev
        if (covered(s) || lockedByKey(s)) { ev.add(BoxEvent.Blocked(id)); return ev }
        history.add(copyForHistory()); taps++
        when {
            // An iced screw only loses its ice on this tap; settle is skipped because nothing left
            // the board.
            s.iced -> { s.iced = false; ev.add(BoxEvent.IceBreaks(id)); fuseTick(ev, id) }
            s.kind == ScrewKind.KEY -> {
                // The keyId unlocks screws whose by matches it, through lockedByKey.
                s.loc = ScrewLoc.GONE; keysTaken.add(s.keyId ?: "")
                ev.add(BoxEvent.KeyTaken(id, s.keyId ?: "")); fuseTick(ev, id); settle(ev)
            }
            else -> { place(s, ev); if (status == BoxStatus.PLAYING) { fuseTick(ev, id); settle(ev) } }
        }
        return ev
    }

    /**
     * Nothing happens when the level is over or no charge of kind is left. Unlike taps, boosters
     * never tick bomb fuses.
     */
    fun useBooster(kind: String, arg: Int = -1): List<BoxEvent> {
        val ev = ArrayList<BoxEvent>()
        if (status != BoxStatus.PLAYING || boosterCount(kind) <= 0) return ev
        when (kind) {
            "hammer" -> {
                // Removes every board screw of the plank and records keys as taken; the plank
                // falls in settle.
                val p = planks.getOrNull(arg) ?: return ev
                if (p.gone) return ev
                history.add(copyForHistory()); boosters["hammer"] = boosterCount("hammer") - 1; used++
                for (s in screws) if (s.plank == p.idx && s.loc == ScrewLoc.BOARD) {
                    s.loc = ScrewLoc.GONE; ev.add(BoxEvent.ScrewGone(s.id))
                    if (s.kind == ScrewKind.KEY) keysTaken.add(s.keyId ?: "")
                }
                ev.add(BoxEvent.Hammer(p.idx))
            }
            // DRILL (Шуруповёрт)
            "drill" -> {
                // Bad ids and screws off the board return before any charge is spent.
                if (arg !in 0 until screws.size) return ev
                val target = screws[arg]
                if (target.loc != ScrewLoc.BOARD) return ev
                history.add(copyForHistory())
                boosters["drill"] = boosterCount("drill") - 1
                used++
                target.loc = ScrewLoc.GONE
                ev.add(BoxEvent.ScrewGone(target.id))
                if (target.kind == ScrewKind.KEY) keysTaken.add(target.keyId ?: "") // чтоб замок сошёл
            }
            "undo" -> {
                if (history.isEmpty()) return ev
                val left = boosterCount("undo") - 1
                restoreFrom(history.removeAt(history.size - 1))
                // The restore gives back the other boosters spent since the snapshot, but Undo's own
                // count is kept across it, less this charge; used++ comes after it too.
                boosters["undo"] = left; used++
                ev.add(BoxEvent.Undone)
                return ev
            }
            "slot" -> { history.add(copyForHistory()); boosters["slot"] = boosterCount("slot") - 1; reserveMax++; used++; ev.add(BoxEvent.SlotAdded(reserveMax)); return ev }
            else -> return ev
        }
        // Hammer and drill reach settle so emptied planks fall and the win check runs.
        settle(ev)
        return ev
    }

    private fun place(s: BoxScrew, ev: MutableList<BoxEvent>) {
        // boxSlot records n before the increment, and ToBox carries the box's list position.
        val bi = boxes.indexOfFirst { it.c == s.c && it.n < boxTarget(it) }
        if (bi >= 0) {
            s.loc = ScrewLoc.BOX; s.boxUid = boxes[bi].uid; s.boxSlot = boxes[bi].n
            ev.add(BoxEvent.ToBox(s.id, bi, boxes[bi].n)); boxes[bi].n++
        } else if (reserve.size < reserveMax) {
            s.loc = ScrewLoc.RES; reserve.add(s.id)
            ev.add(BoxEvent.ToReserve(s.id, reserve.size - 1)); peak = maxOf(peak, reserve.size)
        } else {
            status = BoxStatus.LOST; reason = "reserve"; ev.add(BoxEvent.Lost("reserve"))
        }
    }

    /**
     * Each board bomb except the tapped screw loses one fuse point; at zero the level is lost and
     * the loop stops, so later bombs keep their fuse. Fuse 1 becomes 0, emitting Fuse then Lost.
     */
    private fun fuseTick(ev: MutableList<BoxEvent>, exceptId: Int) {
        for (b in screws) if (b.kind == ScrewKind.BOMB && b.loc == ScrewLoc.BOARD && b.id != exceptId) {
            b.fuse--
            ev.add(BoxEvent.Fuse(b.id, b.fuse))
            if (b.fuse <= 0) { status = BoxStatus.LOST; reason = "bomb"; ev.add(BoxEvent.Lost("bomb")); break }
        }
    }

    private fun lockedByKey(s: BoxScrew) = s.by != null && s.by !in keysTaken

    /**
     * Pulls colours from the front of the queue until openBoxes are open; with ev null, as at
     * start, no events are emitted.
     */
    private fun refill(ev: MutableList<BoxEvent>?) {
        while (boxes.size < openBoxes && queue.isNotEmpty()) {
            val box = OpenBox(queue.removeAt(0), 0, nextUid++)
            boxes.add(box)
            ev?.add(BoxEvent.BoxEnters(boxes.size - 1, box.c, box.uid))
        }
    }

    private fun settle(ev: MutableList<BoxEvent>) {
        for (p in planks) if (!p.gone && screws.none { it.plank == p.idx && it.loc == ScrewLoc.BOARD }) {
            p.gone = true; ev.add(BoxEvent.PlankFalls(p.idx))
        }
        var bi = 0
        while (bi < boxes.size) {
            val b = boxes[bi]
            // n > 0 stops an empty box from closing when its colour has nothing left and its
            // target is 0. BoxClosed carries the index before removal.
            if (b.n >= boxTarget(b) && b.n > 0) {
                ev.add(BoxEvent.BoxClosed(bi)); boxes.removeAt(bi); closed++; refill(ev)
                // перенести подходящие шурупы из резерва в открытые коробки
                for (sid in ArrayList(reserve)) {
                    // The loop walks a copy so reserve.remove can run inside it; boxes just opened
                    // by refill can take reserve screws at once.
                    val sc = screws[sid]
                    val ti = boxes.indexOfFirst { it.c == sc.c && it.n < boxTarget(it) }
                    if (ti >= 0) {
                        reserve.remove(sid); sc.loc = ScrewLoc.BOX
                        sc.boxUid = boxes[ti].uid; sc.boxSlot = boxes[ti].n
                        ev.add(BoxEvent.ResToBox(sid, ti, boxes[ti].n)); boxes[ti].n++
                    }
                }
                ev.add(BoxEvent.ReserveRepack(ArrayList(reserve)))
                // после переноса проверка коробок начинается заново
                bi = 0
            } else bi++
        }
        // Won when every screw is in a box or gone.
        if (screws.none { it.loc == ScrewLoc.BOARD || it.loc == ScrewLoc.RES }) {
            status = BoxStatus.WON; ev.add(BoxEvent.Won)
        }
    }

    /**
     * A bomb loss cannot be continued, nor a loss with no snapshot.
     */
    fun canContinueAfterLoss() = status == BoxStatus.LOST && reason == "reserve" && history.isNotEmpty()

    fun continueAfterLoss(): List<BoxEvent> {
        val ev = ArrayList<BoxEvent>()
        if (!canContinueAfterLoss()) return ev
        // Returns to the state before the losing move, then adds one reserve slot and counts it in
        // used.
        restoreFrom(history.removeAt(history.size - 1))
        status = BoxStatus.PLAYING; reason = ""; reserveMax++; used++
        ev.add(BoxEvent.Undone); ev.add(BoxEvent.SlotAdded(reserveMax))
        return ev
    }

    /**
     * Three stars need no boosters or continues and a reserve peak of at most 2, two allow one and
     * a peak up to 4, any other win gets one.
     */
    fun stars(): Int = if (status != BoxStatus.WON) 0 else when {
        used == 0 && peak <= 2 -> 3; used <= 1 && peak <= 4 -> 2; else -> 1
    }

    /**
     * Per screw a location letter, 'i' if iced and the fuse for bombs, then box colours and
     * counts, queue length, sorted keys and reserve ids sorted by colour then id. Sorting makes
     * key pickup and reserve order irrelevant; box uids, boosters, reserveMax and counters are
     * left out.
     */
    fun key(): String {
        val sb = StringBuilder(screws.size * 2 + 40)
        for (s in screws) {
            sb.append(when (s.loc) { ScrewLoc.BOARD -> 'b'; ScrewLoc.BOX -> 'x'; ScrewLoc.RES -> 'r'; ScrewLoc.GONE -> 'g' })
            if (s.iced) sb.append('i'); if (s.kind == ScrewKind.BOMB) sb.append(s.fuse)
        }
        sb.append('|')
        for (b in boxes) { sb.append(b.c).append(':').append(b.n).append(',') }
        sb.append('|').append(queue.size).append('|').append(keysTaken.sorted().joinToString(","))
        sb.append('|')
        for (i in reserve.sortedWith(compareBy({ screws[it].c }, { it }))) sb.append(i).append(',')
        return sb.toString()
    }

    fun copyForHistory(): BoxState {
        val np = planks.map { it.copy() }; val ns = screws.map { it.copy() }
        // Boxes are rebuilt so later n++ on live boxes cannot change the snapshot; the copy's own
        // history starts empty.
        val nq = ArrayList(queue); val nb = boxes.map { OpenBox(it.c, it.n, it.uid) }
        val nbo = ArrayList(nb)
        val nr = ArrayList(reserve); val nboost = HashMap(boosters); val nk = ArrayList(keysTaken)
        val s = BoxState(np, ns, nq, nbo, nr, reserveMax, openBoxes, nboost, nk)
        s.nextUid = nextUid; s.closed = closed; s.taps = taps; s.peak = peak
        s.used = used; s.status = status; s.reason = reason
        return s
    }
    /**
     * Writes values back into the existing plank and screw objects rather than replacing them, so
     * indices must match, as they do for snapshots of this state. Boosters are overwritten too,
     * which is why undo saves its own count first.
     */
    private fun restoreFrom(h: BoxState) {
        for (i in planks.indices) planks[i].gone = h.planks[i].gone
        for (i in screws.indices) {
            screws[i].loc = h.screws[i].loc; screws[i].fuse = h.screws[i].fuse
            screws[i].iced = h.screws[i].iced; screws[i].boxUid = h.screws[i].boxUid
            screws[i].boxSlot = h.screws[i].boxSlot
        }
        queue.clear(); queue.addAll(h.queue)
        boxes.clear(); boxes.addAll(h.boxes.map { OpenBox(it.c, it.n, it.uid) })
        reserve.clear(); reserve.addAll(h.reserve)
        reserveMax = h.reserveMax
        keysTaken.clear(); keysTaken.addAll(h.keysTaken)
        nextUid = h.nextUid; closed = h.closed; taps = h.taps; peak = h.peak; used = h.used
        status = h.status; reason = h.reason
        boosters.clear(); boosters.putAll(h.boosters)
    }
}
