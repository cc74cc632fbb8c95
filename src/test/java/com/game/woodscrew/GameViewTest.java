/*
 * Plays classic mode on GameView by tapping computed screen points. Bottom buttons sit at quarters
 * of the width, overlay buttons are stacked below the centre, and screws, holes and tray slots are
 * tapped at their own coordinates. open builds a view on a plain activity, with a back callback
 * that counts calls in backs, and waits with looper idles and a real sleep before play. Winning
 * lines come from the view's own solutionMoves after a hint and are replayed with play. Tests
 * check the move budget, the undo stack, stored stars and levels, the loss reasons, and restart.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Classic mode played by touches on GameView. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GameViewTest {
    /** A generated level past the pack: its shortest solution has several moves. */
    private static final int GEN = 20;
    private Activity act;
    private SharedPreferences prefs;
    /**
     * Counts calls of the back callback passed to GameView; the tests expect exactly 1 after the
     * home overlay button or the top-left back control.
     */
    private int backs;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = act.getSharedPreferences("woodscrew", Context.MODE_PRIVATE);
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lets background solver threads finish and post back. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) { Thread.sleep(25); idle(20); }
        assertTrue(cond.getAsBoolean());
    }

    private GameView open(int level) throws InterruptedException {
        GameView v = new GameView(act, new SoundManager(act), level, () -> { backs++; return Unit.INSTANCE; });
        act.setContentView(v);
        // RefineSolutionTask gets its answer in before play starts.
        idle(100); Thread.sleep(200); idle(50);
        return v;
    }

    private void tap(View v, float x, float y) {
        // After the shared touch pair, 30 ms of idle lets posted responses to the tap run.
        BoxGameViewTest.tap(v, x, y);
        idle(30);
    }

    /** Bottom buttons: 0 undo, 1 restart, 2 hint. */
    private void button(GameView v, int i) { tap(v, v.getWidth() * (i + 1) / 4f, v.getHeight() - 44 * v.getDp()); }

    /** Overlay buttons, top to bottom. */
    private void overlay(GameView v, int i) { tap(v, v.getWidth() / 2f, v.getHeight() / 2f + (40 + 60 * i) * v.getDp()); }

    /**
     * The count of screws holding a tray slot; move uses it as the index of the next free slot,
     * which holds only while the tray fills from slot 0 with no gaps.
     */
    private int inTray(GameView v) {
        int n = 0;
        for (Screw s : v.getScrews()) if (s.getTraySlotId() != null) n++;
        return n;
    }

    /** Picks the screw (a hinted one is picked already), taps the target hole or the next free tray slot, lets planks fall. */
    private void move(GameView v, Screw s, Integer hole) {
        // A screw that is already selected, such as a hinted one, would be unselected by another
        // tap, so it is tapped only when it is not selected.
        if (!s.isSelected()) tap(v, s.getX(), s.getY());
        if (hole != null) tap(v, v.getHoles().get(hole).getX(), v.getHoles().get(hole).getY());
        else tap(v, v.getTraySlots().get(inTray(v)).getX(), v.getTraySlots().get(inTray(v)).getY());
        idle(1500);
    }

    private void play(GameView v, SolverMove m) {
        Screw s = null;
        // A move names its screw either by fromHole or, when that is null, by fromTrayIdx; if
        // several screws match, the last one is used.
        for (Screw c : v.getScrews())
            if (m.getFromHole() != null ? m.getFromHole().equals(c.getHoleId()) : m.getFromTrayIdx().equals(c.getTraySlotId())) s = c;
        move(v, s, m.getToHole());
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Taps tile i of the first row in the level list MainActivity shows; returns the screen it leads to. */
    private View tile(MainActivity a, int i) throws InterruptedException {
        View s = Start.screen(a);
        // Five tiles share the width less 60 dp, with 10 dp gaps; on a 411 dp screen each tile is
        // 70.2 dp wide, so tile 1's centre is at 125.3 dp across and 109.1 dp down.
        float dp = s.getResources().getDisplayMetrics().density, w = (s.getWidth() - 60 * dp) / 5;
        tap(s, 10 * dp + i * (w + 10 * dp) + w / 2, 74 * dp + w / 2);
        idle(100); Thread.sleep(200); idle(50);
        return Start.screen(a);
    }

    private Screw onBoard(GameView v) {
        // The first screw in a hole; the test fails if every screw is in the tray.
        for (Screw s : v.getScrews()) if (s.getHoleId() != null) return s;
        throw new AssertionError();
    }

    @Test
    public void playContinuesAtCurrentLevelAndWinningKeepsStars() throws Exception {
        // Stored progress of level 1 with 2 stars; opening level -1 continues at that level.
        prefs.edit().putInt("current_level", 1).putInt("total_stars", 2).commit();
        GameView v = open(-1);
        // A hint fills solutionMoves, which are copied before replay because playing changes the
        // view's list.
        button(v, 2);
        waitFor(() -> v.getHintScrewId() != null);
        int budget = v.getTotalMaxMoves();
        assertEquals(budget, v.getMovesLeft());
        boolean fellBeforeWin = false;
        int n = 0;
        for (SolverMove m : new ArrayList<>(v.getSolutionMoves())) {
            assertFalse(v.getGameWon());
            play(v, m);
            assertEquals(budget - ++n, v.getMovesLeft());
            // Records whether any plank fell while the game was not yet won; a one-move solution
            // is exempt from that check.
            for (Plank p : v.getPlanks()) fellBeforeWin |= p.isRemoved() && !v.getGameWon();
        }
        assertTrue(v.getGameWon());
        assertTrue(fellBeforeWin || v.getSolutionMoves().size() == 1);
        for (Plank p : v.getPlanks()) assertTrue(p.isRemoved());
        // The shortest solution earns three stars for level 1; the next level opens.
        assertEquals(3, prefs.getInt("stars_1", 0));
        // The three stars from this win are added to the stored 2, giving a total of 5, and
        // current_level moves on to 2.
        assertEquals(5, prefs.getInt("total_stars", 0));
        assertEquals(2, prefs.getInt("current_level", 0));
        // The third overlay button calls back once; the first then restarts the level with an
        // empty undo stack.
        overlay(v, 2);
        assertEquals(1, backs);
        overlay(v, 0);
        assertFalse(v.getGameWon());
        assertEquals(0, v.getUndoStack().size());
    }

    @Test
    public void selectLevelOpensOnlyOpenTilesAndAWinOpensTheNext() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.untilMenu(a);
        View menu = Start.screen(a);
        Screens.render(menu); // lays out its buttons
        RectF r = (RectF) field(menu, "selectRect");
        tap(menu, r.centerX(), r.centerY());
        // Tile 1 is still locked, so tapping it leaves the level list on screen.
        assertTrue(tile(a, 1) instanceof LevelSelectView);
        GameView v = (GameView) tile(a, 0);
        assertEquals(0, field(v, "levelIdx"));
        button(v, 2);
        waitFor(() -> v.getHintScrewId() != null);
        for (SolverMove m : new ArrayList<>(v.getSolutionMoves())) play(v, m);
        overlay(v, 2);
        // After winning level 0 and going back, tile 1 opens level 1.
        assertEquals(1, field(tile(a, 1), "levelIdx"));
    }

    @Test
    public void moveCounterIllegalMoveAndUndo() throws Exception {
        GameView v = open(GEN);
        int budget = v.getTotalMaxMoves();
        Screw s = onBoard(v);
        int hole = s.getHoleId();
        // Moving a screw to the tray puts it in slot 0 and costs one move.
        move(v, s, null);
        assertEquals(Integer.valueOf(0), s.getTraySlotId());
        assertEquals(v.getTraySlots().get(0).getX(), s.getX(), 0.01f);
        assertEquals(budget - 1, v.getMovesLeft());
        // Tray to tray is no move: the screw shakes back and nothing is counted.
        tap(v, s.getX(), s.getY());
        tap(v, v.getTraySlots().get(1).getX(), v.getTraySlots().get(1).getY());
        idle(500);
        assertEquals(v.getTraySlots().get(0).getX(), s.getX(), 0.01f);
        assertEquals(budget - 1, v.getMovesLeft());
        assertEquals(1, v.getUndoStack().size());
        // Undo returns the screw to its hole and empties the undo stack, but the spent move is not
        // given back.
        button(v, 0);
        assertEquals(Integer.valueOf(hole), s.getHoleId());
        assertNull(s.getTraySlotId());
        assertEquals(v.getHoles().get(hole).getY(), s.getY(), 0.01f);
        assertEquals(0, v.getUndoStack().size());
        assertEquals(budget - 1, v.getMovesLeft());
    }

    @Test
    public void hintSolvesFromTheCurrentBoard() throws Exception {
        GameView v = open(GEN);
        move(v, onBoard(v), null);
        // After a move and its undo, no solution is held, so the hint has to solve again from the
        // current board.
        button(v, 0);
        assertTrue(v.getSolutionMoves().isEmpty());
        button(v, 2);
        waitFor(() -> v.getHintScrewId() != null);
        // Once the hint has arrived the search has finished, and the hinted screw is already
        // selected.
        assertFalse(v.getBfsRunning());
        SolverMove m = v.getSolutionMoves().get(0);
        Screw s = v.getScrews().get(v.getHintScrewId());
        assertTrue(s.isSelected());
        // The hinted screw is already picked: one tap on the target plays it.
        if (m.getToHole() != null) tap(v, v.getHoles().get(m.getToHole()).getX(), v.getHoles().get(m.getToHole()).getY());
        else tap(v, v.getTraySlots().get(inTray(v)).getX(), v.getTraySlots().get(inTray(v)).getY());
        idle(1500);
        // Playing the hinted move advances solutionStep to 1 and clears the hint.
        assertEquals(1, v.getSolutionStep());
        assertNull(v.getHintScrewId());
        assertEquals(m.getToHole(), s.getHoleId());
    }

    @Test
    public void runningOutOfMovesLosesThenRetry() throws Exception {
        GameView v = open(GEN);
        // With one move left, any move that does not win ends the game with the out-of-moves
        // reason.
        v.setMovesLeft(1);
        move(v, onBoard(v), null);
        waitFor(v::getGameLost);
        assertEquals(act.getString(R.string.lost_no_moves), v.getLostReason());
        // The first overlay button retries: the full budget comes back and the tray is empty
        // again.
        overlay(v, 0);
        assertFalse(v.getGameLost());
        assertEquals(v.getTotalMaxMoves(), v.getMovesLeft());
        assertEquals(0, inTray(v));
    }

    @Test
    public void noWayOutLoses() throws Exception {
        GameView v = open(0);
        // Every move can be undone by another, so no shipped board strands its screws: three more in the tray do.
        for (int i = 0; i < 3; i++) v.getScrews().add(new Screw(2 + i, 0, null, i, 0, 0, 0, false, false, 1));
        move(v, onBoard(v), null);
        waitFor(v::getGameLost);
        assertEquals(act.getString(R.string.lost_no_exit), v.getLostReason());
    }

    @Test
    public void restartAndBack() throws Exception {
        GameView v = open(GEN);
        move(v, onBoard(v), null);
        // Restart empties the tray and the undo stack and restores the full move budget.
        button(v, 1);
        assertEquals(0, inTray(v));
        assertEquals(0, v.getUndoStack().size());
        assertEquals(v.getTotalMaxMoves(), v.getMovesLeft());
        // The point 34 dp across and 32 dp down, in the top-left corner, is the back control, and
        // it calls back once.
        tap(v, 34 * v.getDp(), 32 * v.getDp());
        assertEquals(1, backs);
    }
}
