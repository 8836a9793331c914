package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object DispatcherProvider {
    /**
     * IO for blocking work, Main for the UI thread.
     */
    fun dispatcher(io: Boolean): CoroutineDispatcher = if (io) Dispatchers.IO else Dispatchers.Main
}
