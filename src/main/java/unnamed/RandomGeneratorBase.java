/*
 * Adapts a java.util.Random obtained from getRandom to Kotlin's Random, forwarding each draw to
 * it.
 */
package unnamed;

import kotlin.random.RandomKt;

import java.util.Random;

public abstract class RandomGeneratorBase extends kotlin.random.Random {
    @Override
    public int nextBits(int bound) {
        // Keeps the top bound bits of one 32-bit draw; for example, 8 gives a value from 0 to 255.
        return RandomKt.takeUpperBits(getRandom().nextInt(), bound);
    }

    @Override
    public boolean nextBoolean() {
        return getRandom().nextBoolean();
    }

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public long nextLong() {
        return getRandom().nextLong();
    }

    public abstract Random getRandom();
}
