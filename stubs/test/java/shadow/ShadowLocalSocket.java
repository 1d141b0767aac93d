// Robolectric shadow for android.net.LocalSocket (a native no-op on the JVM), built on JDK Unix-domain socket channels.
package shadow;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    static final Map<FileDescriptor, ShadowLocalSocket> BOUND = new ConcurrentHashMap<>();

    private final FileDescriptor fd = new FileDescriptor();
    private ServerSocketChannel server;
    private SocketChannel channel;
    private int timeout;
    private volatile boolean closed;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        if (server != null) throw new IOException("already bound");
        // Robolectric's data paths exceed the 108-byte socket path limit: the socket lives in a short
        // temporary path and the requested path links to it.
        Path path = Path.of(address.getName());
        Path socketFile = Files.createTempDirectory("ls").resolve("s");
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socketFile));
        Files.deleteIfExists(path);
        Files.createSymbolicLink(path, socketFile);
        BOUND.put(fd, this);
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(Path.of(address.getName()).toRealPath()));
    }

    /**
     * True only after bind here; Android's LocalSocket also counts as bound once it is connected.
     */
    @Implementation
    protected boolean isBound() {
        return server != null;
    }

    /**
     * Only accept waits at most this long, and reads here never time out; Android applies the
     * timeout to the socket's reads and writes.
     */
    @Implementation
    protected void setSoTimeout(int millis) {
        timeout = millis;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    /**
     * Ancillary descriptors are neither received nor sent here; Android's LocalSocket returns
     * those that arrive with a read and passes the set ones with the next write.
     */
    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) channel.write(buffer);
            }
        };
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        BOUND.remove(fd);
        if (server != null) server.close();
        if (channel != null) channel.close();
    }

    /** Waits for a connection to the bound socket, at most the socket timeout as on Linux. */
    LocalSocket accept() throws IOException {
        SocketChannel accepted;
        if (timeout > 0) {
            try (Selector selector = Selector.open()) {
                server.configureBlocking(false);
                server.register(selector, SelectionKey.OP_ACCEPT);
                if (selector.select(timeout) == 0) throw new SocketTimeoutException("accept timed out");
                accepted = server.accept();
            } finally {
                if (server.isOpen()) server.configureBlocking(true);
            }
            accepted.configureBlocking(true);
        } else {
            accepted = server.accept();
        }
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.channel = accepted;
        return socket;
    }
}
