package unnamed

/**
 * Throws ClassCastException naming the expected type whenever isInstance rejects the value.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> checkedCast(expectedType: ValueType<T>, value: Any?): T =
    if (expectedType.isInstance(value)) {
        value as T
    } else {
        throw ClassCastException("Value cannot be cast to ${expectedType.describe()}")
    }
