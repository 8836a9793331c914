package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

/**
 * A null receiver is stored as NullSurrogate, so the state value itself is never null.
 */
fun <T> T.toStateFlow(): MutableStateFlow<T> = StateFlowImpl(this ?: NullSurrogate)

/**
 * The public getters always return this same instance, so identity checks against NoneState hold.
 */
private val NONE_STATE = StateMarker("NONE")

val NoneState: StateMarker
    get() = NONE_STATE

private val PENDING_STATE = StateMarker("PENDING")

val PendingState: StateMarker
    get() = PENDING_STATE

/**
 * Returns this flow unchanged when the requested capacity is 0, 1 or -2 together with
 * [BufferOverflow.DROP_OLDEST]; any other combination is handed to [fuseFlow].
 */
internal fun <T> StateFlow<T>.adjustBuffer(
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow,
): Flow<T> {
    // Only DROP_OLDEST with capacity 0, 1 or -2 keeps the same flow; every other pairing is fused.
    if ((capacity in 0..1 || capacity == -2) && onBufferOverflow == BufferOverflow.DROP_OLDEST) {
        return this
    }
    return fuseFlow(this, context, capacity, onBufferOverflow)
}
