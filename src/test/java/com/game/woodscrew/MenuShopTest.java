/*
 * Drives MainActivity through the menu, shop and box level map, and checks the drawn texts, the
 * stored prefs and the current screen view. Each test seeds the prefs, then start waits past the
 * splash, and every helper acts on whatever view Start.screen returns at that moment. draw renders
 * that view onto a recording canvas, which also lays out its buttons, so tap draws first and then
 * reads a rect by reflection. idle advances the paused main looper so that animations and screen
 * changes finish.
 */
package com.game.woodscrew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.*;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuShopTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("woodscrew", Context.MODE_PRIVATE);
    /**
     * Filled by draw, in drawing order, with each drawn string and each round rect's colour in
     * hex; it is cleared on every draw.
     */
    private final List<String> texts = new ArrayList<>();
    private MainActivity act;

    private void start(boolean debuggable) throws Exception {
        // The flag is OR-ed in before the activity is built, and nothing here clears it.
        if (debuggable) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AnalyticsStoreTest.resetAnalytics();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.untilMenu(act);
        idle(1500); // the menu's entrance
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View screen() {
        return Start.screen(act);
    }

    /** Draws the screen, keeping its texts and round rects' colours; views lay out buttons as they draw. */
    private View draw() {
        View v = screen();
        texts.clear();
        // The bitmap takes the view's current size, so a view that has not been laid out yet makes
        // createBitmap throw.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); super.drawText(t, x, y, p); }
            // There is no super call, so round rects stay off the bitmap and only their colour is
            // kept, in lowercase and without leading zeros.
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { texts.add(Integer.toHexString(p.getColor())); }
        });
        return v;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        screen().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Presses and releases at one point, then runs 300 ms of looper time so the screen change the
     * tap starts has happened before the next check.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    private void tap(String rect) throws Exception {
        // Names ending in Rect are fields of the current view, such as shopRect; any other name is
        // a shop button id, and an id that is not shown gives null and then a
        // NullPointerException.
        RectF r = rect.endsWith("Rect") ? (RectF) field(draw(), rect) : shopButton(rect);
        tap(r.centerX(), r.centerY());
    }

    private RectF shopButton(String id) throws Exception {
        // This only works while a ShopView is the screen, because it casts every entry of that
        // view's buttons field to ShopView.Btn.
        for (Object b : (List<?>) field(draw(), "buttons")) if (((ShopView.Btn) b).getId().equals(id)) return ((ShopView.Btn) b).getRect();
        return null;
    }

    private void longPressHeader() {
        // The press lands 30 dp below the top, which is 90 px at the xxhdpi density of 3 set in
        // @Config.
        float x = screen().getWidth() / 2f, y = 30 * app.getResources().getDisplayMetrics().density;
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(800);
        touch(MotionEvent.ACTION_UP, x, y);
        draw();
    }

    private boolean played(String sound) throws Exception {
        // A name in the pcm map counts as played, so this can't tell one play from several.
        return ((Map<?, ?>) field(act.getSound(), "pcm")).containsKey(sound);
    }

    private void back() {
        act.onBackPressed();
        idle(300);
    }

    private int coins() { return prefs.getInt("meta_coins", 0); }

    private int boosters() {
        // A kind with no stored stock counts as 2; the shop test's 8 + 1 is that base plus the one
        // bought undo.
        return Meta.Companion.getKINDS().stream().mapToInt(k -> prefs.getInt("meta_stock_" + k, 2)).sum();
    }

    @Test
    public void menuShowsProgressAndEachButtonOpensItsScreen() throws Exception {
        prefs.edit().putInt("meta_coins", 345).putInt("current_level", 6).putInt("total_stars", 17)
            .putInt("stars_0", 3).putInt("stars_1", 2).putInt("box_stars_0", 1).commit();
        start(false);
        draw();
        // current_level is zero-based on screen: the stored 6 is drawn as Level 7.
        assertTrue(texts.containsAll(List.of("345", "Level 7", "17", "2/100")));

        String[] buttons = {"selectRect", "shopRect", "newRect", "btnRect"};
        Class<?>[] screens = {LevelSelectView.class, ShopView.class, BoxLevelSelectView.class, GameView.class};
        for (int i = 0; i < 4; i++) {
            tap(buttons[i]);
            assertEquals(screens[i], screen().getClass());
            back();
            if (i == 3) { // back from a game goes to the level list first
                assertEquals(LevelSelectView.class, screen().getClass());
                back();
            }
            assertEquals(MenuView.class, screen().getClass());
        }
        back();
        assertTrue(act.isFinishing());
    }

    @Test
    public void shopBuysBoostersAndClaimsTheDailyRewardOnceADay() throws Exception {
        prefs.edit().putInt("meta_coins", 45).commit();
        start(false);
        tap("shopRect");
        assertNull(shopButton("removeads")); // a release build: Billing.available says no
        assertTrue(texts.contains("45"));

        // Undo costs 40, so the coins go from 45 to 45 - 40 = 5.
        tap("buy:undo");
        assertEquals(5, coins());
        assertFalse(played("invalid"));
        tap("buy:slot"); // 50 coins: refused
        assertEquals(5, coins());
        assertEquals(8 + 1, boosters());
        assertTrue(played("invalid"));

        tap("daily");
        // The second tap on the same day is refused, so the coins stop at 5 + 20 = 25.
        tap("daily");
        assertEquals(25, coins()); // once a day
        // a day later (the claim day stored moves back) cycle and streak go on
        prefs.edit().putLong("meta_daily_last", prefs.getLong("meta_daily_last", 0) - 1).commit();
        tap("daily");
        // With the stored claim day one less, this claim counts as the next day: coins 25 + 20 =
        // 45, undo stock 3 + 1 = 4 and a streak of 2.
        assertEquals(45, coins());
        assertEquals(4, prefs.getInt("meta_stock_undo", 0));
        assertEquals(2, prefs.getInt("meta_daily_streak", 0));

        tap("close");
        assertEquals(MenuView.class, screen().getClass());
    }

    @Test
    public void debugBuildOffersAdButtonsAndTheAnalyticsPanel() throws Exception {
        prefs.edit().putInt("box_stars_0", 1).commit();
        start(true);
        tap("shopRect");
        assertNotNull(shopButton("removeads"));
        tap("freebooster"); // the stand-in ad plays to its end
        // The free booster adds one to the base of 8, and afterwards the four-hour wait is drawn.
        assertEquals(9, boosters());
        draw();
        assertTrue(texts.contains("Free booster in 4h00"));
        tap("freebooster"); // refused until the 4 hours are up
        assertEquals(9, boosters());
        assertTrue(played("invalid"));

        back();
        tap("newRect");
        longPressHeader();
        assertTrue(texts.contains("Analytics (debug)  \u2013  fases problema em vermelho"));
    }

    @Test
    public void boxSelectShowsWorldsStarsChestsAndLockedLevels() throws Exception {
        prefs.edit().putInt("box_stars_0", 3).putInt("box_stars_1", 2).commit();
        start(false);
        tap("newRect");
        View sel = draw();
        assertTrue(texts.containsAll(List.of("Workshop", "5", "Continue  3", "5 wins to the chest")));
        longPressHeader(); // no panel in a release build
        assertFalse(texts.toString().contains("Analytics"));

        // These are the node centres in map coordinates, zero-based; subtracting scroll gives
        // screen y, so index 3 is level 4, two past the last level won.
        float[] nx = (float[]) field(sel, "nx"), ny = (float[]) field(sel, "ny");
        float scroll = (float) field(sel, "scroll");
        tap(nx[3], ny[3] - scroll); // level 4 is locked
        assertTrue(played("invalid"));
        draw();
        assertTrue(texts.contains("Win the level before to unlock this one"));

        // The drag end to brings node 9 to mid-screen: with a 2000 px view and node 9 at 3000 px
        // on screen, from is 1800 and to is 1800 - (3000 - 1000) = -200.
        float from = sel.getHeight() * 0.9f, to = from - (ny[9] - scroll - sel.getHeight() / 2f);
        touch(MotionEvent.ACTION_DOWN, nx[0], from); // drag the map up to the milestone level
        touch(MotionEvent.ACTION_MOVE, nx[0], to);
        touch(MotionEvent.ACTION_UP, nx[0], to);
        draw();
        assertTrue(texts.contains("ffb07a3a")); // a closed chest's lid

        // Back from the box game returns straight to the map, unlike the classic game, which goes
        // through its level list first.
        tap("contRect");
        assertEquals(BoxGameView.class, screen().getClass());
        back();
        assertEquals(BoxLevelSelectView.class, screen().getClass());
        tap("backRect");
        assertEquals(MenuView.class, screen().getClass());
    }
}
