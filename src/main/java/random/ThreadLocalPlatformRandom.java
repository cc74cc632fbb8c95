/*
 * Serves each call from a java.util.Random held in an IndexedThreadLocal and inherits the bit and
 * range logic from PlatformRandom.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import util.IndexedThreadLocal;

import java.util.Random;

public final class ThreadLocalPlatformRandom extends PlatformRandom {
    public final IndexedThreadLocal randoms = new IndexedThreadLocal(10);

    @Override
    public final Random getRandom() {
        Random random = randoms.get();
        Intrinsics.checkNotNullExpressionValue(random, "get(...)");
        return random;
    }
}
