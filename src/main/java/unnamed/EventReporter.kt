package unnamed

import android.content.Context

/**
 * Stand-in for the analytics service, which can't be had here: each report goes to [LogUtil],
 * with the app type.
 */
object EventReporter {
    fun report(context: Context, name: String, value: String) {
        LogUtil.log("event ${context.packageName} [${AppTypeReporter.type}] $name: $value")
    }
}
