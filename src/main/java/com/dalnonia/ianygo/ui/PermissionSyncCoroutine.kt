/*
 * Refreshes two Compose boolean states: one from the permission check, one from whether a version
 * name lookup finds a value, each passed through its own helper.
 */
package com.dalnonia.ianygo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import unnamed.HealthConnectManager

suspend fun permissionSyncCoroutine(
    context: Context,
    authorized: MutableState<Boolean>,
    downloaded: MutableState<Boolean>
) {
    updateAuthorized(authorized, HealthConnectManager.hasAllPermission())
    // Any non-null version name, even an empty one, counts as downloaded.
    updateDownloaded(downloaded, HealthConnectManager.getPikminVersionName(context) != null)
}

fun updateAuthorized(state: MutableState<Boolean>, value: Boolean) {
    state.setAuthorized(value)
}

fun updateDownloaded(state: MutableState<Boolean>, value: Boolean) {
    state.setDownloaded(value)
}
