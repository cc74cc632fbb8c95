/*
 * Exercises Meta's rules for coins, boosters, the daily reward, the win streak, chests and
 * milestones against a clock the test controls. The clock lambda reads the now field on every
 * call, so adding DAY_MS to now moves Meta to the next day without waiting. The second lambda
 * gives an offset of zero throughout.
 */
package com.game.woodscrew;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaTest {
    /**
     * The clock sits one hour past a day boundary, so each added DAY_MS lands an hour into the
     * next day.
     */
    private long now = 10 * Meta.DAY_MS + 3_600_000L; // "today": the clock and offset given
    private final Meta meta = new Meta(new PrefsStore(RuntimeEnvironment.getApplication()), () -> now, t -> 0L);

    @Test
    public void coinsBoostersAndWinRewards() {
        meta.earn(45);
        assertTrue(meta.spend(5));
        assertTrue(meta.buy("undo", false)); // 40 coins
        // The coins come to 45 - 5 - 40 = 0, and undo stock rises from the default 2 to 3.
        assertEquals(0, meta.getCoins());
        assertEquals(3, meta.stock("undo"));
        assertFalse(meta.buy("slot", false)); // short of coins: nothing changes
        assertEquals(2, meta.stock("slot"));
        assertEquals(0, meta.getCoins());

        assertEquals(20, meta.claimWin(2, 0));
        assertEquals(75, meta.claimWin(3, 9)); // every 10th level adds the boss bonus
        // The coins come to 0 + 20 + 75 = 95.
        assertEquals(95, meta.getCoins());
    }

    @Test
    public void dailyRewardCyclesOnceADayAndAMissedDayBreaksTheStreak() {
        for (int day = 0; day < 8; day++) {
            DailyStatus st = meta.dailyStatus();
            assertTrue(st.getCanClaim());
            assertEquals(day % 7, st.getDayIndex());
            assertEquals(day, st.getStreak());
            assertEquals(Meta.Companion.getDAILY().get(day % 7), meta.claimDaily());
            assertNull(meta.claimDaily());
            now += Meta.DAY_MS;
        }
        // There are eight claims in all: DAILY's seven days, worth 310 coins here, then day 0
        // again for 20.
        assertEquals(310 + 20, meta.getCoins());
        now += Meta.DAY_MS;
        // Two days since the last claim reset both the streak and the cycle to 0.
        assertEquals(0, meta.dailyStatus().getStreak());
        assertEquals(Meta.Companion.getDAILY().get(0), meta.claimDaily());
    }

    @Test
    public void winStreakBonusIsCappedAndABoosterBreaksIt() {
        for (int bonus : new int[] {0, 5, 10, 15, 20, 25, 25}) {
            assertEquals(bonus, (int) meta.registerStreakWin(false).getSecond());
        }
        assertEquals(7, meta.getWinStreak());
        // The bonuses are paid as coins and cap at 25 from the sixth win: 0 + 5 + 10 + 15 + 20 +
        // 25 + 25 = 100.
        assertEquals(100, meta.getCoins());
        assertEquals(0, (int) meta.registerStreakWin(true).getFirst());
        assertEquals(0, meta.getWinStreak());
    }

    @Test
    public void chestsCycleAndMilestonesPayOnce() {
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 4; i++) assertFalse(meta.registerWin());
            assertEquals(1, meta.winsToNextChest());
            assertTrue(meta.registerWin());
            assertEquals(Meta.Companion.getCHEST().get(round), meta.openChest());
        }
        // Every fifth win opens the next entry of CHEST; two chests come to 50 coins, and the
        // milestone at index 9 adds 100, paid once.
        assertEquals(50, meta.getCoins());

        assertNull(meta.claimMilestone(8));
        assertEquals(Meta.Companion.getMILESTONE_REWARD(), meta.claimMilestone(9));
        assertNull(meta.claimMilestone(9));
        assertEquals(150, meta.getCoins());
    }
}
