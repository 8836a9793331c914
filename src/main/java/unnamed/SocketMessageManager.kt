/*
 * Runs one local-socket link at a time: start stores the socket and streams and launches a receive
 * loop, a send loop and a heartbeat loop, each bound to that socket. Outgoing messages pass
 * through a bounded queue that sendLoop drains, framing each one as two marker bytes, a 4-byte
 * big-endian length and Gson JSON. receiveLoop reads the same framing and passes each parsed bean
 * to MessageHandler. Each loop compares the shared socket field with the socket it was launched
 * for, so clearing or replacing the field ends the old loops; closeSocket clears it and stops the
 * flags.
 */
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
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * @Desc: 处理Sock
 */
object SocketMessageManager {

    //心跳
    private val heartbeatBean = AppEventMsgBean()
    /**
     * Read by both the send and receive loops; it is set false before the streams close, so a loop
     * failing on a closed stream skips a second closeSocket.
     */
    @Volatile private var running = true
    @Volatile private var heartRunning = true
    /**
     * Holds at most 100 messages; add throws IllegalStateException when the queue is full, while
     * poll in sendLoop waits.
     */
    private val messageQueue: ArrayBlockingQueue<AppEventMsgBean> = ArrayBlockingQueue(100)

    /**
     * The identity of this object acts as the link token that every loop checks with ===.
     */
    @Volatile private var socket: LocalSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    fun closeSocket(completely: Boolean = false) {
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
        // With completely true, the process ends right after the close event is posted.
        if (completely) {
            exiting = true
            exitProcess(0)
        }
    }

    private var exiting = false


    /**
     * Flags are reset and the queue is cleared before the new socket is stored, so the new loops
     * begin with an empty queue, and loops of an older socket end because the field no longer
     * matches theirs.
     */
    fun start(
        newSocket: LocalSocket,
        newInputStream: InputStream,
        newOutputStream: OutputStream
    ) {
        FlowBus.getEventBus<String>("main").postMain("even_socket_start")
        running = true
        heartRunning = true
        messageQueue.clear()
        this.socket = newSocket
        this.inputStream = newInputStream
        this.outputStream = newOutputStream
        initMessage()
    }

    /**
     * Each loop runs for the socket it was started with, and ends once that link is closed or
     * replaced.
     */
    private fun initMessage() {
        // Captured once, so all three loops share the same token even if start runs again
        // meanwhile.
        val current = socket
        AppScope.scope.launch(DispatcherProvider.dispatcher(true)) {
            receiveLoop(current)
        }
        startSendLoop(current)
        startHeartbeat(current)
    }

    private fun startSendLoop(current: LocalSocket?) {
        AppScope.scope.launch(Dispatchers.IO) {
            sendLoop(current)
        }
    }

    private fun startHeartbeat(current: LocalSocket?) {

        LogUtil.log("startHeart")
        heartRunning = true
        heartbeatBean.action = AppEventMsgBean.ACTION_HEART_BEAT
        AppScope.scope.launch(DispatcherProvider.dispatcher(true)) {
            heartLoop(current)
        }
    }

