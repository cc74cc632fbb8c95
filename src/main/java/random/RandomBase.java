/*
 * Subclasses supply nextInt and nextBits, and floats and bounded ints are built from those two.
 * The static Default and defaultImpl are set once, when the class loads.
 */
package random;

import platform.PlatformInfo;
import randomimpl.ModernPlatformRandom;

public abstract class RandomBase {
    public static final DefaultRandom Default = new DefaultRandom();
    public static final PlatformRandom defaultImpl;

    static {
        Integer apiLevel = PlatformInfo.apiLevel;
        // A null API level selects ModernPlatformRandom; a known level below 34 selects
        // ThreadLocalPlatformRandom.
        defaultImpl = (apiLevel != null && apiLevel.intValue() < 34) ? new ThreadLocalPlatformRandom() : new ModernPlatformRandom();
    }

    public float nextFloat() {
        // Twenty-four bits divided by 2^24 give a float in [0, 1); for example, 8388608 gives 0.5.
        return (float) nextBits(24) / 1.6777216E7f;
    }

    public int nextIntUntil(int bound) {
        return nextIntBounded(bound);
    }

    public int nextIntBounded(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Random range is empty: [0, " + bound + ").");
        }
        if (bound <= 0 && bound != Integer.MIN_VALUE) {
            int value;
            do {
                value = nextInt();
            } while (value < 0 || value >= bound);
            return value;
        }
        int result;
        // A power-of-two bound takes the high bits directly; otherwise reject values that would bias the modulo
        if (((-bound) & bound) == bound) {
            // For bound 8 there are 28 leading zeros, so 31 - 28 = 3 bits are drawn, giving 0 to
            // 7.
            result = nextBits(31 - Integer.numberOfLeadingZeros(bound));
        } else {
            int nextInt;
            do {
                // The unsigned shift leaves a non-negative 31-bit value, and the loop draws again
                // when the check sum overflows, which happens when the value falls in the short
                // final block.
                nextInt = nextInt() >>> 1;
                result = nextInt % bound;
            } while ((bound - 1) + (nextInt - result) < 0);
        }
        return result;
    }

    public abstract int nextBits(int bitCount);

    public abstract int nextInt();
}
