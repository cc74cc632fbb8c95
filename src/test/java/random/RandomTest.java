/*
 * Runs the same range checks over four RandomBase generators. One is an XorWowRandom with its
 * state fields set to 1 through 5, so its sequence repeats from run to run; the others are the
 * default and two platform-backed ones. Draws must stay in [0, bound), every value of a small
 * range must be hit, and empty or negative bounds must throw IllegalArgumentException.
 */
package random;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import randomimpl.ModernPlatformRandom;

// Robolectric: PlatformInfo reads the API level
@RunWith(RobolectricTestRunner.class)
public class RandomTest {
    private static RandomBase[] generators() {
        XorWowRandom xor = new XorWowRandom();
        xor.x = 1; xor.y = 2; xor.z = 3; xor.w = 4; xor.v = 5;
        return new RandomBase[] {xor, RandomBase.Default, new ThreadLocalPlatformRandom(), new ModernPlatformRandom()};
    }

    @Test
    public void drawsStayInTheirBoundsAndCoverThem() {
        for (RandomBase r : generators()) {
            assertEquals(0, r.nextBits(0));
            for (int bound : new int[] {1, 7, 8, 1000, Integer.MAX_VALUE}) {
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < 500; i++) {
                    // The bit count cycles from 1 to 31 as i runs from 0 to 30.
                    int a = r.nextIntBounded(bound), b = r.nextIntUntil(bound), bits = r.nextBits(1 + i % 31);
                    assertTrue(a >= 0 && a < bound && b >= 0 && b < bound);
                    // The shift is done in long, because int 1 << 31 is negative.
                    assertTrue(bits >= 0 && bits < (1L << (1 + i % 31)));
                    seen.add(a);
                }
                // small ranges, power of two or not, are covered whole
                if (bound <= 8) assertEquals(bound, seen.size());
            }
            for (int i = 0; i < 500; i++) {
                float f = r.nextFloat();
                assertTrue(f >= 0f && f < 1f);
            }
        }
    }

    @Test
    public void emptyRangesAreRefused() {
        for (RandomBase r : generators()) {
            for (int bound : new int[] {0, -3, Integer.MIN_VALUE}) {
                IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> r.nextIntBounded(bound));
                // Only nextIntBounded has its message checked; nextIntUntil only has to throw the
                // same type.
                assertEquals("Random range is empty: [0, " + bound + ").", e.getMessage());
                assertThrows(IllegalArgumentException.class, () -> r.nextIntUntil(bound));
            }
        }
    }
}
