package stubs

import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

/**
 * Host part, not the app's: under Robolectric android.net.LocalSocket can't connect, so this
 * shadow backs it with a real Unix-domain socket of this machine. The JDK can't use Linux's
 * abstract names, so an abstract name maps to a socket file: the system property `pc.socket` when
 * set, else `<tmpdir>/robolectric-localsocket-<name>`. setSoTimeout bounds each read, as on a phone.
 */
@Implements(LocalSocket::class)
class ShadowRealLocalSocket {
    private var channel: SocketChannel? = null
    private var timeoutMillis = 0
    @Volatile private var selector: Selector? = null

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        if (channel != null) throw IOException("already connected")
        val path = if (endpoint.namespace == LocalSocketAddress.Namespace.FILESYSTEM) endpoint.name else pathFor(endpoint.name)
        val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
        ch.connect(UnixDomainSocketAddress.of(path))
        ch.configureBlocking(false)
        channel = ch
    }

    @Implementation fun setSoTimeout(n: Int) { timeoutMillis = n }
    @Implementation fun isConnected(): Boolean = channel?.isConnected == true
    @Implementation fun getInputStream(): InputStream = object : InputStream() {
        override fun read(): Int { val b = ByteArray(1); return if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xff }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            await(SelectionKey.OP_READ, timeoutMillis.toLong())
            return ch().read(ByteBuffer.wrap(b, off, len))
        }
    }
    @Implementation fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            val buf = ByteBuffer.wrap(b, off, len)
            while (buf.hasRemaining()) { await(SelectionKey.OP_WRITE, 0); ch().write(buf) }
        }
    }
    /** As on a phone, a read that is waiting fails at once. */
    @Implementation fun close() { channel?.close(); selector?.wakeup() }

    /** Waits until the channel is ready for [op]; 0 waits without end. */
    private fun await(op: Int, timeout: Long) {
        Selector.open().use { selector ->
            this.selector = selector
            ch().register(selector, op)
            if (selector.select(timeout) == 0) {
                if (!ch().isOpen) throw IOException("socket closed")
                throw SocketTimeoutException("no data in $timeout ms")
            }
        }
    }

    private fun ch() = channel?.takeIf { it.isOpen } ?: throw IOException("not connected")

    companion object {
        @JvmStatic fun pathFor(name: String): String =
            System.getProperty("pc.socket") ?: File(System.getProperty("java.io.tmpdir"), "robolectric-localsocket-$name").path
    }
}
