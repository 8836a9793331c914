/*
 * Provides one process-wide MainScope, created lazily on first read of scope and then reused for
 * every caller.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object AppScope {
    private val scopeLazy: Lazy<CoroutineScope> = lazy {
        createScope()
    }

    val scope: CoroutineScope
        get() = scopeLazy.value

    private fun createScope(): CoroutineScope {
        return MainScope()
    }
}