    /**
     * The first heartbeat is queued after 5 s, then one every 5 s. If heartRunning turns false
     * during a delay while the link stays, one more heartbeat is queued before the flag is seen.
     */
    private suspend fun heartLoop(current: LocalSocket?) {
        if (!heartRunning) {
            return
        }
        delay(5000)
        while (socket === current) {
            try {
                // A heartbeat is added only while at least two slots are free, so none is queued
                // once the queue holds 99 or 100 messages.
                if (messageQueue.remainingCapacity() > 1) {
                    messageQueue.add(heartbeatBean)
                }
            } catch (e: Exception) {
                messageQueue.clear()
                EventReporter.report(App.getInstance(), "Error", "heart error ${messageQueue.size}")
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


    private suspend fun sendLoop(current: LocalSocket?) {
        LogUtil.log("sendMessage start")

        while (running && socket === current) {
            try {
                // Waits up to 1 s for a message, so the loop of a closed link ends.
                val bean = messageQueue.poll(1, TimeUnit.SECONDS) ?: continue
                // The bean is removed from the queue before sending, so a failed write loses that
                // message.
                sendFrame(bean)
            } catch (e: Exception) {
                // Any failure to send closes the whole connection, unless it is already closed or
                // replaced, and the loop then ends.
                EventReporter.report(App.getInstance(), "Error", "sendMessage error")
                if (running && socket === current) closeSocket()
                LogUtil.log("sendMessage error" + e.message)
            }
        }

    }

    private fun sendFrame(bean: AppEventMsgBean) {
        val jsonBytes =
            Gson().toJson(bean, AppEventMsgBean::class.java).toByteArray()
        // This is the byte count of the UTF-8 JSON, not its character count; for the JSON {} it is
        // 2.
        val len = jsonBytes.size
        // The length is written big-endian; for len 300 the four bytes are 0x00, 0x00, 0x01, 0x2C.
        val header = byteArrayOf(
            AppEventMsgBean.MESSAGE_HEAD_ONE.toByte(),
            AppEventMsgBean.MESSAGE_HEAD_SECOND.toByte(),
            (len shr 24 and 0xFF).toByte(),
            (len shr 16 and 0xFF).toByte(),
            (len shr 8 and 0xFF).toByte(),
            (len and 0xFF).toByte()
        )

        val frame = ByteArray(header.size + jsonBytes.size).also { result ->
            System.arraycopy(header, 0, result, 0, header.size)
            System.arraycopy(jsonBytes, 0, result, header.size, jsonBytes.size)
        }

        // When the stream is null, both calls are skipped and the frame is dropped without an
        // error.
        outputStream?.write(frame)
        outputStream?.flush()
    }

    private suspend fun receiveLoop(current: LocalSocket?) {
        LogUtil.log("initMessage")

        while (running && socket === current) {
            try {
                val input = inputStream
                // checkHeader consumes two bytes even when it returns false; the loop then tries
                // the next two bytes as a marker pair.
                if (input != null && checkHeader()) {
                    val len = ByteArray(4)
                    // readFully blocks until all four bytes arrive and throws EOFException, an
                    // IOException, if the stream ends first.
                    DataInputStream(input).readFully(len)
                    // Rebuilds the big-endian length written by sendFrame; bytes 00 00 01 2C give
                    // 300.
                    val length =
                        (len[3].toInt() and 0xff) or ((len[0].toInt() and 0xff) shl 24) or ((len[1].toInt() and 0xff) shl 16) or ((len[2].toInt() and 0xff) shl 8)
                    // Bodies of 4096 bytes or more, or a negative length, are only reported and
                    // left unread. The loop then scans those bytes two at a time, looking for the
                    // next marker pair.
                    if (length in 0 until 4096) {
                        val dataByte = ByteArray(length)
                        DataInputStream(input).readFully(dataByte)
                        val jsonStr = String(dataByte, 0, length)
                        val appEventMsgBean =
                            Gson().fromJson(jsonStr, AppEventMsgBean::class.java)
                        MessageHandler.handle(appEventMsgBean)
                    } else {
                        EventReporter.report(App.getInstance(), "Error", "length $length")
                    }
                }
            } catch (e: IOException) {
                // The EOFException thrown by checkHeader also lands here, so a peer closing its
                // end tears down the link.
                if (running && socket === current) closeSocket()
                EventReporter.report(App.getInstance(), "Error", "read error")
                LogUtil.log("sendMessage error" + e.message)
                e.printStackTrace()
            } catch (e: JsonSyntaxException) {
                LogUtil.log("sendMessage JsonSyntaxException error" + e.message)
                EventReporter.report(App.getInstance(), "Error", "JsonSyntaxException error")
                e.printStackTrace()
            }
        }
    }

    /**
     * 检查头
     */
    private fun checkHeader(): Boolean {
        // Each read blocks for one byte and returns 0 to 255, or -1 at end of stream.
        val readHeader1 = inputStream?.read()
        val readHeader2 = inputStream?.read()
        // The peer has closed its end: every later read would return -1 as well.
        if (readHeader1 == -1 || readHeader2 == -1) throw EOFException()
        // A null value comes only from a null inputStream.
        if (readHeader1 == null || readHeader1 != AppEventMsgBean.MESSAGE_HEAD_ONE) {
            return false
        }
        if (readHeader2 == null || readHeader2 != AppEventMsgBean.MESSAGE_HEAD_SECOND) {
            return false
        }
        return true
    }

    /**
     * The message carries type 0; add throws when the queue is full.
     */
    fun notifyNoPermission() {
        LogUtil.log("notify pc no have permission")
        val appEventMsgBean = AppEventMsgBean()
        appEventMsgBean.action = AppEventMsgBean.ACTION_STATE_LOCATION_PERMISSION
        appEventMsgBean.type = 0
        messageQueue.add(appEventMsgBean)
    }

    /**
     * Same message as notifyNoPermission but with type 1.
     */
    fun notifyHavePermission() {
        LogUtil.log("notify pc have permission")
        val appEventMsgBean = AppEventMsgBean()
        appEventMsgBean.action = AppEventMsgBean.ACTION_STATE_LOCATION_PERMISSION
        appEventMsgBean.type = 1
        messageQueue.add(appEventMsgBean)
    }
}
