/*
 * Builds and starts coroutines from suspend lambdas with a receiver by calling them directly as a
 * Function2 that takes the receiver and a continuation. RestartableSuspendFunction returns an
 * unstarted continuation whose first resume runs the block. startCoroutine runs the block at once.
 * intercepted lets a caller add the context's dispatcher afterwards. The file-level suppression
 * gives access to the internal continuation classes of the standard library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates a continuation that runs [block] with receiver [r] when first resumed, without interception.
 */
@Suppress("UNCHECKED_CAST")
fun <R, T> RestartableSuspendFunction(block: suspend R.() -> T, r: R, completion: Continuation<T>): Continuation<Unit> {

    // The completion goes through the debug probe hook first, so every path below wraps the probed
    // continuation and not the raw completion.
    val retContinuation = probeCoroutineCreated(completion)

    // For a BaseContinuationImpl, its own create builds the continuation and the wrappers below are skipped.
    if (block is BaseContinuationImpl)
        return block.create(r, retContinuation)

    val context = retContinuation.context

    // An empty context selects RestrictedContinuationImpl, which only accepts that context; any
    // other context needs ContinuationImpl, which carries it.
    return if (context === EmptyCoroutineContext) object : RestrictedContinuationImpl(retContinuation as Continuation<Any?>) {

        // State: 0 before the block runs, 1 after it has started and suspended, 2 once its result
        // has come back.
        private var label = 0

        override fun invokeSuspend(result: Result<Any?>): Any? =

            when (label) {

                0 -> {

                    label = 1

                    // A failure passed to the first resume is rethrown here, so the block never
                    // starts.
                    result.getOrThrow()

                    (block as Function2<R, Continuation<T>, Any?>).invoke(r, this as Continuation<T>)
                }

                1 -> {

                    label = 2

                    // The block's final value arrives here after it suspended, and is passed on to
                    // the completion; an exception is rethrown instead.
                    result.getOrThrow()
                }

                else -> error("This coroutine had already completed")
            }
    } as Continuation<Unit>

    else object : ContinuationImpl(retContinuation as Continuation<Any?>, context) {

        // The same three-state machine as above, for a non-empty context.
        private var label = 0

        override fun invokeSuspend(result: Result<Any?>): Any? =
            when (label) {

                0 -> {

                    label = 1

                    result.getOrThrow()

                    (block as Function2<R, Continuation<T>, Any?>).invoke(r, this as Continuation<T>)
                }

                1 -> {

                    label = 2

                    result.getOrThrow()
                }

                else -> error("This coroutine had already completed")
            }
    } as Continuation<Unit>
}

/**
 * Wraps this continuation so that a resumed failure is rethrown and a resumed value is passed through.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Continuation<T>.createResumeContinuation(): Continuation<T> {
    val context = context
    // Whatever invokeSuspend returns or throws goes to this continuation, the wrapper's
    // completion.
    return if (context === EmptyCoroutineContext) object : RestrictedContinuationImpl(this as Continuation<Any?>) {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            return result.getOrThrow()
        }
    } as Continuation<T>
    else object : ContinuationImpl(this as Continuation<Any?>, context) {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            return result.getOrThrow()
        }
    } as Continuation<T>
}

/**
 * Only a ContinuationImpl can look up the context's interceptor; any other continuation is
 * returned unchanged.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>

@Suppress("UNCHECKED_CAST")
fun <R, T> startCoroutine(block: suspend R.() -> T, r: R, completion: Continuation<T>): Any? {
    // The block runs on the caller's thread; the return value is either its result or
    // COROUTINE_SUSPENDED, which the caller must check for.
    return (block as Function2<R, Continuation<T>, Any?>).invoke(
        r,
        probeCoroutineCreated(completion)
            .createResumeContinuation(),
    )
}
