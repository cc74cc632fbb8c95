/*
 * Checks that AnalyticsStore rebuilds its counters and per-level rows from the saved text. The
 * tests use an in-memory StatsStorage and a day supplier read from the day field. The second test
 * goes through the Analytics singleton with the application context and clears its static store
 * between inits, so the second init must reload what was logged.
 */
package com.game.woodscrew;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsStoreTest {
    private String saved; // null until the first save
    /**
     * The store reads the day through the lambda, so incrementing this field makes it see a new
     * day.
     */
    private long day = 100;
    private final StatsStorage storage = new StatsStorage() {
        @Override public String load() { return saved; }
        @Override public void save(String text) { saved = text; }
    };

    /** Drops Analytics' store, as a new process would. */
    static void resetAnalytics() throws Exception {
        // Clearing the static store makes the next init load from storage again.
        Field f = Analytics.class.getDeclaredField("store");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void countersAddUpAndSurviveANewInstance() {
        AnalyticsStore s = new AnalyticsStore(storage, () -> day);
        s.record("level_start", Map.of("level", 2));
        s.record("level_win", Map.of("level", 2, "stars", 3, "taps", 12, "coins", 25));
        s.record("level_win", Map.of("level", 2, "stars", 1, "taps", 8)); // a replay wins no new level
        s.record("level_lose", Map.of("level", 2, "taps", 4));
        s.record("shop_buy", Map.of("cost", 40));
        s.record("session_start", Map.of());
        s.record("session_start", Map.of());
        // Moving from day 100 to 101 spreads 3 sessions over 2 days.
        day++;
        s.record("session_start", Map.of());

        AnalyticsStore again = new AnalyticsStore(storage, () -> day);
        // Two wins of level 2 count as one level won. Only shop_buy's cost adds to coins spent,
        // not the win's coins.
        assertEquals(1, again.get("g.levels_won"));
        assertEquals(40, again.get("g.coins_spent"));
        assertEquals(3, again.get("g.sessions"));
        assertEquals(2, again.get("g.days"));
        LevelRow row = again.rows().get(0);
        // Stars are averaged over wins: (3 + 1) / 2 = 2.0. Taps are averaged over all three plays,
        // including the loss: (12 + 8 + 4) / 3 = 8.0.
        assertEquals(2, row.getWins());
        assertEquals(2.0, row.getAvgStars(), 0);
        assertEquals(8.0, row.getAvgTaps(), 0);
    }

    @Test
    public void loggedEventsSurviveARestart() throws Exception {
        resetAnalytics();
        Analytics.INSTANCE.init(RuntimeEnvironment.getApplication());
        Map<String, Object> p = new HashMap<>();
        p.put("level", 0);
        p.put("stars", 2);
        // A null parameter value must not stop the event from being logged or saved.
        p.put("boosters", null);
        Analytics.INSTANCE.log("level_win", p);
        resetAnalytics();
        Analytics.INSTANCE.init(RuntimeEnvironment.getApplication());
        assertEquals(1, Analytics.INSTANCE.rows().get(0).getWins());
        // The exported key is levels_won, without the g. prefix that get uses.
        assertTrue(Analytics.INSTANCE.exportJson().contains("\"levels_won\":1"));
    }
}
