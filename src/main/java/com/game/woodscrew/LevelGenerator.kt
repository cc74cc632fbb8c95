/*
 * Builds boards deterministically from a level index. params turns the index into difficulty
 * settings. solve builds up to MAX_TRIES candidate boards from seeded randoms and runs Solver on
 * each. build takes evenly spaced lines from template, keeps the planks whose spans meet, and
 * turns the crossings into screws and coloured holes. Results sit in cache behind the synchronized
 * generate, so each index is solved at most once per process.
 */
package com.game.woodscrew

import kotlin.random.Random

/**
 * Boards for level indices past the shipped pack: plank lines from a [LayoutTemplate], a hole at
 * every [Cross], screws and required colours as [DiffParams] asks, kept only once [Solver] solves
 * them. Positions are fractions of the board (0..1). The same index always gives the same board.
 */
object LevelGenerator {
    private const val MAX_TRIES = 16
    private const val MAX_STATES = 100_000
    // Boards are solved once per index; a restart or retry reuses them.
    private val cache = HashMap<Int, LevelSpec>()

    /**
     * Each setting grows or shrinks stepwise and then holds at its cap. colorCount reaches 5 at
     * index 60, minMoves reaches 9 at 75, marginMoves falls to 2 at 100, and layoutComplexity
     * reaches 4 at 45. Worked example: index 45 gives 4 colours, minMoves 7, margin 5, complexity
     * 4 and one screw per plank.
     */
    private fun params(index: Int) = DiffParams(
        colorCount = (2 + index / 20).coerceAtMost(5),
        minMoves = (4 + index / 15).coerceAtMost(9),
        marginMoves = (6 - index / 25).coerceAtLeast(2),
        layoutComplexity = (1 + index / 15).coerceAtMost(4),
        screwsPerPlank = if (index >= 60) 2 else 1
    )

    /**
     * Tries seeds in turn: the first board whose shortest solution reaches minMoves wins, else the
     * one with the longest. par is that shortest solution's length.
     */
    @Synchronized
    fun generate(index: Int): LevelSpec = cache.getOrPut(index) { solve(index) }

    private fun solve(index: Int): LevelSpec {
        val p = params(index)
        var best: LevelSpec? = null
        for (attempt in 0 until MAX_TRIES) {
            // The seed depends only on index and attempt, so a rebuild repeats the same sequence
            // of candidates. Index 3, attempt 2 uses seed 3029.
            val spec = build(index, p, Random(index * 1009 + attempt))
            val topo = spec.topology()
            val result = Solver.solve(topo.rules(spec.tray), topo.screwAtHole, emptyList(), 0L, MAX_STATES)
            // Any result other than Solved discards this candidate and moves to the next seed.
            val moves = (result as? SolveResult.Solved)?.moves ?: continue
            // A zero-move solution means the board is already solved at the start, so it is
            // rejected.
            if (moves.isEmpty()) continue
            val solved = spec.copy(par = moves.size)
            if (moves.size >= p.minMoves) return solved
            // Among short solutions the longest is kept; on a tie the earlier seed wins.
            if (best == null || moves.size > best.par) best = solved
        }
        // If all 16 seeds fail, error throws IllegalStateException out of generate, and nothing is
        // cached.
        return best ?: error("no solvable board for level $index")
    }

    private fun template(complexity: Int, rnd: Random): LayoutTemplate {
        // Line counts stay between 2 and 4. Complexity 1 always gives 2 horizontal lines.
        // Complexity 4 gives 3 horizontal lines and 3 or 4 vertical ones.
        val nh = 2 + (complexity + rnd.nextInt(2)) / 3
        val nv = 2 + (complexity + 1 + rnd.nextInt(2)) / 3
        // Lines split the board evenly. With three lines they sit at 0.25, 0.5 and 0.75.
        val hLines = List(nh) { (it + 1f) / (nh + 1) }
        val vLines = List(nv) { (it + 1f) / (nv + 1) }
        // A plank runs across all lines of the other direction, or all but the first or last,
        // and a little past the end ones.
        fun span(lines: List<Float>): ClosedFloatingPointRange<Float> {
            // With 3 lines, pad is 0.0875, so a full span runs from 0.1625 to 0.8375.
            val pad = 0.35f / (lines.size + 1)
            // The first line is dropped only when there are more than two lines, with a
            // one-in-three chance. b is dropped only if at least three lines would remain, so a
            // plank always crosses at least two lines.
            val a = if (lines.size > 2 && rnd.nextInt(3) == 0) 1 else 0
            val b = lines.size - 1 - if (lines.size - a > 2 && rnd.nextInt(3) == 0) 1 else 0
            return (lines[a] - pad)..(lines[b] + pad)
        }
        return LayoutTemplate(hLines, vLines, List(nh) { span(vLines) }, List(nv) { span(hLines) })
    }

    private fun build(index: Int, p: DiffParams, rnd: Random): LevelSpec {
        val t = template(p.layoutComplexity, rnd)
        val crosses = ArrayList<Cross>()
        for (i in t.hLines.indices) for (j in t.vLines.indices) {
            // A crossing exists only where each plank's span covers the other plank's line.
            if (t.vLines[j] in t.hSpans[i] && t.hLines[i] in t.vSpans[j]) crosses.add(Cross(i, j, t.vLines[j], t.hLines[i]))
        }
        // Planks that cross nothing would fall at once, so they are left out.
        val ids = crosses.flatMap { listOf("h${it.hIdx}", "v${it.vIdx}") }.distinct()
        // Insertion order makes screw order, and with it the colour draws, follow the seed.
        val screwed = LinkedHashSet<Cross>()
        for (id in ids) {
            val on = crosses.filter { "h${it.hIdx}" == id || "v${it.vIdx}" == id }.shuffled(rnd)
            // The count includes screws already placed for crossing planks. A plank that already
            // has screwsPerPlank screws from earlier planks gets no new ones.
            for (c in on) if (on.count { it in screwed } < p.screwsPerPlank) screwed.add(c)
        }
        // More screws, but two holes at least stay empty.
        for (c in crosses) if (screwed.size < crosses.size - 2 && rnd.nextInt(2) == 0) screwed.add(c)
        // Each screw's colour is drawn independently from 0 until colorCount.
        val screws = screwed.map { CrossSpec("h${it.hIdx}", "v${it.vIdx}", rnd.nextInt(p.colorCount)) }
        // Some empty holes take only the colour of one of the screws.
        val holes = (crosses - screwed).shuffled(rnd).take((p.layoutComplexity + 1) / 2)
            .map { CrossSpec("h${it.hIdx}", "v${it.vIdx}", screws.random(rnd).color) }
        // Horizontal planks come first, then vertical ones. A line keeps its plank only if it has
        // a crossing.
        val planks = t.hLines.indices.filter { "h$it" in ids }
            .map { PlankSpec("h$it", true, t.hLines[it], t.hSpans[it].start, t.hSpans[it].endInclusive) } +
            t.vLines.indices.filter { "v$it" in ids }
                .map { PlankSpec("v$it", false, t.vLines[it], t.vSpans[it].start, t.vSpans[it].endInclusive) }
        // Complexity 1 gives a tray of 4, complexities 2 and 3 give 3, and complexity 4 gives 2.
        val tray = (4 - p.layoutComplexity / 2).coerceIn(2, 4)
        // Level 0 gets id g1. par starts at 0 and is set by solve once a solution is found.
        return LevelSpec("g${index + 1}", "", tray, p.marginMoves, null, planks, screws, holes, 0)
    }
}
