package co.mellevel.lib.openvpn;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class NativeUtils {

    /**
     * Closes this process's copy of a descriptor received from openvpn.
     */
    public static void jniclose(int fd) {
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
