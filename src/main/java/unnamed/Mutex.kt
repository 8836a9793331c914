/*
 * Declares a lock contract with suspending, trying and unlocking operations, each taking an
 * optional owner.
 */
package unnamed

interface Mutex {
    suspend fun lock(owner: Any? = null)
    fun tryLock(owner: Any? = null): Boolean
    fun isLocked(): Boolean
    fun unlock(owner: Any? = null)
}
