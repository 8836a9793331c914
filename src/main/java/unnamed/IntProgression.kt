/*
 * Finds the last value a stepped int progression reaches, using a modulo that is never negative.
 * Example: start 1, end 9, step 3 gives 9 - mod(0 - 1, 3) = 9 - 2 = 7.
 */
package unnamed

internal inline fun differenceModulo(a: Int, b: Int, c: Int): Int {
    return mod(mod(a, c) - mod(b, c), c)
}

internal inline fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
    return when {
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }
}

// Remainder that is never negative for a positive divisor
internal fun mod(a: Int, b: Int): Int {
    val remainder = a % b
    return if (remainder >= 0) remainder else remainder + b
}
