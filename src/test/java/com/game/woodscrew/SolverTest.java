/*
 * Checks classic mode from JSON to solution. Levels.parse builds LevelSpecs, topology maps planks
 * and crossings to holes, and Solver searches BoardRules for a move list. solve runs one level
 * with an empty tray, the default state limit and an abort that never fires. Small hand-built
 * BoardRules pin down single rules.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Classic mode rules: Levels.parse and the pack, Solver and BoardRules on small boards, the generator. */
@RunWith(RobolectricTestRunner.class)
public class SolverTest {
    static List<Integer> locks(Integer... planks) {
        return Arrays.asList(planks);
    }

    static SolveResult solve(LevelSpec spec) {
        LevelTopology t = LevelSpecKt.topology(spec);
        return Solver.INSTANCE.solve(t.rules(spec.getTray()), t.getScrewAtHole(), Collections.emptyList(), 0L,
                Solver.DEFAULT_MAX_STATES, () -> false);
    }

    static List<SolverMove> moves(SolveResult r) {
        // The result's text is the failure message, so a wrong outcome names itself.
        assertTrue(String.valueOf(r), r instanceof SolveResult.Solved);
        return ((SolveResult.Solved) r).getMoves();
    }

    @Test
    public void parseReadsFieldsClampsAndFallsBackThenTopologyMapsTheCrossings() {
        List<LevelSpec> l = Levels.INSTANCE.parse("{\"levels\": ["
                + "{\"id\": \"a\", \"name\": \"A\", \"tray\": 9, \"margin\": -3, \"thick\": 0.1, \"par\": 5, \"planks\": ["
                + "{\"id\": \"h0\", \"o\": \"H\", \"pos\": 0.5, \"from\": 0.1, \"to\": 0.9, \"kind\": \"numbered\", \"n\": 2},"
                + "{\"id\": \"v0\", \"o\": \"x\", \"pos\": 0.5, \"from\": 0, \"to\": 1, \"kind\": \"letter\", \"label\": \"B\"},"
                + "{\"id\": \"v1\", \"o\": \"V\", \"pos\": 0.7, \"from\": 0, \"to\": 1, \"kind\": \"odd\"}],"
                + "\"screws\": [{\"at\": [\"h0\", \"v0\"], \"c\": 3}], \"holes\": [{\"at\": [\"h0\", \"v1\"], \"c\": 1}]},"
                + "{\"id\": \"b\", \"tray\": 1, \"margin\": 40, \"planks\": []}]}");
        LevelSpec a = l.get(0);
        assertEquals("A", a.getName());
        // Out-of-range values are clamped: tray 9 becomes 4 and level b's 1 becomes 2, while
        // margin -3 becomes 0 and b's 40 becomes 20.
        assertEquals(4, a.getTray());
        assertEquals(0, a.getMargin());
        assertEquals(0.1f, a.getThick(), 1e-6f);
        assertEquals(5, a.getPar());
        assertEquals(new PlankSpec("h0", true, 0.5f, 0.1f, 0.9f, PlankKind.NUMBERED, 2, "2"), a.getPlanks().get(0));
        // An o of x, like V, gives a vertical plank, and an unknown kind such as odd below falls
        // back to NORMAL with no label.
        assertEquals(new PlankSpec("v0", false, 0.5f, 0f, 1f, PlankKind.LETTER, 0, "B"), a.getPlanks().get(1));
        assertEquals(new PlankSpec("v1", false, 0.7f, 0f, 1f, PlankKind.NORMAL, 0, null), a.getPlanks().get(2));
        assertEquals(Collections.singletonList(new CrossSpec("h0", "v0", 3)), a.getScrews());
        assertEquals(Collections.singletonList(new CrossSpec("h0", "v1", 1)), a.getHoleColors());
        LevelSpec b = l.get(1);
        assertEquals(2, b.getTray());
        assertEquals(20, b.getMargin());
        assertNull(b.getThick());
        assertEquals("", b.getName());
        assertEquals(0, b.getPar());
        assertTrue(b.getScrews().isEmpty() && b.getHoleColors().isEmpty());

        LevelTopology t = LevelSpecKt.topology(a);
        assertEquals(3, t.getNPlanks());
        // Screws come before holes: the screw at h0 x v0 locks planks 0 and 1, and the hole at h0
        // x v1 locks planks 0 and 2.
        assertEquals(Arrays.asList(locks(0, 1), locks(0, 2)), t.getHoleLocks());
        // Hole 0 holds a colour-3 screw and hole 1 none, while hole 1 alone requires colour 1, so
        // -1 stands for no value in both arrays; plankOrder carries h0's number 2 and 0 elsewhere.
        assertEquals("[3, -1]", Arrays.toString(t.getScrewAtHole()));
        assertEquals("[-1, 1]", Arrays.toString(t.getHoleReq()));
        assertEquals("[2, 0, 0]", Arrays.toString(t.getPlankOrder()));
    }

