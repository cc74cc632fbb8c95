/*
 * Searches breadth-first for screw moves that bring a board to rules.fullMask. Each state packs
 * hole colours, tray contents and the mask from rules.settle into a byte Key. The states list
 * serves as the queue, with parallel parent and move-code arrays and a map from Key to index that
 * drops repeats. Colours no hole requires collapse to one wildcard so equivalent boards merge.
 * Once a completing state is pushed, replay follows the parent chain and re-applies the moves to
 * the real starting colours.
 */
package com.game.woodscrew

object Solver {

    /**
     * Cap on stored states; past it solve returns Unknown rather than Unsolvable.
     */
    const val DEFAULT_MAX_STATES = 250_000

    /**
     * Caches the content hash once; equality tests that hash before comparing bytes.
     */
    class Key(val bytes: ByteArray) {
        private val hash = bytes.contentHashCode()
        override fun equals(other: Any?): Boolean =
            other is Key && hash == other.hash && bytes.contentEquals(other.bytes)
        override fun hashCode() = hash
    }

    /**
     * Wildcard colour for screws that no hole requires; it must fit in a signed byte for
     * encodeState.
     */
    private const val ANY = 99
    private const val HOLE_TO_HOLE = 0
    private const val HOLE_TO_TRAY = 1
    private const val TRAY_TO_HOLE = 2

    fun solve(
        rules: BoardRules,
        holeColors: IntArray,
        tray: List<Int>,
        removedMask: Long,
        maxStates: Int = DEFAULT_MAX_STATES,
        abort: () -> Boolean = { false },
    ): SolveResult {
        val nHoles = rules.nHoles
        val cap = rules.trayCap
        val reqColors = rules.holeReq.filter { it >= 0 }.toSet()
        // Example: with hole requirements {2, 5}, colour 7 becomes ANY while 2 and -1 (empty) are
        // unchanged.
        fun norm(x: Int) = if (x >= 0 && x !in reqColors) ANY else x

        val sCol = IntArray(nHoles) { norm(holeColors[it]) }
        val sTr = tray.map { norm(it) }
        var rootMask = 0L
        // Bit i set means hole i holds a screw; an already complete root yields an empty solution.
        for (i in 0 until nHoles) if (sCol[i] >= 0) rootMask = rootMask or (1L shl i)
        rootMask = rules.settle(rootMask, removedMask)
        if (rootMask == rules.fullMask) return SolveResult.Solved(emptyList())

        val tailLen = 8
        val totalLen = nHoles + cap + tailLen

        val states = ArrayList<Key>()
        // Indexed like states: parent holds the predecessor (-1 for the root) and mvCode the move
        // that reached it; both double when full.
        var parent = IntArray(1024)
        var mvCode = IntArray(1024)
        val seen = HashMap<Key, Int>()
        run {
            val k = encodeState(totalLen, nHoles, cap, sCol, sTr, rootMask)
            states.add(k); parent[0] = -1; mvCode[0] = 0; seen[k] = 0
        }

        var found = -1
        var head = 0
        val colBuf = IntArray(nHoles)

        // Records a new state reached from `head`; returns true when it completes the board.
        @Suppress("LongParameterList")
        fun pushState(
            removedBefore: Long,
            kind: Int, from: Int, to: Int, screw: Int,
            colors: IntArray, tray: List<Int>, occupied: Long,
        ): Boolean {
            // Every pushed state stores its mask after settling, as the root does.
            val removed = rules.settle(occupied, removedBefore)
            val key = encodeState(totalLen, nHoles, cap, colors, tray, removed)
            // Duplicate keys are dropped, so each distinct state is queued and expanded at most
            // once.
            if (seen.containsKey(key)) return false
            val newIdx = states.size
            states.add(key)
            if (newIdx >= parent.size) {
                parent = parent.copyOf(parent.size * 2); mvCode = mvCode.copyOf(mvCode.size * 2)
            }
            parent[newIdx] = head
            mvCode[newIdx] = code(kind, from, to, screw)
            seen[key] = newIdx
            // Being breadth-first, the first completing state pushed needs as few moves as any
            // completing state the search reaches.
            return removed == rules.fullMask
        }

        while (head < states.size) {
            if (states.size > maxStates) return SolveResult.Unknown
            // abort is polled only when the low eight bits of head are zero, e.g. heads 0, 256,
            // 512.
            if ((head and 0xFF) == 0 && abort()) return SolveResult.Unknown
            val src = states[head]
            val b = src.bytes
            var occupied = 0L
            for (i in 0 until nHoles) {
                colBuf[i] = b[i].toInt()
                if (colBuf[i] >= 0) occupied = occupied or (1L shl i)
            }
            val tr = ArrayList<Int>(cap)
            for (i in 0 until cap) { val c = b[nHoles + i].toInt(); if (c >= 0) tr.add(c) }
            var removed = 0L
            // Rebuilds the mask least significant byte first; masking with 0xFF stops a negative
            // byte from sign-extending into higher bits.
            for (i in 0 until tailLen) removed = removed or ((b[nHoles + cap + i].toLong() and 0xFFL) shl (8 * i))

            if (found < 0) holeMoves@ for (from in 0 until nHoles) {
                val col = colBuf[from]
                if (col < 0) continue
                // Occupied mask without the source hole, shared by every destination tried below.
                val baseFrom = occupied and (1L shl from).inv()
                for (to in 0 until nHoles) {
                    if (colBuf[to] >= 0) continue
                    val req = rules.holeReq[to]
                    if (req >= 0 && req != col) continue
                    val nc = colBuf.copyOf(); nc[from] = -1; nc[to] = col
                    if (pushState(removed, HOLE_TO_HOLE, from, to, col, nc, tr, baseFrom or (1L shl to))) {
                        // pushState appended the completing state last, so its index is
                        // states.size - 1.
                        found = states.size - 1; break@holeMoves
                    }
                }
                // A screw sent to the tray goes at the end, so tray order is part of the state.
                if (tr.size < cap) {
                    val nc = colBuf.copyOf(); nc[from] = -1
                    val nt = ArrayList<Int>(tr.size + 1).apply { addAll(tr); add(col) }
                    if (pushState(removed, HOLE_TO_TRAY, from, 0, col, nc, nt, baseFrom)) {
                        found = states.size - 1; break@holeMoves
                    }
                }
            }

            if (found < 0) {
                var prev = -2
                removes@ for (idx in 0 until tr.size) {
                    val c = tr[idx]
                    // Removing either of two adjacent equal entries gives the same list, e.g. [3,
                    // 3, 5] gives [3, 5] at index 0 or 1, so the second is skipped.
                    if (c == prev) continue
                    prev = c
                    val rest = ArrayList(tr).apply { removeAt(idx) }
                    for (to in 0 until nHoles) {
                        if (colBuf[to] >= 0) continue
                        val req = rules.holeReq[to]
                        if (req >= 0 && req != c) continue
                        val nc = colBuf.copyOf(); nc[to] = c
                        if (pushState(removed, TRAY_TO_HOLE, 0, to, c, nc, rest, occupied or (1L shl to))) {
                            found = states.size - 1; break@removes
                        }
                    }
                }
            }
            if (found >= 0) break
            head++
        }
        if (found < 0) return SolveResult.Unsolvable
        return SolveResult.Solved(replay(found, parent, mvCode, holeColors, tray, reqColors))
    }

