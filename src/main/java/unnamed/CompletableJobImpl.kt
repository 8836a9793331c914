package unnamed

open class CompletableJobImpl(parent: gb1?) : pb1(true), w10 {
    @JvmField
    val parentChainFlag: Boolean

    init {
        e0(parent)
        // Computed once during construction, after e0(parent) has attached the parent.
        parentChainFlag = computeParentChainFlag()
    }

    // Walks up the chain of parent jobs and reports whether any of them answers U() with true.
    fun computeParentChainFlag(): Boolean {
        // The walk stops, returning false, at the first node that is not px or whose t() is null.
        var node = Y() as? px ?: return false
        while (true) {
            val job = node.t() ?: return false
            if (job.U()) return true
            node = job.Y() as? px ?: return false
        }
    }

    override fun U(): Boolean = parentChainFlag

    override val V: Boolean get() = true
    override fun complete(): Boolean = m0(so4.a)
    override fun j(cause: Throwable): Boolean = m0(z10(cause))
}
