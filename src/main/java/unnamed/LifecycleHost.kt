package unnamed

import android.os.Handler

/**
 * What activities and fragments share: a main-thread handler, whether the screen is gone, and the
 * activity's presenter.
 */
interface LifecycleHost {
    val handler: Handler
    val isActivityDestroyed: Boolean
    val presenter: ActivityPresenter?
}
