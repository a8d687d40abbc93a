/*
 * STAND-IN for Android's local sockets, which this host cannot create ("socket not created"): a
 * Robolectric shadow of LocalSocket, registered by the start (and by a test that needs it), over a real
 * Unix-domain socket (java.nio). A bound socket listens at its filesystem name; ShadowLocalServerSocket
 * accepts on it through its file descriptor. File descriptors cannot pass: none are sent or received.
 */
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** The listening channel behind each bound socket's file descriptor. */
    static final Map<FileDescriptor, ServerSocketChannel> bound = Collections.synchronizedMap(new WeakHashMap<>());

    private final FileDescriptor fd = new FileDescriptor();
    private ServerSocketChannel server;
    /** The connection, once accepted. */
    SocketChannel channel;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(address.getName()));
        bound.put(fd, server);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    /** Writes straight to the channel: Channels' own stream would wait on the blocked reader's lock. */
    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, length);
                while (bytes.hasRemaining()) {
                    channel.write(bytes);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (channel != null) {
            channel.close();
        }
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {}
}
