/*
 * Runs a foreground service that, on each start, opens a local socket to a peer named "iAnyGo" and
 * hands its streams to SocketMessageManager. Each start also schedules a follow-up a few seconds
 * later. That follow-up is an exact alarm broadcast to ApplyMockBroadcastReceiver below Android S,
 * and a one-time WorkManager job on S and later. applyMock reapplies the last mock location and
 * arms the alarm again. While the service exists, it listens on the FlowBus "service" channel for
 * permission events. After a permission-closed event, it polls until the permission is granted and
 * then reports back through SocketMessageManager.
 */
package com.dalnonia.ianygo.service

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.os.SystemClock

import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.dalnonia.ianygo.App
import com.dalnonia.ianygo.Work
import com.dalnonia.ianygo.common.applyMockBroadcast.ApplyMockBroadcastReceiver
import com.dalnonia.ianygo.common.utils.FlowBus

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.io.IOException

import unnamed.DispatcherProvider
import unnamed.AppScope
import unnamed.LogUtil
import unnamed.MessageHandler
import unnamed.PermissionUtils
import unnamed.SocketMessageManager

class ConnectSocketService : LifecycleService() {

    private var socket: LocalSocket? = null
    /**
     * Guards startForeground so that only the first start with a non-null intent posts the
     * notification for this instance.
     */
    private var foregroundStarted = false

    companion object {
        private val applyMockIntent = Intent(
            App.getInstance(),
            ApplyMockBroadcastReceiver::class.java
        )

        private val workRequest =
            OneTimeWorkRequest.Builder(Work::class.java).build()

        /**
         * The alarm always uses this same PendingIntent, so a new alarm replaces any pending one
         * instead of stacking.
         */
        private val alarmPendingIntent = PendingIntent.getBroadcast(
            App.getInstance(),
            0,
            applyMockIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        private val alarmManager =
            App.getInstance().getSystemService(Context.ALARM_SERVICE) as AlarmManager

        @SuppressLint("NewApi")
        fun setAlarm() {
            try {
                // Uses elapsed time since boot, so the alarm fires 5000 ms later even if the wall
                // clock changes, and it wakes the device if needed.
                val systemTime = SystemClock.elapsedRealtime()
                val interval = 5 * 1000
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    systemTime + interval,
                    alarmPendingIntent
                )
            } catch (e: Exception) {
                // A failure to set the alarm is only printed, so onStartCommand and applyMock go
                // on without a reschedule.
                e.printStackTrace()
            }

        }

        fun setWork() {
            // Runs in the app-wide scope, so the 5 s delay and enqueue are not cancelled when the
            // service is destroyed.
            AppScope.scope.launch(DispatcherProvider.dispatcher(false)) {
                delay(5 * 1000)
                WorkManager.getInstance(App.getInstance()).enqueue(workRequest)
            }

        }

        /**
         * Starts this service as a foreground service; each start connects to the PC again.
         */
        fun startConnect() {
            val app = App.getInstance()
            app.startForegroundService(Intent(app, ConnectSocketService::class.java))
        }

        /**
         * Sets the PC's last location again, then schedules the next round.
         */
        fun applyMock() {
            // If no location was stored yet, only the alarm is re-armed.
            MessageHandler.lastLocation?.let { MessageHandler.setMockLocation(it) }
            setAlarm()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered with the service as owner, so events are handled only while the service
        // lives.
        FlowBus.getEventBus<String>("service").register(this) {
            when (it) {
                "even_permission_open" -> {
                    SocketMessageManager.notifyHavePermission()
                }
                "even_permission_close" -> {
                    SocketMessageManager.notifyNoPermission()
                    //循环检查权限是否打开
                    lifecycleScope.launch(DispatcherProvider.dispatcher(true)) {
                        LogUtil.log("check permission")
                        while (!PermissionUtils.isGranted(this@ConnectSocketService)) {
                            delay(500)
                        }
                        SocketMessageManager.notifyHavePermission()
                    }
                }
            }
        }
        LogUtil.log("ConnectSocketService onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.log("ConnectSocketService onDestroy")
        // Closing the socket session here ends the connection that connectSocket handed over.
        SocketMessageManager.closeSocket()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.log("start Service")
        // The connection is opened off the calling thread and runs alongside the foreground setup
        // below.
        AppScope.scope.launch(DispatcherProvider.dispatcher(true)) {
            connectSocket()
        }
        try {
            // A null intent skips the notification, so startForeground is not called on that
            // start.
            intent?.let {
                if (!foregroundStarted) {
                    val notification = buildForegroundNotification(it)
                    // The startId of that first start also serves as the notification id.
                    startForeground(startId, notification)
                    foregroundStarted = true
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                setAlarm()
                LogUtil.log("setAlarm")
            } else {
                setWork()
                LogUtil.log("setWork")
            }
        } catch (e: Exception) {
            LogUtil.log("onStartCommand error" + e.message)
        }
        return super.onStartCommand(intent, Service.START_NOT_STICKY, startId)
    }

    @SuppressLint("NewApi")
    private fun connectSocket() {
        try {
            // Any earlier session is closed first, so each start replaces the connection rather
            // than adding a second one.
            SocketMessageManager.closeSocket()
            LogUtil.log("connect Socket")
            socket = LocalSocket()
            socket?.let {
                // The one-argument address is in the abstract namespace. Reads then time out after
                // 30 s.
                it.connect(LocalSocketAddress("iAnyGo"))
                it.soTimeout = 30 * 1000
                if (it.isConnected) {
                    LogUtil.log("connect succeed")
                    SocketMessageManager.start(it, it.inputStream, it.outputStream)
                } else {
                    LogUtil.log("connectSocket error")
                }
            }
        } catch (e: IOException) {
            LogUtil.log("connectSocket IOException" + e.message)
            // Only IOException is caught here; other exceptions go to the launching coroutine.
            socket?.close()
            e.printStackTrace()
        }

    }

    private fun buildForegroundNotification(intent: Intent): Notification {
        // Tapping the notification resends the starting intent to this service, which reconnects.
        val pendingIntent = PendingIntent.getService(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val builder = Notification.Builder(this)
        builder.setContentIntent(pendingIntent)
            .setContentTitle("iAnyGo Connecting")
            .setAutoCancel(true)
            .setOngoing(true)
            .setContentText("Now Connecting with PC")
            .setWhen(System.currentTimeMillis())
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists has no effect, so repeating this on each call is
        // harmless.
        val channel = NotificationChannel(
            "iAnyGo",
            "notification",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(channel)
        builder.setChannelId("iAnyGo")
        return builder.build()
    }
}
