/*
 * Listens on a Unix-domain socket file, deleting any leftover file first because binding to an
 * existing path fails. A daemon accept thread makes each new connection the current one, writes
 * the greeting frames to it, queues it for awaitConnection and starts a daemon reader for it. The
 * reader checks each frame's 0xAA 0x66 marker, skipping on a mismatch, then reads the 4-byte
 * length and the body and adds the UTF-8 JSON to received. send writes only to the latest
 * connection and locks on its channel so that whole frames don't interleave. frame sizes its
 * buffer as 6 plus the body, so a 2-byte body gives 8 bytes.
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the PC program, which can't be had here. It listens on a Unix-domain socket file
 * (where ShadowRealLocalSocket connects the phone), accepts each connection, sends it the given
 * frames, and prints every frame the phone sends (heartbeats, permission answers).
 * A frame is 0xAA 0x66, the body's length as 4 bytes big-endian, then the JSON body.
 *
 * Run: java stubs/PcStandIn.java SOCKET_FILE [location:LAT,LNG] [permission] ...
 */
public final class PcStandIn implements Closeable {
    private final File file;
    private final ServerSocketChannel server;
    private final List<byte[]> greeting;
    private final BlockingQueue<SocketChannel> connections = new LinkedBlockingQueue<>();
    private volatile SocketChannel current;

    /** The JSON bodies received from the phone, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public PcStandIn(String path, List<byte[]> greeting) throws IOException {
        this.file = new File(path);
        this.greeting = greeting;
        file.delete();
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(file.getPath()));
        Thread accept = new Thread(this::acceptLoop, "pc-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptLoop() {
        while (server.isOpen()) {
            SocketChannel ch;
            try {
                ch = server.accept();
            } catch (IOException e) {
                return;
            }
            System.out.println("PC: phone connected");
            current = ch;
            try {
                for (byte[] frame : greeting) send(frame);
            } catch (IOException e) {
                System.out.println("PC: send failed " + e.getMessage());
            }
            connections.add(ch);
            Thread reader = new Thread(() -> readFrames(ch), "pc-read");
            reader.setDaemon(true);
            reader.start();
        }
    }

    /** Waits for the phone's next connection. */
    public SocketChannel awaitConnection() throws InterruptedException {
        SocketChannel ch = connections.poll(10, TimeUnit.SECONDS);
        if (ch == null) throw new AssertionError("the phone did not connect");
        return ch;
    }

    /** Sends raw bytes to the phone's current connection. */
    public void send(byte[] bytes) throws IOException {
        SocketChannel ch = current;
        if (ch == null) throw new IOException("no phone connected");
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        synchronized (ch) {
            while (buffer.hasRemaining()) ch.write(buffer);
        }
    }

    private void readFrames(SocketChannel ch) {
        DataInputStream input = new DataInputStream(Channels.newInputStream(ch));
        try {
            while (true) {
                if (input.readUnsignedByte() != 0xAA || input.readUnsignedByte() != 0x66) continue;
                byte[] body = new byte[input.readInt()];
                input.readFully(body);
                String json = new String(body, StandardCharsets.UTF_8);
                System.out.println("PC received: " + json);
                received.add(json);
            }
        } catch (EOFException e) {
            System.out.println("PC: phone disconnected");
        } catch (IOException e) {
            System.out.println("PC: link error " + e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (current != null) current.close();
        file.delete();
    }

    public static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + body.length).put((byte) 0xAA).put((byte) 0x66).putInt(body.length).put(body).array();
    }

    public static byte[] location(double latitude, double longitude) {
        return frame("{\"action\":\"location\",\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}");
    }

    public static byte[] permissionQuery() {
        return frame("{\"action\":\"simulateLocationPermission\"}");
    }

    public static void main(String[] args) throws Exception {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("location:")) {
                String[] latLng = args[i].substring("location:".length()).split(",");
                frames.add(location(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
            } else if (args[i].equals("permission")) {
                frames.add(permissionQuery());
            } else {
                throw new IllegalArgumentException("unknown frame " + args[i]);
            }
        }
        new PcStandIn(args[0], frames);
        System.out.println("PC: listening on " + args[0]);
        Thread.currentThread().join();
    }
}
