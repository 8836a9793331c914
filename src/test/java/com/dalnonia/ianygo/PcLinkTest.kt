package com.dalnonia.ianygo

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Intent
import android.location.LocationManager
import android.net.LocalSocket
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalnonia.ianygo.bean.LatLng
import com.dalnonia.ianygo.common.applyMockBroadcast.ApplyMockBroadcastReceiver
import com.dalnonia.ianygo.service.ConnectSocketService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PcStandIn
import stubs.ShadowRealLocalSocket
import stubs.ShadowTestProviderLocationManager
import unnamed.LogPaths
import unnamed.MessageHandler
import unnamed.SocketMessageManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRealLocalSocket::class, ShadowTestProviderLocationManager::class])
class PcLinkTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * createTempFile only reserves a unique path; the file is deleted at once so nothing occupies
     * that path when the socket is bound there.
     */
    private val socketFile = File.createTempFile("pc-link", ".sock").apply { delete() }
    private val pc = PcStandIn(socketFile.path, emptyList())
    /**
     * A getter, so each read fetches the LocationManager again, which is shadowed by
     * ShadowTestProviderLocationManager.
     */
    private val locations get() = app.getSystemService(LocationManager::class.java)!!
    /**
     * Built once per test instance: startService drives its create and startCommand, and tearDown
     * destroys it.
     */
    private val service = Robolectric.buildService(ConnectSocketService::class.java, Intent(app, ConnectSocketService::class.java))

    @Before
    fun setUp() {
        System.setProperty("pc.socket", socketFile.path)
        // SynchronousExecutor runs enqueued work on the calling thread, so a work request is
        // finished by the time the looper idling that enqueued it returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun tearDown() {
        service.destroy()
        // the closed link's reading loop ends on its own thread: let it, before the next link
        Thread.sleep(200)
        pc.close()
        System.clearProperty("pc.socket")
    }

    private fun startService(): ConnectSocketService {
        service.create().startCommand(0, 1)
        pc.awaitConnection()
        return service.get()
    }

    /**
     * In these tests MODE_ERRORED stands for a refused mock-location permission and MODE_ALLOWED
     * for a granted one.
     */
    private fun setMockPermission(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)

    /** The next frame from the phone that contains [part], the others skipped. */
    private fun pcReceives(part: String, seconds: Long = 10): String {
        // Each poll removes a frame from pc.received whether or not it matches, so frames skipped
        // here are gone for later calls.
        var found: String? = null
        eventually(seconds) { found = pc.received.poll()?.takeIf { part in it }; found != null }
        return found!!
    }

    @Test
    fun theServiceConnectsKeepsItselfGoingAndSendsHeartbeats() {
        val main = busEvents("main")
        val service = startService()
        // A foreground notification shows that the service promoted itself to the foreground on
        // start.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        eventually { "even_socket_start" in main }

        // from Android 12 the next round is a work request, enqueued 5 s later, that starts the service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // single() also asserts that exactly one work request carries this tag; with the
        // synchronous executor it has already run, so its state is SUCCEEDED.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(Work::class.java.name).get().single()
        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        assertEquals(ConnectSocketService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        pcReceives("heartbeat", 8)
    }

    @Test
    fun aLocationFromThePcBecomesThePhonesMockLocation() {
        startService()
        // Both providers are checked with zero tolerance, so the coordinates must come through
        // unchanged from the frame.
        pc.send(PcStandIn.location(31.2304, 121.4737))
        eventually { locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null }
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val location = locations.getLastKnownLocation(provider)!!
            assertEquals(31.2304, location.latitude, 0.0)
            assertEquals(121.4737, location.longitude, 0.0)
            assertTrue(location.isMock)
        }
    }

    @Test
    fun aMalformedOrOversizedFrameIsReportedAndTheNextOneHandled() {
        val main = busEvents("main")
        startService()
        // A truncated JSON body, whose parse failure is expected to be logged as a
        // JsonSyntaxException.
        pc.send(PcStandIn.frame("{\"action\":"))
        // A body of 4096 spaces, whose length the reader refuses and logs as "length 4096".
        pc.send(PcStandIn.frame(" ".repeat(4096)))
        // A valid location sent after both bad frames proves the link kept reading past them.
        pc.send(PcStandIn.location(1.5, 2.5))
        eventually { locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null }
        // The last "main" event is still the socket start, so neither bad frame closed the link.
        assertEquals("even_socket_start", main.last())
        val log = File(LogPaths.logDir, "log.txt").readText()
        assertTrue(log.contains("Error: JsonSyntaxException error"))
        assertTrue(log.contains("Error: length 4096"))
    }

    @Test
    fun aPermissionQueryIsAnsweredWithTheMockLocationState() {
        startService()
        // The answer's type is 1 while the app-op is at its default and 0 once it is MODE_ERRORED;
        // each pcReceives call consumes one answer.
        pc.send(PcStandIn.permissionQuery())
        assertTrue(pcReceives("simulateLocationPermission").contains("\"type\":1"))
        setMockPermission(AppOpsManager.MODE_ERRORED)
        pc.send(PcStandIn.permissionQuery())
        assertTrue(pcReceives("simulateLocationPermission").contains("\"type\":0"))
    }

    @Test
    fun aRefusedLocationTellsThePcUntilThePermissionIsGranted() {
        val service = busEvents("service")
        startService()
        setMockPermission(AppOpsManager.MODE_ERRORED)
        // A location sent while the permission is refused gets a type 0 answer, and a close event
        // is posted on the "service" bus.
        pc.send(PcStandIn.location(1.5, 2.5))
        assertTrue(pcReceives("simulateLocationPermission").contains("\"type\":0"))
        assertEquals(listOf("even_permission_close"), service)
        // No new query is sent here: granting the permission alone must make the phone send type
        // 1.
        setMockPermission(AppOpsManager.MODE_ALLOWED)
        assertTrue(pcReceives("simulateLocationPermission").contains("\"type\":1"))
    }

    @Test
    fun aReadErrorClosesTheLink() {
        val main = busEvents("main")
        val failing = object : InputStream() {
            // The very first read throws, so the link should post its start and then its close at
            // once.
            override fun read(): Int = throw IOException("reset")
        }
        // Bypasses the service: start takes a socket and its two streams directly, so the test can
        // supply any input.
        SocketMessageManager.start(LocalSocket(), failing, ByteArrayOutputStream())
        eventually { main == listOf("even_socket_start", "even_socket_close") }
    }

    @Test
    fun framesArriveInPiecesABadLengthIsSkippedAndTheEndOfTheStreamClosesTheLink() {
        val main = busEvents("main")
        val bytes = ByteArrayInputStream(
            byteArrayOf(0xaa.toByte(), 0x66, -1, -1, -1, -1) + PcStandIn.location(1.5, 2.5)
        )
        val end = CountDownLatch(1)
        val inPieces = object : InputStream() {
            // At end of stream, single-byte reads block until the latch opens, so the link stays
            // up while the location is checked.
            override fun read(): Int = bytes.read().also { if (it == -1) end.await() }
            // Bulk reads return at most 3 bytes, so each frame arrives split across several reads.
            override fun read(b: ByteArray, off: Int, len: Int): Int = bytes.read(b, off, minOf(len, 3))
        }
        SocketMessageManager.start(LocalSocket(), inPieces, ByteArrayOutputStream())
        eventually { locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null }
        assertEquals(1.5, locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.latitude, 0.0)
        assertTrue(File(LogPaths.logDir, "log.txt").readText().contains("Error: length -1"))
        // Opening the latch lets end of stream reach the reader, which then closes the link.
        end.countDown()
        eventually { main == listOf("even_socket_start", "even_socket_close") }
    }

    /** Reads block until the stream is closed, as a socket's do. */
    private class Blocking : InputStream() {
        /**
         * Counted down by close(), releasing any read blocked on it with an IOException, as a
         * closed socket would.
         */
        private val closed = CountDownLatch(1)
        override fun read(): Int { closed.await(); throw IOException("closed") }
        override fun close() = closed.countDown()
    }

    @Test
    fun closingAnOldLinkLeavesTheNewOneOpen() {
        val main = busEvents("main")
        SocketMessageManager.start(LocalSocket(), Blocking(), ByteArrayOutputStream())
        // closeSocket closes the first link's Blocking stream, so its reader fails and posts its
        // close.
        SocketMessageManager.closeSocket()
        SocketMessageManager.start(LocalSocket(), Blocking(), ByteArrayOutputStream())
        // The pause gives the first reader's thread time to end. The expected list shows exactly
        // one close, before the second start, so closing the old link must not touch the new one.
        Thread.sleep(300)
        idleMain()
        assertEquals(listOf("even_socket_start", "even_socket_close", "even_socket_start"), main)
        // Closes the second link so its reading thread does not outlive the test.
        SocketMessageManager.closeSocket()
    }

    @Test
    fun theAlarmReceiverSetsTheLastLocationAgainAndSetsTheNextAlarm() {
        // The receiver applies whatever MessageHandler.lastLocation holds, so the test sets it
        // directly.
        MessageHandler.lastLocation = LatLng().apply { latitude = 1.5; longitude = 2.5 }
        ApplyMockBroadcastReceiver().onReceive(app, Intent())
        assertEquals(1.5, locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.latitude, 0.0)

        // single() asserts that the receiver scheduled exactly one alarm, an elapsed-realtime
        // wakeup whose PendingIntent targets this receiver again, so each run sets up the next.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(ApplyMockBroadcastReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
