package unnamed

import android.content.Context

/**
 * Keeps the base context that Application.attachBaseContext hands over.
 */
object BaseContextHolder {
    var baseContext: Context? = null
        private set

    fun setContext(base: Context) {
        baseContext = base
    }
}
