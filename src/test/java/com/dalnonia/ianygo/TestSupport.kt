package com.dalnonia.ianygo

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
