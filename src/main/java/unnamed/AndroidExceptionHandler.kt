package unnamed

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AndroidExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // the pre-handler is only used below Android P
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // no-op
            return
        }

        // use the pre-handler if it's present
        (findPreHandler()?.invoke(null) as? Thread.UncaughtExceptionHandler)
            ?.uncaughtException(Thread.currentThread(), exception)
    }

    /**
     * Cached pre-handler method instance.
     *
     * Holds `this` until the first lookup, afterwards the found [Method],
     * or null when [findPreHandler] could not find a usable one.
     */
    @Volatile
    @Suppress("UNCHECKED_CAST")
    private var _preHandler: Any? = this // this == initial (not loaded)

    /**
     * Two threads may both run the reflection on first use; each stores the same outcome.
     */
    fun findPreHandler(): Method? {
        val value = _preHandler
        if (value !== this) return value as Method? // already loaded in previous access
        // Initial handler -- try load it

        val result = try {
            Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler").let {
                // Only a public static method is accepted, because handleException invokes it with
                // a null receiver.
                if (Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers)) {
                    it
                } else {
                    null
                }
            }
        } catch (t: Throwable) {
            // Any failure, including a missing method, is cached as null so the lookup is not
            // retried.
            null
        }
        // replace with the loaded result
        _preHandler = result
        return result
    }
}