    // Layout: hole colours, then tray slots (-1 when empty), then the 8 bytes of the settled mask.
    private fun encodeState(
        totalLen: Int, nHoles: Int, cap: Int,
        colors: IntArray, tray: List<Int>, mask: Long,
    ): Key {
        val b = ByteArray(totalLen)
        for (i in 0 until nHoles) b[i] = colors[i].toByte()
        for (i in 0 until cap) b[nHoles + i] = (if (i < tray.size) tray[i] else -1).toByte()
        for (i in 0 until 8) b[nHoles + cap + i] = (mask ushr (8 * i)).toByte()
        return Key(b)
    }

    // Packs a move as kind | from | to | screw + 1, one byte each.
    private fun code(kind: Int, from: Int, to: Int, screw: Int) =
        (kind shl 24) or ((from and 0xFF) shl 16) or ((to and 0xFF) shl 8) or ((screw + 1) and 0xFF)

    /**
     * Collects move codes from found back to the root and reverses them. It then re-applies them
     * to the unnormalised start, so each SolverMove carries real colours and tray indices.
     */
    @Suppress("LongParameterList")
    private fun replay(
        found: Int, parent: IntArray, mvCode: IntArray,
        startHoles: IntArray, startTray: List<Int>, reqColors: Set<Int>,
    ): List<SolverMove> {
        val codes = ArrayList<Int>()
        var c = found
        while (parent[c] >= 0) { codes.add(mvCode[c]); c = parent[c] }
        codes.reverse()

        val cols = startHoles.copyOf()
        val tr = startTray.toMutableList()
        val out = ArrayList<SolverMove>(codes.size)
        for (m in codes) {
            val kind = m ushr 24
            val from = (m shr 16) and 0xFF
            val to = (m shr 8) and 0xFF
            val screw = (m and 0xFF) - 1
            when (kind) {
                HOLE_TO_HOLE -> {
                    val col = cols[from]; cols[from] = -1; cols[to] = col
                    out += SolverMove(col, from, to, null, null)
                }
                HOLE_TO_TRAY -> {
                    val col = cols[from]; cols[from] = -1; tr.add(col)
                    out += SolverMove(col, from, null, null, tr.size - 1)
                }
                else -> {
                    // A wildcard takes the first tray screw whose colour no hole requires; when no
                    // index is found, index 0 is used.
                    val idx = if (screw == ANY) tr.indexOfFirst { it !in reqColors }.coerceAtLeast(0)
                    else tr.indexOf(screw).coerceAtLeast(0)
                    val col = tr.removeAt(idx); cols[to] = col
                    out += SolverMove(col, null, to, idx, null)
                }
            }
        }
        return out
    }
}
