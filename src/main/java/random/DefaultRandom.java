package random;

import java.io.Serializable;

/**
 * Every call forwards to RandomBase.defaultImpl, which is picked once by platform API
 * level when RandomBase loads.
 */
public final class DefaultRandom extends RandomBase implements Serializable {
    @Override
    public final int nextBits(int bitCount) {
        return defaultImpl.nextBits(bitCount);
    }

    @Override
    public final int nextInt2() {
        return defaultImpl.nextInt2();
    }

    @Override
    public final int nextIntUntil(int bound) {
        return defaultImpl.nextIntUntil(bound);
    }

    @Override
    public final int nextIntBounded(int bound) {
        return defaultImpl.nextIntBounded(bound);
    }

    @Override
    public final float nextFloat2() {
        return defaultImpl.nextFloat2();
    }
}
