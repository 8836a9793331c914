package unnamed

import android.util.Log
import java.io.File

/**
 * The app's log: each line goes to Logcat and is appended to log.txt in [LogPaths.logDir].
 */
object LogUtil {
    private const val TAG = "LogUtil"

    fun log(msg: String) {
        Log.d(TAG, msg)
        try {
            val dir = File(LogPaths.logDir)
            dir.mkdirs()
            File(dir, "log.txt").appendText("${System.currentTimeMillis()} $msg\n")
        } catch (e: Exception) {
            Log.e(TAG, "log file not written", e)
        }
    }
}
