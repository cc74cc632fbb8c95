/*
 * Xorwow generator: on each nextInt the five state words shift down one place, a new last word
 * mixes the old x and v, and a counter grows by 362437.
 */
package random;

import java.io.Serializable;

public final class XorWowRandom extends RandomBase implements Serializable {
    public int x;
    public int y;
    public int z;
    public int w;
    public int v;
    public int addend;

    @Override
    public final int nextBits(int bitCount) {
        return -bitCount >> 31 & nextInt() >>> (32 - bitCount);
    }

    @Override
    public final int nextInt() {
        int oldX = this.x;
        int mixed = oldX ^ (oldX >>> 2);
        this.x = this.y;
        this.y = this.z;
        this.z = this.w;
        int oldV = this.v;
        this.w = oldV;
        // The result is this new v plus the updated counter, not the shifted state words alone.
        int next = (oldV ^ (oldV << 4)) ^ (mixed ^ (mixed << 1));
        this.v = next;
        int sum = this.addend + 362437;
        this.addend = sum;
        return next + sum;
    }
}
