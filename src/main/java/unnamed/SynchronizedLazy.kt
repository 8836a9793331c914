@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.io.Serializable

/**
 * Implements Lazy with double-checked locking. The volatile field is read without a lock, and only
 * while it still holds the sentinel does a caller take the lock and run the initializer. The
 * initializer therefore runs at most once unless it throws. Serialization writes an already
 * computed copy.
 */
class SynchronizedLazy<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer

    @Volatile private var _value: Any? = UNINITIALIZED_VALUE

    /**
     * Defaults to this instance; passing a shared object makes the initialization lock on it
     * instead.
     */
    private val lock = lock ?: this

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = _value
                if (_v2 !== UNINITIALIZED_VALUE) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Dropped after success so that whatever it captured can be collected; if it
                    // throws, _value keeps the sentinel and the next access tries again.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    /**
     * Calling value here forces initialization, so the serialized form always holds a computed
     * value.
     */
    private fun writeReplace(): Any = InitializedLazyImpl(value)
}
