// Robolectric shadow for android.net.LocalServerSocket (a native no-op on the JVM), serving a socket bound by ShadowLocalSocket.
package shadow;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ShadowLocalSocket bound;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        // Only descriptors bound through ShadowLocalSocket are known here; Android listens on any
        // bound socket descriptor.
        bound = ShadowLocalSocket.BOUND.get(fd);
        if (bound == null) throw new IOException("socket not bound");
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        return bound.accept();
    }

    @Implementation
    protected void close() throws IOException {
        bound.close();
    }
}