    @Test
    public void everyPackLevelIsSolvableInItsPar() {
        List<LevelSpec> all = Levels.INSTANCE.all(RuntimeEnvironment.getApplication());
        assertTrue(all.size() >= 5);
        // Each level id is the message, so a failure names the level whose par is off.
        for (LevelSpec s : all) assertEquals(s.getId(), s.getPar(), moves(solve(s)).size());
    }

    @Test
    public void trayCapacityDecidesWhetherAFullPlankCanBeCleared() {
        List<List<Integer>> holes = Arrays.asList(locks(0), locks(0), locks(0));
        int[] hc = {0, 1, 2};
        // Three holes all lock the single plank 0, and hole i starts with a screw of colour i; the
        // last argument, the tray size, is 3 here and 2 below.
        BoardRules three = BoardRules.Companion.of(holes, 1, new int[] {0}, new int[] {-1, -1, -1}, 3);
        List<SolverMove> m = moves(Solver.INSTANCE.solve(three, hc, Collections.emptyList(), 0L, 1000, () -> false));
        assertEquals(Arrays.asList(new SolverMove(0, 0, null, null, 0), new SolverMove(1, 1, null, null, 1),
                new SolverMove(2, 2, null, null, 2)), m);
        BoardRules two = BoardRules.Companion.of(holes, 1, new int[] {0}, new int[] {-1, -1, -1}, 2);
        // With room for only two, the solver returns Unsolvable, which is distinct from the
        // Unknown of an aborted search.
        assertSame(SolveResult.Unsolvable.INSTANCE,
                Solver.INSTANCE.solve(two, hc, Collections.emptyList(), 0L, 1000, () -> false));
        // The search is dropped when the caller's abort says so.
        assertSame(SolveResult.Unknown.INSTANCE,
                Solver.INSTANCE.solve(three, hc, Collections.emptyList(), 0L, 1000, () -> true));
    }

    @Test
    public void aHoleTakesOnlyItsColourSoTheTrayScrewMustFillItFirst() {
        // Hole 0 holds the plank with a colour-1 screw; hole 1 lies off the plank and takes colour 0 only.
        BoardRules r = BoardRules.Companion.of(Arrays.asList(locks(0), locks()), 1, new int[] {0}, new int[] {-1, 0}, 1);
        // The tray of one already holds the colour-0 screw, so that screw must go into hole 1
        // before the colour-1 screw can take its place in the tray.
        List<SolverMove> m = moves(Solver.INSTANCE.solve(r, new int[] {1, -1}, Collections.singletonList(0), 0L, 1000,
                () -> false));
        assertEquals(Arrays.asList(new SolverMove(0, null, 1, 0, null), new SolverMove(1, 0, null, null, 0)), m);
    }

    @Test
    public void aNumberedPlankWaitsForTheLowerNumbers() {
        // Plank 0 is number 2, plank 1 number 1; hole i holds plank i.
        BoardRules r = BoardRules.Companion.of(Arrays.asList(locks(0), locks(1)), 2, new int[] {2, 1}, new int[] {-1, -1}, 2);
        // Reading bit i of the first mask as plank i still held, and the result as the planks that
        // drop: free plank 1, numbered 1, drops; plank 0, numbered 2, waits while plank 1 is held;
        // and with neither held, both drop.
        assertEquals(0b10L, r.settle(0b01L, 0L));
        assertEquals(0L, r.settle(0b10L, 0L));
        assertEquals(0b11L, r.settle(0L, 0L));
    }

    @Test
    public void generatedBoardsAreRepeatableSolvableInParAndGrowHarder() {
        LevelSpec first = null;
        for (int i : new int[] {6, 40, 81}) {
            LevelSpec s = LevelGenerator.INSTANCE.generate(i);
            // The same index must give an equal spec, so the generation depends only on the index.
            assertEquals(s, LevelGenerator.INSTANCE.generate(i));
            assertTrue(s.getTray() >= 2 && s.getTray() <= 4);
            assertEquals(s.getPar(), moves(solve(s)).size());
            // Levels 40 and 81 are each compared only with level 6: each must have a higher par
            // and no fewer planks.
            if (first == null) first = s;
            else assertTrue(s.getPar() > first.getPar() && s.getPlanks().size() >= first.getPlanks().size());
        }
    }
}
