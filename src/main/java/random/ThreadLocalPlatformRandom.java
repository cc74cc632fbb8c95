package random;

import com.google.android.gms.internal.ads.sc1;

import util.IndexedThreadLocal;

import java.util.Random;

public final class ThreadLocalPlatformRandom extends PlatformRandom {
    public final IndexedThreadLocal randoms = new IndexedThreadLocal(10);

    @Override
    public final Random getRandom() {
        Object random = randoms.get();
        sc1.e(random, "get(...)");
        // The cast assumes every value held by randoms is a java.util.Random.
        return (Random) random;
    }
}
