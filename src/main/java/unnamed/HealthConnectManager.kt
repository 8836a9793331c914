/*
 * Wraps a Health Connect client for step records. It covers the step read/write permissions, SDK
 * availability, reading the current hour's steps and inserting a manual steps record for a whole
 * hour; addStepsToCurrentHourBucket chains the read and the write. The client is set only by
 * initialize, when the SDK reports it is available. Until then, the read, write and permission
 * calls return 0, null or an empty set and do not fail. Hour buckets follow the system default
 * time zone.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object HealthConnectManager {

    private val writePermissions = setOf(
        HealthPermission.getWritePermission(StepsRecord::class),
    )

    private val readPermissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
    )

    /**
     * The union of both sets; hasAllPermission requires every entry in it to be granted.
     */
    private val allPermissions: Set<String> = writePermissions + readPermissions

    /**
     * Created once; callers launch it with getRequiredPermissions and get back the set that was
     * granted.
     */
    private val permissionRequestContract = PermissionController.createRequestPermissionResultContract()

    /**
     * Null until initialize runs on a device where the SDK is available; every suspend method
     * below checks it first.
     */
    private var client: HealthConnectClient? = null

    fun getRequiredPermissions(): Set<String> = allPermissions

    fun getPermissionRequestContract(): ActivityResultContract<Set<String>, Set<String>> = permissionRequestContract

    /**
     * Returns the version name of one fixed package, or null when getPackageInfo throws, for
     * example when the package is not installed.
     */
    fun getPikminVersionName(context: Context): String? {
        return try {
            val info = context.packageManager.getPackageInfo("com.nianticlabs.pikmin", 0)
            info.versionName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getSdkStatus(context: Context): Int {
        return HealthConnectClient.getSdkStatus(context)
    }

    suspend fun hasAllPermission(): Boolean {
        val current = getGrantedPermissions()
        return current.containsAll(allPermissions)
    }

    suspend fun getGrantedPermissions(): Set<String> {
        // Without a client this is the empty set, so hasAllPermission returns false.
        return client?.permissionController?.getGrantedPermissions() ?: emptySet()
    }

    /**
     * Example at 14:35: hoursAgo 0 gives 14:00 to 14:35, hoursAgo 2 gives 12:00 to 13:00, and a
     * negative value gives null. Truncation happens in the local zone, so buckets start on local
     * hour boundaries even in zones whose offset is not a whole hour.
     */
    fun getHourRange(hoursAgo: Int): Pair<Instant, Instant>? {
        if (hoursAgo < 0) return null
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val start = now.atZone(zone).truncatedTo(ChronoUnit.HOURS).toInstant().minus(hoursAgo.toLong(), ChronoUnit.HOURS)
        // the current hour ends at the present moment, earlier hours span a full hour
        val end = if (hoursAgo == 0) now else start.plus(1, ChronoUnit.HOURS)
        return start to minOf(end, now)
    }

    fun initialize(context: Context) {
        if (getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
            client = HealthConnectClient.getOrCreate(context.applicationContext)
        }
    }

    fun openHealthConnectSettings(context: Context) {
        val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns 0 when there is no client or no record in the current hour.
     */
    suspend fun readLatestStepsInCurrentBucket(): Long {
        val client = client ?: return 0
        val (startTime, endTime) = getHourRange(0) ?: return 0

        val request = ReadRecordsRequest(
            recordType = StepsRecord::class,
            timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
        )
        val response = client.readRecords(request)
        // Takes the count of the record that ends last and does not sum them; with several records
        // in the hour, only that one counts.
        val latest = response.records.maxByOrNull { it.endTime }
        return latest?.count ?: 0
    }

    suspend fun writeStepsToHourBucket(
        steps: Long,
        hoursAgo: Int,
    ): Pair<InsertRecordsResponse, StepsRecord>? {
        val client = client ?: return null
        val (start, end) = getHourRange(hoursAgo) ?: return null
        val zone = ZoneId.systemDefault()
        // Offsets are computed separately for start and end, so an hour that crosses a zone-rule
        // change gets correct offsets on both sides.
        val record = StepsRecord(
            startTime = start,
            startZoneOffset = zone.rules.getOffset(start),
            endTime = end,
            endZoneOffset = zone.rules.getOffset(end),
            count = steps,
            metadata = Metadata.manualEntry(),
        )
        val response = client.insertRecords(listOf(record))
        return response to record
    }

    data class AddStepsResult(
        val before: Long,
        val added: Long,
        val after: Long,
        val record: Pair<InsertRecordsResponse, StepsRecord>?,
    )

    /**
     * Example: 300 steps read and 200 added inserts a new record of 500 for the current hour.
     * Because a later read takes the latest record, the next call starts from 500. Without a
     * client, before is 0, after equals added and record is null.
     */
    suspend fun addStepsToCurrentHourBucket(addedSteps: Long): AddStepsResult {
        val beforeSteps = readLatestStepsInCurrentBucket()
        val afterSteps = beforeSteps + addedSteps
        return AddStepsResult(
            before = beforeSteps,
            added = addedSteps,
            after = afterSteps,
            record = writeStepsToHourBucket(afterSteps, 0),
        )
    }
}
