package unnamed

internal class DisposeHandler(
    private val handle: el0
) : nb1() {
    override val u: Boolean get() = false
    /**
     * The cause is ignored; the handle is disposed in every case.
     */
    override fun v(cause: Throwable?) {
        handle.dispose()
    }
}
