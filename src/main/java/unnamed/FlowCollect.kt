@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.internal.NopCollector
import kotlinx.coroutines.flow.mapLatest

/**
 * Collects the flow and ignores every emitted value.
 */
suspend fun Flow<*>.consume() =
    collect(NopCollector)

/**
 * Collects the flow, running [action] for the values it emits.
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun <T> Flow<T>.collectLatest(
    action: suspend (value: T) -> Unit
) {
    // Builds the pipeline from this flow and action, then runs it through consume.
    mapLatest(action)
        .buffer(0)
        .consume()
}
