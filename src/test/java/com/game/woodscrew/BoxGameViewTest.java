/*
 * Plays box mode end to end by sending real touch events to BoxGameView, and reads or writes the
 * view's private fields by reflection to find screw positions, button rectangles and overlay
 * state. Each test gets a view from open, or through MainActivity and the menu. It then moves game
 * time forward with frames, which backdates lastNano so that each draw steps 50 ms, and moves the
 * Robolectric main looper forward with idle. Tests replay BoxSolver paths as screw taps to win
 * levels. The results are checked in BoxState, in the shared "woodscrew" preferences and in Meta's
 * coins and booster stock.
 */
package com.game.woodscrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Box mode played by touches on BoxGameView's own screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BoxGameViewTest {
    /**
     * The same preferences file the game reads, so tests can seed flags, streaks and stars before
     * a view opens and read stars, levels and settings afterwards.
     */
    private SharedPreferences prefs;
    /**
     * A Meta over the same store, built with two lambdas that return 0, used to seed coins and
     * booster stock and to read back what the view has spent or earned.
     */
    private Meta meta;
    /**
     * Shared by every frames call so each draw does not allocate a new bitmap; it is static
     * because frames is static, and setUp clears it so one test never draws into another test's
     * canvas.
     */
    private static Canvas canvas;

    @Before
    public void setUp() {
        Context c = RuntimeEnvironment.getApplication();
        prefs = c.getSharedPreferences("woodscrew", Context.MODE_PRIVATE);
        // Marks the box tutorial as done so that most tests start straight into play; the tutorial
        // test removes this flag itself; commit writes it at once, before any view reads it.
        prefs.edit().putBoolean("box_tut_done", true).commit();
        canvas = null;
        meta = new Meta(new PrefsStore(c), () -> 0L, t -> 0L);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; a renamed or
     * missing field becomes an AssertionError, so the test fails instead of silently reading
     * nothing.
     */
    static Object f(Object o, String name) {
        try {
            Field x = o.getClass().getDeclaredField(name);
            x.setAccessible(true);
            return x.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Writes a private field the same way f reads one, with the same exact-class lookup and
     * AssertionError on failure.
     */
    static void set(Object o, String name, Object v) {
        try {
            Field x = o.getClass().getDeclaredField(name);
            x.setAccessible(true);
            x.set(o, v);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static BoxState st(View v) { return (BoxState) f(v, "st"); }
    /**
     * The tests below expect 1 after a win, 2 after a loss, 3 once the chest shows, and 0 after a
     * continue closes the overlay.
     */
    static int overlay(View v) { return (Integer) f(v, "overlay"); }

    /**
     * Moves the paused Robolectric main looper forward by ms of fake time, which runs every posted
     * message that has become due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Draws n frames of 50 ms game time each (the view steps its clock in onDraw). */
    static void frames(View v, int n) {
        // A canvas is made only when none exists or the view's width has changed, so tests that
        // open several views of the same size reuse one ARGB bitmap.
        if (canvas == null || canvas.getWidth() != v.getWidth()) canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        Canvas c = canvas;
        for (int i = 0; i < n; i++) {
            set(v, "lastNano", System.nanoTime() - 50_000_000L);
            v.draw(c);
            // Advancing the looper by the same 50 ms keeps delayed posts, such as sounds and
            // overlays, in step with the game time the draw just stepped.
            idle(50);
        }
    }

    static void tap(View v, float x, float y) {
        // Down and up events share one down time and land 20 ms apart at the same point; both go
        // through dispatchTouchEvent, so the view's own touch handling decides what the tap does.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tapRect(View v, RectF r) { tap(v, r.centerX(), r.centerY()); }

    /**
     * Board coordinates are turned into screen pixels with the view's scale S and its offsets ox
     * and oy; for example, with S = 100 and ox = 50, a screw at x 0.5 is tapped at 100 px.
     */
    static void tapScrew(View v, int id) {
        BoxScrew s = st(v).getScrews().get(id);
        float sc = (Float) f(v, "S");
        tap(v, (Float) f(v, "ox") + (float) s.getX() * sc, (Float) f(v, "oy") + (float) s.getY() * sc);
    }

    /** Whether tapping screw id now sends it into an open box. */
    static boolean fits(BoxState s, int id) {
        BoxScrew sc = s.getScrews().get(id);
        // Any box with the screw's colour c whose count n is below boxTarget for that box can take
        // the screw; if none qualifies, the tap would send it to the reserve.
        for (OpenBox b : s.getBoxes()) if (b.getC() == sc.getC() && b.getN() < s.boxTarget(b)) return true;
        return false;
    }

    BoxGameView open(int level) {
        // A plain Activity is used, so no splash or menu comes first and the view is the only
        // content; the callback passed to the view does nothing.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        BoxGameView v = new BoxGameView(a, new SoundManager(a), level, false, () -> Unit.INSTANCE);
        a.setContentView(v);
        // Idling and then drawing two frames lets layout run and sets S, ox and oy before any tap
        // converts coordinates.
        idle(100);
        frames(v, 2);
        return v;
    }

    /** Plays the solver's moves by touches, stopping early when stop says so. */
    static void solve(View v, java.util.function.BooleanSupplier stop) {
        // The solver searches a copyForHistory of the live state, so the search never changes the
        // board that the taps then play; the cancel supplier always returns false.
        List<Integer> path = BoxSolver.INSTANCE.solve(st(v).copyForHistory(), 150_000, () -> false);
        for (int id : path) {
            // stop is checked before each tap, so a test can halt as soon as its condition first
            // holds, such as the first closed box and fallen plank.
            if (stop.getAsBoolean()) return;
            tapScrew(v, id);
            // Three frames after each tap give the move's animation 150 ms of game time before the
            // next tap.
            frames(v, 3);
        }
    }

    /** Taps screws that fit no open box until the reserve overflows. */
    static void fillReserve(View v) {
        BoxState s = st(v);
        // At most 40 taps; the loop ends as soon as the status is no longer PLAYING, which is what
        // a full reserve causes.
        for (int n = 0; n < 40 && s.getStatus() == BoxStatus.PLAYING; n++) {
            // The first tappable screw is the fallback; the loop below replaces it with the first
            // normal screw that fits no open box, so the tap lands in the reserve instead of a
            // box.
            int pick = s.tappableIds().get(0);
            for (int id : s.tappableIds()) if (!fits(s, id) && s.getScrews().get(id).getKind() == ScrewKind.NORMAL) { pick = id; break; }
            tapScrew(v, pick);
        }
    }

    /**
     * The key of the tip bubble that ux currently shows, or null when no tip is shown.
     */
    static Object tip(View v) { Object t = f(f(v, "ux"), "cur"); return t == null ? null : f(t, "key"); }

    /** The effects the view's SoundManager has played so far: it synthesizes each on first play. */
    static Set<?> sounds(View v) { return ((Map<?, ?>) f(f(v, "sound"), "pcm")).keySet(); }

    /**
     * A fresh MainActivity reads preferences anew, so values committed earlier in a test decide
     * what its menu does.
     */
    static MainActivity toMenu() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.untilMenu(a);
        return a;
    }

    static void boxModeButton(MainActivity a) {
        View menu = Start.screen(a);
        // Drawing the menu once lays out newRect, which is the button tapped next; before a draw
        // the rectangle has not been placed.
        menu.draw(new Canvas(Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888)));
        tapRect(menu, (RectF) f(menu, "newRect"));
        idle(100);
    }

    @Test
    public void boxModeOpensLevelZeroFirstThenTheLevelSelect() throws InterruptedException {
        MainActivity a = toMenu();
        boxModeButton(a);
        assertTrue(Start.screen(a) instanceof BoxGameView);
        // With no stars stored, the box-mode button goes straight to level 0.
        assertEquals(0, f(Start.screen(a), "levelIdx"));

        // After level 0 has stars, a new activity's box-mode button opens the level select instead
        // of a level.
        prefs.edit().putInt("box_stars_0", 2).commit();
        MainActivity b = toMenu();
        boxModeButton(b);
        assertTrue(Start.screen(b) instanceof BoxLevelSelectView);
    }

    @Test
    public void tappedScrewsGoIntoTheirBoxOrTheReserve() {
        BoxGameView v = open(1);
        BoxState s = st(v);
        int in = -1;
        // Picks the first tappable screw that fits an open box; the assertion then expects it in
        // BOX.
        for (int id : s.tappableIds()) if (fits(s, id)) { in = id; break; }
        tapScrew(v, in);
        assertEquals(ScrewLoc.BOX, s.getScrews().get(in).getLoc());
        int out = -1;
        // Then picks a normal screw that fits no box; it must go to RES and be the only reserve
        // entry.
        for (int id : s.tappableIds()) if (!fits(s, id) && s.getScrews().get(id).getKind() == ScrewKind.NORMAL) { out = id; break; }
        tapScrew(v, out);
        assertEquals(ScrewLoc.RES, s.getScrews().get(out).getLoc());
        assertEquals(List.of(out), s.getReserve());
    }

    @Test
    public void emptyPlankFallsAndAFullBoxClosesForTheNext() {
        BoxGameView v = open(1);
        BoxState s = st(v);
        int firstUid = s.getBoxes().get(0).getUid();
        // Solving stops once at least one box has closed and at least one plank is gone, so the
        // state is checked in the middle of a level rather than at its end.
        solve(v, () -> s.getClosed() > 0 && s.getPlanks().stream().anyMatch(BoxPlank::getGone));
        // Forty frames, 2 s of game time, let the fall animation finish, so the fallen plank's PS
        // entry in ps is marked dead.
        frames(v, 40);
        int fallen = s.getPlanks().stream().filter(BoxPlank::getGone).findFirst().get().getIdx();
        assertTrue(((BoxGameView.PS) ((List<?>) f(v, "ps")).get(fallen)).getDead());
        assertTrue(s.getBoxes().stream().noneMatch(b -> b.getUid() == firstUid));
        // The first box's uid must be gone, and some box must have a uid at least equal to the
        // open-box count.
        assertTrue(s.getBoxes().stream().anyMatch(b -> b.getUid() >= s.getOpenBoxes()));
    }

    @Test
    public void winKeepsStarsAndCoinsOpensTheFifthWinsChestThenNextLevel() {
        // Four earlier wins are stored, so this win is the fifth, the one that brings the wins
        // chest.
        prefs.edit().putInt("meta_chest_wins", 4).commit();
        BoxGameView v = open(0);
        // Coins are read before the win so the check afterwards proves the win added some.
        int coins = meta.getCoins();
        solve(v, () -> false);
        // Sixty frames give the win sequence 3 s of game time to reach the win overlay.
        frames(v, 60);
        assertEquals(1, overlay(v));
        assertTrue(prefs.getInt("box_stars_0", 0) > 0);
        assertTrue(meta.getCoins() > coins);
        tap(v, 10, 10);             // skips the star animation
        frames(v, 1);
        // ovBtn1 on the win overlay leads to the chest overlay, 3, instead of the next level.
        tapRect(v, (RectF) f(v, "ovBtn1"));
        idle(100);
        assertEquals(3, overlay(v));
        tap(v, v.getWidth() / 2f, v.getHeight() * 0.36f);   // opens the chest
        frames(v, 15);
        // btnR on the chest overlay loads the next level, and the index is also saved as
        // box_level.
        tapRect(v, (RectF) f(f(v, "chestOv"), "btnR"));
        idle(100);
        assertEquals(1, f(v, "levelIdx"));
        assertEquals(1, prefs.getInt("box_level", 0));
    }

    @Test
    public void fullReserveLosesAndCoinsBuyAContinue() {
        // 500 coins cover the continue; the last check expects exactly price("slot") to be taken
        // from them.
        meta.earn(500);
        BoxGameView v = open(1);
        BoxState s = st(v);
        fillReserve(v);
        assertEquals("reserve", s.getReason());
        // Thirty frames let the loss reach overlay 2.
        frames(v, 30);
        assertEquals(2, overlay(v));
        int max = s.getReserveMax();
        // ovBtn3 spends coins on a continue: the overlay closes, play resumes and the reserve
        // grows by one slot.
        tapRect(v, (RectF) f(v, "ovBtn3"));
        assertEquals(0, overlay(v));
        assertEquals(BoxStatus.PLAYING, s.getStatus());
        assertEquals(max + 1, s.getReserveMax());
        assertEquals(500 - Meta.Companion.price("slot"), meta.getCoins());
    }

    @Test
    public void boostersComeFromMetaStockAndAreSpent() {
        String[] kinds = {"undo", "slot", "hammer", "drill"};
        // One hammer is added so that all four boosters have stock; each count in BoxState must
        // match Meta's stock for that booster.
        meta.addBooster("hammer", 1);
        BoxGameView v = open(1);
        BoxState s = st(v);
        int[] stock = new int[4];
        for (int k = 0; k < 4; k++) { stock[k] = meta.stock(kinds[k]); assertEquals(stock[k], s.boosterCount(kinds[k])); }
        RectF[] b = (RectF[]) f(v, "boostRects");
        int first = s.tappableIds().get(0);
        tapScrew(v, first);
        // b[0] is undo: the screw just tapped goes back to BOARD.
        tapRect(v, b[0]);
        assertEquals(ScrewLoc.BOARD, s.getScrews().get(first).getLoc());
        int max = s.getReserveMax();
        // b[1] adds a reserve slot.
        tapRect(v, b[1]);
        assertEquals(max + 1, s.getReserveMax());
        // The plank with the highest z is the top one, the one the hammer can reach; the
        // comparator p.getZ() - q.getZ() makes max pick it.
        BoxPlank top = s.getPlanks().stream().max((p, q) -> p.getZ() - q.getZ()).get();
        float sc = (Float) f(v, "S");
        // The hammer is armed first, then the plank's centre is tapped, converted with the same S,
        // ox and oy as for screws.
        tapRect(v, b[2]);
        tap(v, (Float) f(v, "ox") + (float) top.getCx() * sc, (Float) f(v, "oy") + (float) top.getCy() * sc);
        assertTrue(top.getGone());
        int drilled = s.tappableIds().get(0);
        // The drill is armed, then the screw tap removes the screw entirely, to GONE, instead of
        // moving it.
        tapRect(v, b[3]);
        tapScrew(v, drilled);
        assertEquals(ScrewLoc.GONE, s.getScrews().get(drilled).getLoc());
        // After a restart, Meta's stock must be one lower for each booster, so every use reaches
        // the shared stock by then.
        tapRect(v, (RectF) f(v, "restartRect"));
        for (int k = 0; k < 4; k++) assertEquals(kinds[k], stock[k] - 1, meta.stock(kinds[k]));
    }

    @Test
    public void hintPointsAtAPlayableScrew() throws InterruptedException {
        BoxGameView v = open(1);
        // Tapping the hint button leaves hintId negative until the hint is ready.
        tapRect(v, (RectF) f(v, "hintRect"));
        // Polls up to 100 times, sleeping for real time and idling the looper, until hintId is no
        // longer negative; the hint must then be a screw that can be tapped now.
        for (int i = 0; i < 100 && (Integer) f(v, "hintId") < 0; i++) { Thread.sleep(20); idle(20); }
        assertTrue(st(v).tappableIds().contains((Integer) f(v, "hintId")));
    }

    @Test
    public void exitAsksFirstAndBackClosesTheQuestion() throws InterruptedException {
        MainActivity a = toMenu();
        boxModeButton(a);
        BoxGameView v = (BoxGameView) Start.screen(a);
        // One screw is tapped before back is pressed; the first back press then opens a modal
        // question instead of leaving.
        tapScrew(v, st(v).tappableIds().get(0));
        BoxUx ux = (BoxUx) f(v, "ux");
        a.onBackPressed();
        assertTrue(ux.getModal());
        // A second back press only closes the question, and the game stays on screen.
        a.onBackPressed();
        assertFalse(ux.getModal());
        assertTrue(Start.screen(a) instanceof BoxGameView);
        // The home button opens the same question; its btnB, drawn after one frame, leaves to the
        // level select.
        tapRect(v, (RectF) f(v, "homeRect"));
        assertTrue(ux.getModal());
        frames(v, 1);
        tapRect(v, (RectF) f(ux, "btnB"));
        idle(100);
        assertTrue(Start.screen(a) instanceof BoxLevelSelectView);
    }

    @Test
    public void debugBotWinsALevel() {
        // The app's debuggable flag is set before the activity starts, together with the box_level
        // and bot extras, so MainActivity opens level 2 directly.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("box_level", 2).putExtra("bot", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle(100);
        BoxGameView v = (BoxGameView) Start.screen(a);
        // Up to 800 frames, 40 s of game time, until the win overlay shows; the bot then has to
        // have won and stored stars for level 2.
        for (int n = 0; n < 800 && overlay(v) != 1; n++) frames(v, 1);
        assertEquals(BoxStatus.WON, st(v).getStatus());
        assertNotEquals(0, prefs.getInt("box_stars_2", 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // real text widths for the tip bubbles
    public void tutorialLeadsTheFirstTapAndEachLessonShowsOnce() {
        String[] lesson = {"cover1", "ice1", "key1", "bomb1"};
        int[] level = {2, 3, 4, 6};
        // Opening each lesson level twice: the first view shows its lesson tip and the second does
        // not, so each lesson is shown only once.
        for (int i = 0; i < 4; i++) {
            assertEquals(lesson[i], tip(open(level[i])));
            assertNotEquals(lesson[i], tip(open(level[i])));
        }
        // Removing the flag brings the tutorial back for level 0.
        prefs.edit().remove("box_tut_done").commit();
        BoxGameView v = open(0);
        BoxUx ux = (BoxUx) f(v, "ux");
        tapScrew(v, 8);             // the hand shows screw 0
        // While the tutorial guides the first move, a tap on screw 8 leaves it on the board.
        assertEquals(ScrewLoc.BOARD, st(v).getScrews().get(8).getLoc());
        // Tapping the guide's own tap point moves the tutorial to step 1.
        tap(v, ux.getTg().getTapX(), ux.getTg().getTapY());
        assertEquals(1, f(ux, "tutStep"));
        frames(v, 1);
        // Skip stores box_tut_done, so a new level-0 view starts with tut false.
        tapRect(v, (RectF) f(ux, "skipR"));
        assertTrue(prefs.getBoolean("box_tut_done", false));
        assertEquals(false, f(f(open(0), "ux"), "tut"));
    }

    @Test
    public void settingsPanelChangesHoldAfterARestart() {
        BoxGameView v = open(1);
        BoxUx ux = (BoxUx) f(v, "ux");
        // The gear opens the settings panel; one frame lays out its rows before they are tapped.
        tapRect(v, ux.getGear());
        frames(v, 1);
        RectF[] rows = (RectF[]) f(ux, "rows");
        tap(v, rows[0].left, rows[0].centerY());     // effects slider to 0: off
        tapRect(v, rows[2]);
        tapRect(v, rows[3]);
        // A new SoundManager reads the stored settings, so the assertions prove the changes
        // persist beyond this view.
        SoundManager again = new SoundManager(v.getContext());
        assertFalse(again.isSfxEnabled());
        assertFalse(again.getVibrationEnabled());
        // A freshly opened view must show the colour-blind setting as on.
        assertTrue(((BoxUx) f(open(1), "ux")).getColorblind());
    }

    @Test
    public void bombLossHasNoContinueButAReserveLossContinuesByAd() {
        BoxGameView v = open(6);
        BoxState s = st(v);
        // Only non-bomb screws are tapped, until the bomb's fuse ends play.
        while (s.getStatus() == BoxStatus.PLAYING)
            tapScrew(v, s.tappableIds().stream().filter(id -> s.getScrews().get(id).getKind() != ScrewKind.BOMB).findFirst().get());
        assertEquals("bomb", s.getReason());
        frames(v, 30);
        assertEquals(2, overlay(v));
        // Empty ovBtn3 and adBtn rectangles mean neither a paid continue nor an ad is offered
        // after a bomb loss.
        assertTrue(((RectF) f(v, "ovBtn3")).isEmpty() && ((RectF) f(v, "adBtn")).isEmpty());
        BoxGameView w = open(1);
        Activity a = (Activity) w.getContext();
        // The debuggable flag plus attach and onSdkReady make Ads ready, so the reserve loss on
        // the second view offers an ad continue.
        a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Ads.INSTANCE.attach(a);
        Ads.INSTANCE.onSdkReady();
        fillReserve(w);
        frames(w, 30);
        tapRect(w, (RectF) f(w, "adBtn"));     // no coins: only the ad can continue
        idle(100);
        assertEquals(0, overlay(w));
        assertEquals(BoxStatus.PLAYING, st(w).getStatus());
    }

    @Test
    public void bossLevelBannerThenTheBigMilestoneChestAndStreakCoins() {
        // A stored streak of 2 makes this win the third in a row.
        prefs.edit().putInt("meta_win_streak", 2).commit();
        BoxGameView v = open(9);
        // The boss banner shows until fBossUntil, which is still ahead of now when the level
        // opens.
        assertTrue((Float) f(v, "fBossUntil") > (Float) f(v, "now"));
        tapScrew(v, st(v).tappableIds().get(0));    // the first tap only closes the banner
        // The banner eats the first tap, so the tap count stays 0.
        assertEquals(0, st(v).getTaps());
        solve(v, () -> false);
        frames(v, 60);
        assertEquals(10, f(v, "streakCoins"));     // third win in a row
        tap(v, 10, 10);
        frames(v, 1);
        // After the win, ovBtn1 opens the big milestone chest, whose reward is MILESTONE_REWARD.
        tapRect(v, (RectF) f(v, "ovBtn1"));
        assertEquals(3, overlay(v));
        assertEquals(true, f(f(v, "chestOv"), "big"));
        assertEquals(Meta.Companion.getMILESTONE_REWARD(), f(f(v, "chestOv"), "reward"));
    }

    @Test
    public void eventSoundsAndHapticsPlayAfterTheirDelay() {
        BoxGameView v = open(1);
        Vibrator vib = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The solver path on a copy gives a winning order of taps for the live view.
        List<Integer> path = BoxSolver.INSTANCE.solve(st(v).copyForHistory(), 150_000, () -> false);
        tapScrew(v, path.get(0));
        // Right after the first tap no snap0 has been synthesized yet, but a 12 ms vibration has
        // already run.
        assertFalse(sounds(v).contains("snap0"));
        assertEquals(12, shadowOf(vib).getMilliseconds());
        // 2200 ms of idle between taps lets every delayed sound and vibration of one move fire
        // before the next move.
        for (int id : path.subList(1, path.size())) { idle(2200); tapScrew(v, id); }
        idle(2200);
        assertTrue(sounds(v).containsAll(List.of("snap0", "snap1", "snap2", "boxClose", "sparkle", "plankFall", "coin")));
        assertEquals(250, shadowOf(vib).getMilliseconds());     // the win's 30+50+30+50+90 ms

        BoxGameView w = open(1);
        // A second view is lost through the reserve; 800 ms of idle lets the drop, alert and lose
        // effects play.
        fillReserve(w);
        idle(800);
        assertTrue(sounds(w).containsAll(List.of("resDrop", "alert", "lose")));
        assertEquals(380, shadowOf(vib).getMilliseconds());
    }
}
