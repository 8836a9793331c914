package unnamed

/**
 * Collects the flow and ignores every emitted value.
 */
suspend fun rv0<*>.consume() =
    collect(oy1)

/**
 * Collects the flow, running [action] for the values it emits.
 */
suspend fun <T> rv0<T>.collectLatest(
    action: suspend (value: T) -> Unit
) {
    // Builds the pipeline from this flow and action, then runs it through dw0.f.
    dw0.f(
        dw0.d(dw0.v(this, action), 0)
    )
}
