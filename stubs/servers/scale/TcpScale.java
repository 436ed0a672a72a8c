package scale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a networked price-computing scale (a device, not available here): listens on this
 * machine's loopback and keeps every byte a client sends it (the PLU records it is loaded with).
 * drop() resets the connection, as a restarted scale does.
 */
public class TcpScale implements AutoCloseable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Socket client;

    public TcpScale() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                this.client = client;
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                        received.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Waits up to timeoutMillis for at least length bytes, then returns all received as text. */
    public String received(int length, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (received.size() < length && System.currentTimeMillis() < end) received.wait(50);
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Resets the connection of the client accepted: its reads fail from then on. */
    public void drop() throws IOException {
        client.setSoLinger(true, 0);
        client.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
