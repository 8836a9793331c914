/*
 * Robolectric tests that start the app through its launcher intent and check what start-up leaves
 * behind: the reported app type, a held base context and the socket service it started. They then
 * drive MainActivity through FlowBus events on the "main" and "service" buses, checking the
 * connection text and the mock-location permission dialog, including after the activity is
 * recreated. Other tests inflate and bind the generated view bindings directly. The last test
 * checks that a bus registered against a lifecycle owner delivers posts and is removed from
 * FlowBus once that owner is destroyed.
 */
package com.dalnonia.ianygo

import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.test.core.app.ApplicationProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.ianygo.common.event.moudel.AppType
import com.dalnonia.ianygo.common.utils.FlowBus
import com.dalnonia.ianygo.databinding.ActivityAboutBinding
import com.dalnonia.ianygo.databinding.ActivityMainBinding
import com.dalnonia.ianygo.databinding.ActivityWellcomeBinding
import com.dalnonia.ianygo.databinding.DialogMockPermissionBinding
import com.dalnonia.ianygo.databinding.DialogPrivacyBinding
import com.dalnonia.ianygo.service.ConnectSocketService
import com.dalnonia.ianygo.ui.AboutActivity
import com.dalnonia.ianygo.ui.HealthConnectTutorialActivity
import com.dalnonia.ianygo.ui.MainActivity
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppTypeReporter
import unnamed.BaseContextHolder

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Robolectric creates this application before each test body runs, so the start-up checks
     * below see its effects.
     */
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Resolves the package's launcher intent, asserts that it names MainActivity, and then runs
     * that activity through setup(). The test therefore takes the same path that a tap on the
     * launcher icon would.
     */
    private fun launchMain(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /**
     * Looks the dialog fragment up by its "XmDialog" tag. A null result means no such dialog is
     * attached, which the tests read as no dialog showing.
     */
    private fun permissionDialog(activity: MainActivity): BaseDialog? {
        idleMain()
        return activity.supportFragmentManager.findFragmentByTag("XmDialog") as BaseDialog?
    }

    @Test
    fun startsIntoMainActivityAfterAppStartUpAndItsEntriesOpenTheirScreens() {
        val activity = launchMain()
        // These three checks cover start-up side effects: the app type reported, a base context
        // held, and the socket service started from the application.
        assertEquals(AppType.MAC_ULTFONE.value, AppTypeReporter.type)
        assertNotNull(BaseContextHolder.baseContext)
        assertEquals(ConnectSocketService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Each entry only starts an intent, which Robolectric records instead of launching, so
        // nextStartedActivity shows which screen was asked for.
        activity.binding.about.performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.binding.pikminStepEntrance.performClick()
        assertEquals(HealthConnectTutorialActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainScreenShowsWhetherThePcIsConnected() {
        val activity = launchMain()
        // Posting the start and close events on the "main" bus switches the status text between
        // the connected and disconnected strings.
        FlowBus.getEventBus<String>("main").postMain("even_socket_start")
        idleMain()
        assertEquals(app.getString(R.string.pc_connected), activity.binding.content.text)
        FlowBus.getEventBus<String>("main").postMain("even_socket_close")
        idleMain()
        assertEquals(app.getString(R.string.pc_disconnected), activity.binding.content.text)
    }

    @Test
    fun withoutMockPermissionTheDialogShowsAndClosedIsPosted() {
        // Sets the mock-location app-op for this app's uid to MODE_ERRORED, so MainActivity finds
        // the permission missing.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED
        )
        val events = busEvents("service")
        // Built without the launcher intent, unlike launchMain, because the controller is kept for
        // the recreate below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = permissionDialog(controller.get())!!
        assertEquals(listOf("even_permission_close"), events)
        assertTrue(dialog.dialog!!.isShowing)
        // Because the dialog is not cancelable, neither back nor an outside touch can dismiss it;
        // only its buttons can.
        assertFalse(dialog.isCancelable)

        // The phone turns: one dialog shows, and its buttons act on the new screen.
        val activity = controller.recreate().get()
        // Counts every BaseDialog fragment, not only the tagged one, so a second copy shown after
        // the recreate would fail the size check.
        val shown = activity.supportFragmentManager.fragments.filterIsInstance<BaseDialog>()
        assertEquals(1, shown.size)
        assertTrue(shown[0].dialog!!.isShowing)
        // Binds the view of the dialog that the fragment manager restored, so the clicks use that
        // instance's listeners.
        val view = DialogMockPermissionBinding.bind(shown[0].dialogView!!)
        view.buttonOpen.performClick()
        // The open button asks for developer settings, which is where the mock location app is
        // chosen.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        view.buttonClose.performClick()
        // Once the close button has dismissed the dialog, it is no longer found by its tag.
        assertNull(permissionDialog(activity))
    }

    @Test
    fun withMockPermissionOpenIsPostedAndNoDialogShows() {
        // No app-op mode is set in this test, so the permission check passes and the activity
        // posts the open event instead of showing the dialog.
        val events = busEvents("service")
        val activity = launchMain()
        assertNull(permissionDialog(activity))
        assertEquals(listOf("even_permission_open"), events)
    }

    @Test
    fun theViewBindingsBindTheLayoutsTheyInflate() {
        // Inflates through the app theme so that theme attributes used in the layouts resolve.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme))
        val main = ActivityMainBinding.inflate(inflater)
        // The root of the main layout is itself the view bound as layout, so both fields hold the
        // same view.
        assertSame(main.root, main.layout)
        assertEquals(R.id.main_icon, main.mainIcon.id)
        assertEquals(R.id.site, ActivityAboutBinding.inflate(inflater).site.id)
        assertTrue(ActivityWellcomeBinding.inflate(inflater).root.childCount == 0)
        assertEquals(R.id.image, DialogMockPermissionBinding.inflate(inflater).image.id)
        val parent = FrameLayout(app)
        // With attachToParent set to true, the root is added to parent, which the next check
        // confirms.
        val privacy = DialogPrivacyBinding.inflate(inflater, parent, true)
        assertSame(parent, privacy.root.parent)
        assertEquals(R.id.no_agree, privacy.noAgree.id)
    }

    @Test
    fun aBindingNamesTheMissingViewByItsId() {
        // Binding an empty ConstraintLayout fails at the first required view it cannot find. The
        // message names that view by its resource name, not by its number.
        val empty = runCatching { ActivityMainBinding.bind(ConstraintLayout(app)) }.exceptionOrNull()!!
        assertEquals("Missing required view with ID: com.dalnonia.ianygo:id/about", empty.message)
    }

    @Test
    fun flowBusDeliversToARegisteredOwnerAndDropsTheBusOnceItIsDestroyed() {
        val owner = TestOwner()
        val received = mutableListOf<String>()
        // The receiver is tied to owner's lifecycle, and the post reaches it only after idleMain
        // runs.
        FlowBus.getEventBus<String>("test").register(owner) { received.add(it) }
        FlowBus.getEventBus<String>("test").postMain("hello")
        idleMain()
        assertEquals(listOf("hello"), received)

        // Moving the owner to DESTROYED is expected to drop the "test" bus from eventBuses.
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        idleMain()
        assertFalse("test" in FlowBus.eventBuses)
    }
}
