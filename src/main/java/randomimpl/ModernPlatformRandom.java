/*
 * Returns the calling thread's ThreadLocalRandom, so each thread draws from its own generator
 * without a shared lock.
 */
package randomimpl;

import random.PlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ModernPlatformRandom extends PlatformRandom {
    @Override
    public final Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
