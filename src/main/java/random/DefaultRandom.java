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
    public final int nextInt() {
        return defaultImpl.nextInt();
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
    public final float nextFloat() {
        return defaultImpl.nextFloat();
    }
}
