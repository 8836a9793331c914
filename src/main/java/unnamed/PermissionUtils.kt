package unnamed

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

object PermissionUtils {
    /**
     * True when this app is the chosen mock-location app, that is its mock-location app-op is
     * allowed.
     */
    @Suppress("DEPRECATION")
    fun isGranted(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_MOCK_LOCATION,
            Process.myUid(),
            context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }
}
