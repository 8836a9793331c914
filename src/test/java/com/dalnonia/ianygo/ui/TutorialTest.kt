/*
 * Robolectric tests of HealthConnectTutorialActivity. Before each launch, a fake client is handed
 * in whose permission controller starts with nothing granted. The tests press buttons through
 * Compose, answer the system permission dialog with answerPermissionRequest, and then check the
 * intents started and whether the authorized label shows. They cover a partial grant followed by a
 * full grant, the choice between the store app and the web page, grants made outside the dialog
 * being reread on resume, and step three leading to the steps screen.
 */
package com.dalnonia.ianygo.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.dalnonia.ianygo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dalnonia.ianygo.answerPermissionRequest
import stubs.handInHealthConnect
import unnamed.HealthConnectManager

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept as a field so that a test can grant permissions later by hand and the running activity
     * sees the change.
     */
    private val permissions = FakePermissionController(grantAll = false)
    private lateinit var scenario: ActivityScenario<HealthConnectTutorialActivity>
    private lateinit var activity: HealthConnectTutorialActivity

    @Before
    fun launch() {
        // The fake is handed in before launch, so the activity's first permission check already
        // uses it.
        handInHealthConnect(FakeHealthConnectClient(permissionController = permissions))
        scenario = ActivityScenario.launch(HealthConnectTutorialActivity::class.java)
        // onActivity blocks until the callback has run, so activity is set before any test body
        // uses it.
        scenario.onActivity { activity = it }
    }

    private fun text(id: Int) = activity.getString(id)

    /**
     * Taps the request button, answers the dialog with the given rule per permission name, and
     * then waits for Compose to settle.
     */
    private fun requestPermissions(granted: (String) -> Boolean) {
        compose.onNodeWithText(text(R.string.request_permission)).performClick()
        answerPermissionRequest(activity, granted)
        compose.waitForIdle()
    }

    @Test
    fun aPartialGrantOpensTheSettingsAndAFullOneMarksAuthorized() {
        // Granting only the names that contain "WRITE" leaves the rest missing, so the settings
        // open and no authorized label appears; the full grant after that shows the label.
        requestPermissions { it.contains("WRITE") }
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        compose.onNodeWithText(text(R.string.authorized)).assertDoesNotExist()

        requestPermissions { true }
        compose.onNodeWithText(text(R.string.authorized)).assertExists()
    }

    @Test
    fun theStoreButtonPrefersTheStoreAppAndFallsBackToTheWebPage() {
        val packages = shadowOf(activity.packageManager)
        // Registers an activity with a VIEW filter for the scheme, so Robolectric's package
        // manager can resolve intents with that scheme.
        fun installViewer(component: ComponentName, scheme: String) {
            packages.addActivityIfNotPresent(component)
            val filter = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) }
            packages.addIntentFilterForActivity(component, filter)
        }
        // With only an https viewer installed, the tap opens the web page. Once a store package
        // that handles "market" is added, the tap targets that package with a market address.
        installViewer(ComponentName("org.example.browser", "Browser"), "https")
        compose.onNodeWithText(text(R.string.goto_google_play)).performScrollTo().performClick()
        assertEquals("https", shadowOf(activity).nextStartedActivity.data!!.scheme)

        installViewer(ComponentName("com.android.vending", "Store"), "market")
        compose.onNodeWithText(text(R.string.goto_google_play)).performScrollTo().performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("market", store.data!!.scheme)
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun grantsAreReadAgainOnResumeAndStepThreeOpensTheStepsScreen() {
        compose.onNodeWithText(text(R.string.authorized)).assertDoesNotExist()
        permissions.grantPermissions(HealthConnectManager.getRequiredPermissions())
        // Granting alone doesn't change the label. Dropping to STARTED and back to RESUMED runs
        // onResume again, which is where the grants are read.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText(text(R.string.authorized)).assertExists()

        // The final button must start StepModifyActivity and finish the tutorial.
        compose.onNodeWithText(text(R.string.all_done)).performScrollTo().performClick()
        assertEquals(StepModifyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
