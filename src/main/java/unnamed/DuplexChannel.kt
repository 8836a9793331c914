package unnamed

/**
 * Combines ld1 and jd1 and adds no members of its own.
 */
interface DuplexChannel<T, V> : ld1<T, V>, jd1
