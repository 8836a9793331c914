package unnamed

object AppScope {
    /**
     * The scope is created on first access and shared afterwards; lazy is synchronized by default.
     */
    private val scopeLazy: Lazy<ib0> = lazy {
        createScope()
    }

    val scope: ib0
        get() = scopeLazy.value

    private fun createScope(): ib0 {
        return jb0.b()
    }
}
