/*
 * A Robolectric test that drives the app's screens on this machine. start initializes WorkManager
 * and then either opens the steps screen or launches the manifest's launcher activity. For the
 * launcher, it runs the service that activity asked to start through create and startCommand. It
 * then pumps the main looper for 7 seconds so socket traffic can arrive, and prints the GPS
 * provider's last known location. show collects the visible TextViews' texts, falls back to the
 * Compose semantics texts when there are none, and draws the decor view into a PNG.
 * handInHealthConnect sets HealthConnectManager's static field client by reflection.
 */
package stubs

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dalnonia.ianygo.R
import com.dalnonia.ianygo.service.ConnectSocketService
import com.dalnonia.ianygo.ui.StepModifyActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.HealthConnectManager
import java.io.File
import java.time.Instant

/**
 * Hands Health Connect's client to the app where the platform's would be: Health Connect can't
 * run under Robolectric, so the served FakeHealthConnectClient (connect-testing) stands in for it.
 */
fun handInHealthConnect(client: HealthConnectClient) =
    HealthConnectManager::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, client)

/**
 * Host part, not the app's: plays the phone. Robolectric boots App, the manifest's launcher
 * activity is opened, the service it starts is run as Android would, and the screen's texts are
 * printed and saved as a PNG under target/. Options (system properties):
 *  - pc.socket=FILE: where the PC stand-in listens;
 *  - phone.screen=about: then taps the about icon and the site link;
 *  - phone.screen=steps: hands Health Connect's fake client to the app, opens the steps screen
 *    and confirms the preset 500 steps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRealLocalSocket::class, ShadowTestProviderLocationManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // What androidx.startup's provider does on a phone.
        WorkManager.initialize(app, Configuration.Builder().build())
        val screen = System.getProperty("phone.screen", "main")
        if (screen == "steps") return steps()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val service = shadowOf(app).nextStartedService
        if (service != null) Robolectric.buildService(ConnectSocketService::class.java, service).create().startCommand(0, 1)
        runFor(7000)
        show(main, "main")
        val location = app.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        println("phone: mock location ${location?.let { "${it.latitude},${it.longitude}" } ?: "none"}")
        if (screen == "about") {
            main.findViewById<View>(R.id.about)!!.performClick()
            val about = Robolectric.buildActivity(Class.forName(shadowOf(main).nextStartedActivity.component!!.className) as Class<Activity>).setup().get()
            show(about, "about")
            val site = about.findViewById<TextView>(R.id.site)!!
            (site.text as Spanned).getSpans(0, site.text.length, ClickableSpan::class.java).single().onClick(site)
            println("phone: the site link opens ${shadowOf(about).nextStartedActivity?.data}")
        }
    }

    private fun steps() {
        val client = FakeHealthConnectClient()
        handInHealthConnect(client)
        val activity = Robolectric.buildActivity(StepModifyActivity::class.java).setup().get()
        compose.onNodeWithText(app.getString(R.string.confirm)).performClick()
        compose.waitUntil(5000) { texts().any { it.startsWith("+") } }
        show(activity, "steps")
        val records = runBlocking {
            client.readRecords(ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.before(Instant.now().plusSeconds(1)))).records
        }
        records.forEach { println("Health Connect holds: ${it.count} steps, ${it.startTime} to ${it.endTime}") }
    }

    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun show(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView && view.isShown && view.text.isNotEmpty()) lines.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        if (lines.isEmpty()) lines.addAll(texts())
        println("phone: ${activity.javaClass.simpleName} shows:")
        lines.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("phone: screen saved as $file")
    }
}
