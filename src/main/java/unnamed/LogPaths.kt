package unnamed

import android.os.Environment
import com.dalnonia.ianygo.App

object LogPaths {
    val externalStorage = Environment.getExternalStorageDirectory().absolutePath
    val filesDir = App.getInstance().getExternalFilesDir(null)?.absolutePath
    /**
     * If the external files dir is null, filesDir is null and logDir becomes
     * "null/log/". All three values are fixed on first access.
     */
    val logDir = filesDir + "/log/"
}
