/*
 * Holds three values as an immutable, serializable data class that prints as (first, second,
 * third).
 */
package unnamed

import java.io.Serializable

internal data class TripleValue<out A, out B, out C>(
    val first: A,
    val second: B,
    val third: C
) : Serializable {
    override fun toString(): String = "($first, $second, $third)"
}
