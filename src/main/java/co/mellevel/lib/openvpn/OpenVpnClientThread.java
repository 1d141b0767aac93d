package co.mellevel.lib.openvpn;

import android.util.Log;

import java.io.File;
import java.io.InputStream;

/**
 * Runs the openvpn executable shipped as the native library libopenvpn.so with the client config in
 * the cache directory, and reports its start, exit and failure.
 */
public class OpenVpnClientThread extends Thread {

    public interface ClientListener {
        void onStart();

        void onStop();

        void onError(String reason);
    }

    private OpenVpnService service;
    private ClientListener listener;
    private Process process;
    private volatile boolean stopped;

    public OpenVpnClientThread(OpenVpnService service) {
        this.service = service;
    }

    public void setClientListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        File dir = service.getCacheDir();
        String exe = service.getApplicationInfo().nativeLibraryDir + "/libopenvpn.so";
        try {
            synchronized (this) {
                if (stopped) return;
                process = new ProcessBuilder(exe, "--config", new File(dir, OpenVpnService.CLIENT_CONFIG_FILE).getPath())
                        .directory(dir).redirectErrorStream(true).start();
            }
            listener.onStart();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[1024];
            for (int len; (len = in.read(buffer)) > 0; ) {
                if (OpenVpnService.isDebug()) Log.d(OpenVpnService.TAG, new String(buffer, 0, len));
            }
            int code = process.waitFor();
            if (stopped || code == 0) {
                listener.onStop();
            } else {
                listener.onError("openvpn exited with " + code);
            }
        } catch (Exception e) {
            listener.onError(e.toString());
        }
    }

    public synchronized void stopClient() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }
}
