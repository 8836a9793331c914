/*
 * Compose tests of StepModifyActivity on a 360 x 800 dp screen. The rule starts the activity
 * before each test body, and each body then hands a FakeHealthConnectClient to
 * HealthConnectManager, so only code that reads the client after launch, such as the confirm
 * action, can see the fake. The tests tap confirm, wait for the list line that the asynchronous
 * write adds, and compare the step counts in the fake store and the latest toast. They cover the
 * preset 500, picking 300, typed input, zero, missing permissions and an insert that returns no
 * ids. The last test checks getHourRange's bounds.
 */
package com.dalnonia.ianygo.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.stub
import androidx.health.connect.client.time.TimeRangeFilter
import com.dalnonia.ianygo.R
import com.dalnonia.ianygo.answerPermissionRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.handInHealthConnect
import unnamed.HealthConnectManager
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class StepsTest {
    @get:Rule
    val compose = createAndroidComposeRule<StepModifyActivity>()

    /**
     * Formats a resource string with arguments, so the expected texts match the app's own formats.
     */
    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /**
     * Blocks on the fake client and returns the count of every steps record since the epoch.
     */
    private fun stored(client: FakeHealthConnectClient) = runBlocking {
        client.readRecords(ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records.map { it.count }
    }

    private fun confirm() = compose.onNodeWithText(text(R.string.confirm)).performClick()

    /**
     * The write runs asynchronously, so this polls the semantics tree for up to 5 s; waitUntil
     * throws if the text never appears.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun confirmWritesBeforePlusAddedIntoTheHourAndListsEachRecord() {
        val client = FakeHealthConnectClient().also { handInHealthConnect(it) }
        confirm()
        awaitText(text(R.string.step_record_write_success, 500))
        assertEquals(listOf(500L), stored(client))
        assertEquals(text(R.string.step_write_success), ShadowToast.getTextOfLatestToast())

        // The second record holds 800, which is the earlier 500 plus the 300 picked now. Both
        // records stay stored, and the sets are compared because record order isn't asserted. The
        // first entry remains in the list.
        compose.onNodeWithText("300").performClick()
        confirm()
        awaitText(text(R.string.step_record_write_success, 300))
        assertEquals(setOf(500L, 800L), stored(client).toSet())
        compose.onNodeWithText(text(R.string.step_record_write_success, 500)).assertExists()
    }

    @Test
    fun aCustomEntryKeepsOnlyDigitsAtMostFour() {
        val client = FakeHealthConnectClient().also { handInHealthConnect(it) }
        compose.onNode(hasSetTextAction()).performTextInput("12a345")
        // "12a345" becomes "1234": the letter is dropped and the input is cut to four digits.
        compose.onNode(hasSetTextAction()).assert(hasText("1234"))
        confirm()
        awaitText(text(R.string.step_record_write_success, 1234))
        assertEquals(listOf(1234L), stored(client))
    }

    @Test
    fun zeroStepsWriteNothing() {
        val client = FakeHealthConnectClient().also { handInHealthConnect(it) }
        // Tapping the empty custom field and then confirming must write nothing and show the
        // empty-record line instead.
        compose.onNode(hasSetTextAction()).performClick()
        confirm()
        compose.waitForIdle()
        assertEquals(emptyList<Long>(), stored(client))
        compose.onNodeWithText(text(R.string.empty_step_record)).assertExists()
    }

    @Test
    fun withoutPermissionsTheRequestIsMadeAndNothingWritten() {
        // With grantAll = false, nothing is granted, so confirm must request exactly the set from
        // getRequiredPermissions and store nothing.
        val client = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = false))
        handInHealthConnect(client)
        confirm()
        compose.waitForIdle()
        assertEquals(HealthConnectManager.getRequiredPermissions(), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toSet())
        assertEquals(emptyList<Long>(), stored(client))

        // still missing after the request: Health Connect's settings open
        answerPermissionRequest(compose.activity) { false }
        // When every permission is denied, the next activity started is Health Connect's settings
        // action.
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun aWriteWithoutARecordIdIsListedAsFailed() {
        val client = FakeHealthConnectClient().also { handInHealthConnect(it) }
        // An insert response with no record ids counts as a failed write: the list shows the
        // failed line and the toast asks the user to check the network.
        client.overrides.insertRecords = stub(InsertRecordsResponse(emptyList()))
        confirm()
        awaitText(text(R.string.step_record_write_fail))
        assertEquals(text(R.string.check_network_state), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hourRangesAreTheCurrentHourSoFarOrAWholeEarlierHour() {
        // The start of the current hour in the system time zone, which the ranges are measured
        // from.
        val hourStart = Instant.now().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS).toInstant()
        val (start, end) = HealthConnectManager.getHourRange(0)!!
        assertEquals(hourStart, start)
        assertTrue(end > start && end <= Instant.now())
        // Worked example: at 14:25, getHourRange(0) spans 14:00 to 14:25, getHourRange(2) spans
        // 12:00 to 13:00, and a negative offset gives null.
        assertEquals(hourStart.minus(2, ChronoUnit.HOURS) to hourStart.minus(1, ChronoUnit.HOURS), HealthConnectManager.getHourRange(2))
        assertNull(HealthConnectManager.getHourRange(-1))
    }
}
