package unnamed

import android.net.LocalSocket
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dalnonia.ianygo.App
import com.dalnonia.ianygo.bean.AppEventMsgBean
import com.dalnonia.ianygo.common.utils.FlowBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ArrayBlockingQueue
import kotlin.system.exitProcess

/**
 * @Desc: 处理Sock
 */
object SocketMessageManager {

    //心跳
    private val heartbeatBean = AppEventMsgBean()
    private var running = true
    private var heartRunning = true
    /**
     * Capacity is 100, and add() throws IllegalStateException when the queue is full, so the
     * notify calls below can throw.
     */
    private val messageQueue: ArrayBlockingQueue<AppEventMsgBean> = ArrayBlockingQueue(100)

    private var socket: LocalSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * Stops both loops, drops queued messages, closes and clears the streams, then broadcasts the
     * close event. With completely = true the process also exits.
     */
    fun closeSocket(completely: Boolean? = false) {
        LogUtil.log("connectSocket release")
        running = false
        heartRunning = false
        ReleaseHandler.onRelease()
        messageQueue.clear()
        stopHeartbeat()
        try {
            inputStream?.close()
            outputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket = null
        inputStream = null
        outputStream = null
        FlowBus.getEventBus<String>("main").postMain("even_socket_close")
        // completely must not be null here, because the !! check runs after the socket is already
        // released.
        if (completely!!) {
            exiting = true
            exitProcess(0)
        }
    }

    private var exiting = false


    fun start(
        newSocket: LocalSocket,
        newInputStream: InputStream,
        newOutputStream: OutputStream
    ) {
        FlowBus.getEventBus<String>("main").postMain("even_socket_start")
        running = true
        heartRunning = true
        // Drops anything left over from the previous connection before the loops start again.
        messageQueue.clear()
        this.socket = newSocket
        this.inputStream = newInputStream
        this.outputStream = newOutputStream
        initMessage()
    }

    private fun initMessage() {
        AppScope.scope.launch(DispatcherProvider.dispatcher(true)) {
            receiveLoop()
        }
        startSendLoop()
        startHeartbeat()
    }

    private fun startSendLoop() {
        AppScope.scope.launch(Dispatchers.IO) {
            sendLoop()
        }
    }

    private fun startHeartbeat() {

        LogUtil.log("startHeart")
        heartRunning = true
        heartbeatBean.action = "heartbeat"
        AppScope.scope.launch(DispatcherProvider.dispatcher(true)) {
            heartLoop()
        }
    }

    /**
     * The first heartbeat is queued after 5 s, then one every 5 s. If heartRunning turns false
     * during a delay, one more heartbeat is queued before the flag is seen.
     */
    private suspend fun heartLoop() {
        if (!heartRunning) {
            return
        }
        delay(5000)
        while (true) {
            try {
                // A heartbeat is queued only while at least two slots are free, so it never fills
                // the last slot.
                if (messageQueue.remainingCapacity() > 1) {
                    messageQueue.add(heartbeatBean)
                }
            } catch (e: Exception) {
                messageQueue.clear()
                EventReporter.report(App.getInstance()!!, "Error", "heart error ${messageQueue.size}")
                LogUtil.log("Heart error:${messageQueue.size}")
                LogUtil.log("Heart error:${e.message}")
            }
            if (!heartRunning) {
                return
            }
            delay(5000)
        }

    }

    private fun stopHeartbeat() {
        LogUtil.log("stopHeart")
        heartRunning = false
    }


    private suspend fun sendLoop() {
        LogUtil.log("sendMessage start")

        while (running) {
            try {
                // take() blocks the IO thread until a message is queued.
                val bean = messageQueue.take()
                sendFrame(bean)
            } catch (e: Exception) {
                // Any failure to send closes the whole connection, and running = false then ends
                // this loop.
                EventReporter.report(App.getInstance()!!, "Error", "sendMessage error")
                closeSocket()
                LogUtil.log("sendMessage error" + e.message)
            }
        }

    }

    /**
     * Frame layout: two fixed marker bytes, a 4-byte big-endian body length, then the UTF-8 JSON.
     * A 300-byte body gets the length bytes 00 00 01 2C.
     */
    private fun sendFrame(bean: AppEventMsgBean) {
        val jsonBytes =
            Gson().toJson(bean, AppEventMsgBean::class.java).toByteArray()
        val len = jsonBytes.size
        val header = byteArrayOf(
            0xaa.toByte(),
            0x66.toByte(),
            (len shr 24 and 0xFF).toByte(),
            (len shr 16 and 0xFF).toByte(),
            (len shr 8 and 0xFF).toByte(),
            (len and 0xFF).toByte()
        )

        val frame = ByteArray(header.size + jsonBytes.size).also { result ->
            System.arraycopy(header, 0, result, 0, header.size)
            System.arraycopy(jsonBytes, 0, result, header.size, jsonBytes.size)
        }

        outputStream?.write(frame)
        outputStream?.flush()
    }

    private suspend fun receiveLoop() {
        LogUtil.log("initMessage")

        while (running) {
            try {
                val bytes = inputStream
                if (bytes != null && checkHeader()) {
                    val len = ByteArray(4)
                    bytes.read(len)
                    // Decoded big-endian, in the same byte order that sendFrame writes.
                    val length =
                        (len[3].toInt() and 0xff) or ((len[0].toInt() and 0xff) shl 24) or ((len[1].toInt() and 0xff) shl 16) or ((len[2].toInt() and 0xff) shl 8)
                    // Bodies of 4096 bytes or more are only reported and left unread. The loop
                    // then scans those bytes two at a time, looking for the next marker pair.
                    if (length < 4096) {
                        val dataByte = ByteArray(length)
                        bytes.read(dataByte)
                        val jsonStr = String(dataByte, 0, length)
                        val appEventMsgBean =
                            Gson().fromJson(jsonStr, AppEventMsgBean::class.java)
                        MessageHandler.handle(appEventMsgBean)
                    } else {
                        EventReporter.report(App.getInstance()!!, "Error", "length $length")
                    }
                }
            } catch (e: IOException) {
                closeSocket()
                EventReporter.report(App.getInstance()!!, "Error", "read error")
                LogUtil.log("sendMessage error" + e.message)
                e.printStackTrace()
            } catch (e: JsonSyntaxException) {
                // Malformed JSON does not close the connection; reading carries on with the next
                // frame.
                LogUtil.log("sendMessage JsonSyntaxException error" + e.message)
                EventReporter.report(App.getInstance()!!, "Error", "JsonSyntaxException error")
                e.printStackTrace()
            }
        }
    }

    /**
     * 检查头
     */
    private fun checkHeader(): Boolean {
        // Both bytes are always consumed, even when the first one does not match.
        val readHeader1 = inputStream?.read()
        val readHeader2 = inputStream?.read()
        if (readHeader1 == null || readHeader1 != 0xaa) {
            return false
        }
        if (readHeader2 == null || readHeader2 != 0x66) {
            return false
        }
        return true
    }

    fun notifyNoPermission() {
        LogUtil.log("notify pc no have permission")
        val appEventMsgBean = AppEventMsgBean()
        appEventMsgBean.action = "simulateLocationPermission"
        // Type 0 reports that the permission is missing.
        appEventMsgBean.type = 0
        messageQueue.add(appEventMsgBean)
    }

    fun notifyHavePermission() {
        LogUtil.log("notify pc have permission")
        val appEventMsgBean = AppEventMsgBean()
        appEventMsgBean.action = "simulateLocationPermission"
        // Type 1 reports that the permission is granted.
        appEventMsgBean.type = 1
        messageQueue.add(appEventMsgBean)
    }
}
