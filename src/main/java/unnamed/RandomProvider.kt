package unnamed

import java.util.Random

/**
 * An abstract implementation of [kotlin.random.Random] based on a [Random] instance.
 */
public abstract class RandomProvider : kotlin.random.Random() {
    /**
     * [Random] instance that supplies the random numbers.
     */
    public abstract val random: Random

    /**
     * Returns a random [Float] number uniformly distributed between 0 (inclusive) and 1 (exclusive).
     * The source of randomness is the underlying [random] instance.
     */
    override fun nextFloat(): Float = random.nextFloat()

    /**
     * Returns a random [Int] number uniformly distributed between 0 (inclusive)
     * and the specified exclusive [until] bound.
     *
     * The source of randomness is the underlying [random] instance.
     */
    override fun nextInt(until: Int): Int = random.nextInt(until)
}
