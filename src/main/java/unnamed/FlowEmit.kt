package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

/**
 * Unchecked cast: the Function3 type arguments are not verified at runtime.
 */
@Suppress("UNCHECKED_CAST")
internal val emitFunction = FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
