package unnamed

import android.app.Activity

/**
 * The app's open activities; a destroyed one is taken out.
 */
object ActivityStack {
    private val activities = mutableListOf<Activity>()

    @Synchronized
    fun remove(activity: Activity) {
        activities.remove(activity)
    }
}
