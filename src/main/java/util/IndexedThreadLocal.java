/*
 * Each thread's first get creates a fresh, default-seeded java.util.Random, which that thread then
 * reuses. The constructor argument is not stored.
 */
package util;

import java.util.Random;

/** Holds one java.util.Random per thread; the index only names the holder's kind. */
public final class IndexedThreadLocal extends ThreadLocal<Random> {
    public IndexedThreadLocal(int index) {
    }

    @Override
    protected final Random initialValue() {
        return new Random();
    }
}
