package com.dalnonia.ianygo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.dalnonia.ianygo.common.utils.FlowBus
import org.robolectric.Shadows.shadowOf
import java.util.Collections

/** A lifecycle owner that a test moves by hand. */
class TestOwner : LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
}

/** Everything posted on the FlowBus bus [key] from now on. */
fun busEvents(key: String): List<String> {
    val events = Collections.synchronizedList(mutableListOf<String>())
    FlowBus.getEventBus<String>(key).register(TestOwner()) { events.add(it) }
    return events
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds, for up to [seconds]. */
fun eventually(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        idleMain()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
        Thread.sleep(20)
    }
}

/** Answers the runtime permission request that [activity] made last, as the system's dialog would. */
fun answerPermissionRequest(activity: Activity, granted: (String) -> Boolean) {
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    val results = names.map { if (granted(it)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
}
