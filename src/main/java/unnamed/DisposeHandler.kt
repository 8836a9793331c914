/*
 * Job completion node that disposes the wrapped handle when invoked; onCancelling false means it
 * runs on final completion, not when cancellation starts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.JobNode

internal class DisposeHandler(
    private val handle: DisposableHandle
) : JobNode() {
    override val onCancelling: Boolean get() = false
    override fun invoke(cause: Throwable?) {
        handle.dispose()
    }
}
