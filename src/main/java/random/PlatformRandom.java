/*
 * Adapts a java.util.Random, which subclasses supply through getRandom, to the RandomBase methods;
 * nextIntBounded is inherited and draws from these overrides.
 */
package random;

import java.util.Random;

public abstract class PlatformRandom extends RandomBase {
    @Override
    public final int nextBits(int bitCount) {
        // Keeps the top bitCount bits of one nextInt; a bitCount of 0 yields 0.
        return -bitCount >> 31 & getRandom().nextInt() >>> (32 - bitCount);
    }

    @Override
    public final float nextFloat() {
        return getRandom().nextFloat();
    }

    @Override
    public final int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public final int nextIntUntil(int bound) {
        return getRandom().nextInt(bound);
    }

    public abstract Random getRandom();
}
