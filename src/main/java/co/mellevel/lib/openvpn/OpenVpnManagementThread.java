/*
 * Runs the app side of an OpenVPN management channel on its own thread. It binds a filesystem Unix
 * socket in the service cache directory and accepts one client. It then reads newline-terminated
 * lines and sends each '>'-prefixed notification to a handler. Handlers reply over the same
 * socket, pass tunnel settings to the VpnService.Builder, return the established tun descriptor
 * with a needok reply, and turn state and byte-count reports into status codes, speeds and traffic
 * broadcasts. Credentials, session name, forward port and forward tables are static, so every
 * instance shares them, and they must be set before the lines that read them arrive.
 */
package co.mellevel.lib.openvpn;

import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.mellevel.lib.device.CrashReporter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class OpenVpnManagementThread extends Thread {

    /**
     * SimpleDateFormat is not thread-safe, but it is used only inside the synchronized appendLog,
     * so calls to it run one at a time.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Null means session logging is off and appendLog drops messages; initLog turns logging on and
     * clearLog turns it off again.
     */
    private static StringBuilder logBuffer;
    public static String vpnAccount = "unknown";
    public static String vpnPassword = "unknown";
    public static String vpnSessionName = "OpenVPN";
    /**
     * Only a value above zero makes releaseHold send a forward-tcp command.
     */
    public static int vpnForwardTcpPort = 0;
    /**
     * Keyed by source port, so a later FORWARD line for the same port replaces the earlier entry;
     * concurrent maps let other threads read what the management thread writes.
     */
    public static ConcurrentMap<Integer, ForwardItem> tcpPorts;
    public static ConcurrentMap<Integer, ForwardItem> udpPorts;

    static {
        tcpPorts = new ConcurrentHashMap<>();
        udpPorts = new ConcurrentHashMap<>();
    }

    private OpenVpnService service;
    private VpnService.Builder builder;
    private LocalServerSocket serverSocket;
    private LocalSocket listenSocket;
    private LocalSocket clientSocket;
    /**
     * Descriptors received as ancillary data, kept in arrival order; each PROTECTFD request takes
     * the oldest one.
     */
    private LinkedList<FileDescriptor> pendingFds = new LinkedList<>();
    /**
     * While ready is false, an incoming HOLD is only recorded in holdPending, and resumeHold
     * releases it later.
     */
    private boolean ready = true;
    private boolean holdPending = false;
    /**
     * Time of the last hold release, used both to space out releases and as the start of the
     * 30-second init timeout.
     */
    private long lastHoldTime = 0;
    private long connectTime;
    /**
     * lastTrafficTime moves only when bytesIn grows; lastReportTime moves on every accepted
     * BYTECOUNT and dates the speeds.
     */
    private long lastTrafficTime = 0;
    private long lastReportTime = 0;
    private long bytesIn = 0;
    private long bytesOut = 0;
    private long downSpeed = 0;
    private long upSpeed = 0;

    private long sessionDuration;
    private long sessionEndTime;

    private int status;
    private ManagementListener listener;

    /**
     * Quotes only when needed: "abc" is returned unchanged, "my pass" becomes "\"my pass\"", and
     * a"b becomes "\"a\\\"b\"". Null is treated as empty.
     */
    public static String escapeText(String text) {
        text = text == null ? "" : text;
        String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        if (!escaped.equals(text) || escaped.contains(" ") || escaped.contains("#")) {
            escaped = '"' + escaped + '"';
            text = escaped;
        }
        return text;
    }

    /**
     * The constructor calls this, so a new thread discards any log left unsent by an earlier
     * session.
     */
    public static synchronized void initLog() {
        logBuffer = new StringBuilder();
    }

    /**
     * No newline is added here: received lines get one in handleMessage, and sent commands already
     * end with one.
     */
    public static synchronized void appendLog(String msg) {
        if (logBuffer != null) {
            logBuffer.append(timestampFormat.format(new Date())).append(" ").append(msg);
        }
    }

    /**
     * The buffer goes to CrashReporter only when successful is true, but it is dropped in both
     * cases, so later appends are ignored until the next initLog.
     */
    public static synchronized void clearLog(String host, int port, boolean successful) {
        if (logBuffer != null) {
            if (successful) {
                CrashReporter.log(logBuffer.toString(), host, port);
            }
            logBuffer = null;
        }
    }

    /**
     * Always returns null, so handleRsaSign sends an empty signature and disconnects.
     */
    public static String getSignedData(String challenge) {
        return null;
    }

    /**
     * onError gets the status that was current when the error happened. onStatus fires on every
     * setStatus, on the management thread except for the constructor's first call.
     */
    public interface ManagementListener {
        void onError(int oldStatus, String error);

        void onStatus(int status);
    }

    /**
     * The builder reads vpnSessionName here, so it must be set before construction. Status 3 is
     * reported on the calling thread.
     */
    public OpenVpnManagementThread(OpenVpnService service, VpnService.Builder builder, ManagementListener listener) {
        this.service = service;
        this.builder = builder;
        this.builder.setSession(vpnSessionName);
        this.listener = listener;
        initLog();
        setStatus(3);
    }

    /**
     * If no byte count has arrived in the last 10 seconds, the speed reads 0 rather than a stale
     * value; getSendSpeed applies the same rule.
     */
    public long getRecvSpeed() {
        if (System.currentTimeMillis() - lastReportTime > 10000L) {
            return 0L;
        }
        return downSpeed;
    }

    public long getSendSpeed() {
        if (System.currentTimeMillis() - lastReportTime > 10000L) {
            return 0L;
        }
        return upSpeed;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Does not compare with the old value, so repeating a status still notifies the listener.
     */
    private void setStatus(int status) {
        this.status = status;
        if (listener != null) listener.onStatus(status);
    }

    private void logError(String error) {
        Log.w("openvpn", error);
        if (listener != null) listener.onError(status, error);
    }

    /**
     * Sets the field to null even if close throws; the read loop in run treats a null socket as
     * the signal to stop.
     */
    private void closeClientSocket() {
        try {
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
        } catch (Throwable e) {
        }
        clientSocket = null;
    }

    /**
     * These are needed only until accept returns, so run closes them right after it to refuse a
     * second client.
     */
    private void closeServerSockets() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (listenSocket != null) {
                listenSocket.close();
            }
        } catch (Throwable e) {
        }
        serverSocket = null;
        listenSocket = null;
    }

    /**
     * Tries to bind up to 8 times, waiting 500 ms after each failure, so about 4 seconds in all.
     * Even if every attempt fails it goes on to build the server socket, and returns false only if
     * that step throws.
     */
    private boolean bindManagementSocket() {
        String socketName = service.getCacheDir().getAbsolutePath() + "/mgmtsocket";
        listenSocket = new LocalSocket();
        int retry = 8;
        while (retry > 0) {
            if (listenSocket.isBound()) {
                break;
            }
            try {
                listenSocket.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ignore) {
                }
            }
            retry--;
        }
        try {
            listenSocket.setSoTimeout(5000);
            serverSocket = new LocalServerSocket(listenSocket.getFileDescriptor());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every command must end with its own newline. The write is silently skipped when no client is
     * connected or when it fails. Text is encoded with the platform default charset.
     */
    private void sendCommand(String command) {
        // Keep credentials out of the debug log and the collected session log
        String logged = command.startsWith("password ") ? "password ***\n" : command;
        if (OpenVpnService.isDebug()) Log.d("openvpn", "<:" + logged);
        appendLog("<:" + logged);
        try {
            if (clientSocket == null || clientSocket.getOutputStream() == null) {
                return;
            }
            clientSocket.getOutputStream().write(command.getBytes());
            clientSocket.getOutputStream().flush();
        } catch (Throwable e) {
        }
    }

    /**
     * Gets the int behind the FileDescriptor through the hidden getInt$ method by reflection. It
     * exempts that socket from the VPN with VpnService.protect, then passes the number to
     * NativeUtils.jniclose. A failure is only logged, and the PROTECTFD request is still answered
     * ok.
     */
    private void protectFd(FileDescriptor fd) {
        try {
            int intFd = (Integer) FileDescriptor.class.getDeclaredMethod("getInt$").invoke(fd);
            service.protect(intFd);
            NativeUtils.jniclose(intFd);
        } catch (Throwable e) {
            Log.w("openvpn", "Failed to retrieve fd from socket " + fd + ":" + e);
        }
    }

    /**
     * Order matters: bind, report status 4, then block in accept until the client connects. The
     * read loop ends on end of stream or when disconnect has nulled the socket. The finally block
     * always closes the sockets and reports status 0.
     */
    public void run() {
        try {
            if (!bindManagementSocket()) {
                logError("Failed to open management interface, thread abort");
                return;
            }
            setStatus(4);
            String buffer = "";
            byte[] inputBuffer = new byte[2048];
            clientSocket = serverSocket.accept();
            InputStream in = clientSocket.getInputStream();
            closeServerSockets();
            while (true) {
                int len = in.read(inputBuffer);
                if (len == -1 || clientSocket == null) break;
                FileDescriptor[] fds = null;
                try {
                    // Ancillary descriptors are queued after each read and before the text is
                    // parsed, so a PROTECTFD line in the same chunk finds its descriptor.
                    fds = clientSocket.getAncillaryFileDescriptors();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (fds != null) {
                    Collections.addAll(pendingFds, fds);
                }
                // Any incomplete last line is carried into the next read.
                buffer = processBuffer(buffer + new String(inputBuffer, 0, len, "UTF-8"));
            }
        } catch (IOException e) {
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeClientSocket();
            closeServerSockets();
            if (OpenVpnService.isDebug()) {
                Log.i("openvpn", String.format("Session finished, IN:%d,  OUT:%d", bytesIn, bytesOut));
            }
            // sessionDuration is counted in whole seconds from the CONNECTED state and is read by
            // wouldReconnect.
            updateSessionDuration();
            setStatus(0);
        }
    }

    private void updateSessionDuration() {
        sessionEndTime = System.currentTimeMillis();
        sessionDuration = (sessionEndTime - connectTime) / 1000L;
    }

    /**
     * Handles each complete line and returns the rest: "A\r\nB\nC" handles A, then B, and returns
     * "C" to wait for more input.
     */
    private String processBuffer(String buffer) {
        while (buffer.contains("\n")) {
            String[] bufs = buffer.split("\\r?\\n", 2);
            handleMessage(bufs[0]);
            if (bufs.length == 1) {
                buffer = "";
            } else {
                buffer = bufs[1];
            }
        }
        return buffer;
    }

    private void handleMessage(String buffer) {
        if (OpenVpnService.isDebug()) {
            Log.d("openvpn", ">:" + buffer);
        }
        appendLog(">:" + buffer + '\n');
        // Splits at the first colon, so ">STATE:1,CONNECTED,x" gives cmd "STATE" and argument
        // "1,CONNECTED,x". INFO lines are ignored, and SUCCESS replies pass without a warning.
        if (buffer.startsWith(">") && buffer.contains(":")) {
            String[] parts = buffer.split(":", 2);
            String cmd = parts[0].substring(1);
            String argument = parts[1];
            if (cmd.equals("INFO")) return;
            if (cmd.equals("PASSWORD")) {
                handlePassword(argument);
            } else if (cmd.equals("HOLD")) {
                handleHold();
            } else if (cmd.equals("NEED-OK")) {
                handleNeedOk(argument);
            } else if (cmd.equals("BYTECOUNT")) {
                handleByteCount(argument);
            } else if (cmd.equals("STATE")) {
                handleState(argument);
            } else if (cmd.equals("PROXY")) {
                handleProxy(argument);
            } else if (cmd.equals("LOG")) {
                handleLog(argument);
            } else if (cmd.equals("RSA_SIGN")) {
                handleRsaSign(argument);
            } else if (cmd.equals("FATAL")) {
                handleFatal(argument);
            } else if (cmd.equals("NOTIFY")) {
                handleNotify(argument);
            } else if (cmd.equals("FORWARD")) {
                handleForward(argument);
            } else {
                Log.w("openvpn", "MGMT: Got unrecognized command" + buffer);
            }
        } else if (!buffer.startsWith("SUCCESS:")) {
            Log.w("openvpn", "Got unrecognized line from managment" + buffer);
        }
    }

    private void handleLog(String argument) {
    }

    private void handleHold() {
        if (ready) {
            releaseHold();
        } else {
            holdPending = true;
        }
    }

    /**
     * If the last release was under 5 seconds ago, it sleeps 3 seconds on the management thread,
     * and reading stops during that time. Resetting the timers makes both timeouts start from this
     * release. It then asks for byte counts every 2 seconds and for state notifications.
     */
    private void releaseHold() {
        if (System.currentTimeMillis() - lastHoldTime < 5000L) {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException ignore) {
            }
        }
        holdPending = false;
        lastHoldTime = System.currentTimeMillis();
        lastTrafficTime = System.currentTimeMillis();
        lastReportTime = lastTrafficTime;
        sendCommand("hold release\n");
        sendCommand("bytecount 2\n");
        sendCommand("state on\n");
        if (vpnForwardTcpPort > 0) {
            sendCommand("forward-tcp " + vpnForwardTcpPort + "\n");
        }
    }

    /**
     * Only releases a HOLD that arrived while ready was false; otherwise the next HOLD is released
     * when it comes.
     */
    private void resumeHold() {
        ready = true;
        if (holdPending) {
            releaseHold();
        }
    }

    /**
     * Always tells the client to use no proxy.
     */
    private void handleProxy(String argument) {
        sendCommand("proxy NONE\n");
    }

    /**
     * The second comma field names the state. WAIT, AUTH, GET_CONFIG, CONNECTED and RECONNECTING
     * map to status 5 through 9. Any other name, or a line with one field, leaves the status
     * unchanged. CONNECTED also starts the session clock.
     */
    private void handleState(String argument) {
        try {
            String[] args = argument.split(",");
            if (args.length <= 1) {
                return;
            }
            if (args[1].equals("WAIT")) {
                setStatus(5);
            } else if (args[1].equals("AUTH")) {
                setStatus(6);
            } else {
                if (args[1].equals("GET_CONFIG")) {
                    setStatus(7);
                } else if (args[1].equals("CONNECTED")) {
                    connectTime = System.currentTimeMillis();
                    setStatus(8);
                } else if (args[1].equals("RECONNECTING")) {
                    setStatus(9);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a second field of server-pushed-connection-reset ends the session; other notifications
     * are ignored.
     */
    private void handleNotify(String notify) {
        try {
            String[] args = notify.split(",");
            if (args.length > 1 && args[1].equals("server-pushed-connection-reset")) {
                logError("Received kill from server, thread abort");
                disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "proto,host:srcport,ip:port". For example "tcp,a:8080,b:80" stores key 8080 with
     * remoteIp "b" and remotePort 80 in tcpPorts. Unknown protocols are dropped silently, and
     * malformed numbers are caught and printed.
     */
    private void handleForward(String argument) {
        String[] args = argument.split(",");
        if (args.length < 3) {
            Log.w("openvpn", "Invalid forward message:" + argument);
            return;
        }
        ConcurrentMap<Integer, ForwardItem> ports;
        try {
            if (args[0].equalsIgnoreCase("tcp")) {
                ports = tcpPorts;
            } else if (args[0].equalsIgnoreCase("udp")) {
                ports = udpPorts;
            } else {
                return;
            }
            String[] destination = args[2].split(":");

            String[] source = args[1].split(":");

            ForwardItem item = new ForwardItem();
            item.srcPort = Integer.valueOf(source[1]);
            item.remoteIp = destination[0];
            item.remotePort = Integer.valueOf(destination[1]);

            ports.put(item.srcPort, item);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument holds cumulative "in,out" totals. Init timeout: no bytes received more than 30
     * s after the last release. Receive timeout: no growth in bytesIn for 5 minutes. Otherwise
     * speed is the delta per second. From 10000 to 30000 over 2000 ms, downSpeed is
     * 20000*1000/2000 = 10000 B/s. A gap of 1 s or less, or of 60 s or more, gives 0.
     */
    private void handleByteCount(String argument) {
        try {
            String[] args = argument.split(",");
            long in = Long.parseLong(args[0]);
            long out = Long.parseLong(args[1]);
            long now = System.currentTimeMillis();
            if (in == 0 && now - lastHoldTime > 30000L) {
                logError("Client init timeout, thread abort");
                disconnect();
                return;
            } else if (in == bytesIn && now - lastTrafficTime > 300000L) {
                logError("Client recv timeout, thread abort");
                disconnect();
                return;
            } else {
                long duration = now - lastReportTime;
                if (duration > 1000L && duration < 60000L) {
                    downSpeed = (in - bytesIn) * 1000 / duration;
                    upSpeed = (out - bytesOut) * 1000 / duration;
                } else {
                    downSpeed = 0L;
                    upSpeed = 0L;
                }
                if (in != bytesIn) lastTrafficTime = now;
                bytesIn = in;
                bytesOut = out;
                lastReportTime = now;
                broadcastTraffic();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFatal(String argument) {
        logError("FATAL error:" + argument);
        disconnect();
    }

    /**
     * The command name is taken from between the first two single quotes and the parameters from
     * after the first colon. Without a colon, indexing [1] throws, and the exception ends the
     * session in run. Unknown commands get no needok reply.
     */
    private void handleNeedOk(String needOk) {
        int pos = needOk.indexOf('\'');
        int pos2 = needOk.indexOf('\'', pos + 1);
        String command = needOk.substring(pos + 1, pos2);
        String params = needOk.split(":", 2)[1];
        String result;
        if (command.equals("PROTECTFD")) {
            // pollFirst gives null on an empty queue; protectFd then throws inside its reflective
            // call and only logs it.
            protectFd(pendingFds.pollFirst());
            result = "ok";
        } else if (command.equals("DNSSERVER")) {
            builder.addDnsServer(params);
            result = "ok";
        } else if (command.equals("DNSDOMAIN")) {
            builder.addSearchDomain(params);
            result = "ok";
        } else if (command.equals("ROUTE")) {
            // The first field is the address and the second the mask, both passed to
            // NetworkAddress. A malformed route is logged but still answered ok.
            String[] routeparts = params.split(" ");
            if (routeparts.length >= 2) {
                NetworkAddress na = new NetworkAddress(routeparts[0], routeparts[1]);
                builder.addRoute(na.getNetworkAddress(), na.getPrefixLength());
                result = "ok";
            } else {
                Log.w("openvpn", "Invalid ROUTE message:" + params);
                result = "ok";
            }
        } else if (command.equals("ROUTE6")) {
            String[] routeparts = params.split("/");
            if (routeparts.length >= 2) {
                builder.addRoute(routeparts[0], Integer.parseInt(routeparts[1]));
                result = "ok";
            } else {
                Log.w("openvpn", "Invalid ROUTE6 message:" + params);
                result = "ok";
            }
        } else if (command.equals("IFCONFIG")) {
            // Field 0 is the address, field 2 the MTU, and field 3, if present, is checked for
            // "net30", which picks prefix 30; otherwise the prefix is 31.
            String[] ifconfig = params.split(" ");
            if (ifconfig.length >= 3) {
                boolean net30 = true;
                builder.setMtu(Integer.parseInt(ifconfig[2]));
                if (ifconfig.length < 4 || !ifconfig[3].equals("net30")) {
                    net30 = false;
                }
                builder.addAddress(ifconfig[0], net30 ? 30 : 31);
                result = "ok";
            } else {
                Log.w("openvpn", "Invalid ifconfig message:" + params);
                result = "ok";
            }
        } else if (command.equals("IFCONFIG6")) {
            String[] ifconfig6 = params.split("/");
            if (ifconfig6.length >= 2) {
                builder.addAddress(ifconfig6[0], Integer.parseInt(ifconfig6[1]));
                result = "ok";
            } else {
                Log.w("openvpn", "Invalid IFCONFIG6 message:" + params);
                result = "ok";
            }
        } else if (command.equals("PERSIST_TUN_ACTION")) {
            result = "NOACTION";
        } else if (command.equals("OPENTUN")) {
            // On success openTun has already sent the reply with the descriptor attached, so the
            // shared reply below is skipped; on failure the answer is cancel.
            if (openTun(command, params)) {
                return;
            }
            result = "cancel";
        } else {
            Log.e("openvpn", "Unkown needok command " + needOk);
            return;
        }
        sendCommand(String.format(Locale.US, "needok '%s' %s\n", command, result));
    }

    /**
     * Only "tun" can be opened. establish returns null when the VPN is not prepared. The
     * descriptor number is wrapped in a new FileDescriptor through the hidden setInt$ method and
     * attached to exactly one write. It is cleared afterwards so later commands carry nothing.
     * Closing pfd then closes only this process's copy, because the receiver gets its own.
     */
    private boolean openTun(String needok, String openTunParams) {
        if (!openTunParams.equals("tun")) {
            Log.w("openvpn", String.format("Device type %s requested, but only tun is possible with the Android API, sorry!", openTunParams));
            return false;
        }
        ParcelFileDescriptor pfd = builder.establish();
        if (pfd == null) {
            return false;
        }

        int fd = pfd.getFd();
        try {
            Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", Integer.TYPE);
            FileDescriptor fdesc = new FileDescriptor();
            setInt.invoke(fdesc, fd);
            FileDescriptor[] fds = {fdesc};
            clientSocket.setFileDescriptorsForSend(fds);
            sendCommand(String.format(Locale.US, "needok '%s' %s\n", needok, "ok"));
            clientSocket.setFileDescriptorsForSend(null);
            pfd.close();
            if (OpenVpnService.isDebug()) {
                Log.i("openvpn", "Sending VPN Service FD to openvpn client:" + fd);
            }
            return true;
        } catch (Exception e) {
            Log.w("openvpn", "Could not send fd over socket:" + e);
            try {
                pfd.close();
            } catch (IOException ignore) {
            }
            return false;
        }
    }

    /**
     * Arguments look like "Need 'Auth' ..." or "Verification Failed: 'Auth' ...". The alias
     * between the quotes picks what is sent: "Private Key" gets only the password, "Auth" gets
     * username and then password. Values go through escapeText so spaces and quotes survive.
     */
    private void handlePassword(String argument) {
        String alias;
        try {
            // If the quotes are missing, substring throws and the line is logged and dropped.
            int pos = argument.indexOf('\'');
            int pos2 = argument.indexOf('\'', pos + 1);
            alias = argument.substring(pos + 1, pos2);
            if (argument.startsWith("Verification Failed")) {
                handleAuthFailure(alias, argument.substring(pos2 + 1));
                return;
            }
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("openvpn", "Could not parse management Password command: " + argument);
            return;
        }
        if (alias.equals("Private Key")) {
            sendCommand(String.format(Locale.US, "password '%s' %s\n", alias, escapeText(vpnPassword)));
        } else if (alias.equals("Auth")) {
            sendCommand(String.format(Locale.US, "username '%s' %s\n", alias, escapeText(vpnAccount)));
            sendCommand(String.format(Locale.US, "password '%s' %s\n", alias, escapeText(vpnPassword)));
        } else {
            Log.w("openvpn", String.format(Locale.US, "Openvpn requires Authentication type '%s' but no password/key information available", alias));
        }
    }

    /**
     * error holds the quoted alias and argument the text after it, and they are joined into one
     * message.
     */
    private void handleAuthFailure(String error, String argument) {
        logError("Auth failed:" + error + argument);
        disconnect();
    }

    /**
     * Clearing ready makes the next HOLD wait for resumeHold. SIGUSR1 is sent only when no hold is
     * pending, because otherwise the client is already waiting.
     */
    private void prepareReconnect() {
        ready = false;
        if (!holdPending) {
            sendCommand("signal SIGUSR1\n");
        }
    }

    /**
     * The signature block is always closed with END, even when empty, and a missing signature ends
     * the session.
     */
    private void handleRsaSign(String signAlgHash) {
        String b64data = OpenVpnManagementThread.getSignedData(signAlgHash);
        if (b64data == null) {
            sendCommand("rsa-sig\n");
            sendCommand("\nEND\n");
            disconnect();
            return;
        }
        sendCommand("rsa-sig\n");
        sendCommand(b64data);
        sendCommand("\nEND\n");
    }

    /**
     * sent and recv are cumulative byte totals; the two speed extras are bytes per second from
     * handleByteCount.
     */
    private void broadcastTraffic() {
        if (OpenVpnService.isDebug()) {
            Log.v("openvpn", "Up:" + upSpeed + " b/s, Down:" + downSpeed + " b/s");
        }
        Intent intent = new Intent(OpenVpnService.BROADCAST_SERVICE_TRAFFIC);
        intent.putExtra("sent", bytesOut);
        intent.putExtra("recv", bytesIn);
        intent.putExtra("upload_speed", upSpeed);
        intent.putExtra("down_speed", downSpeed);
        service.sendBroadcast(intent);
    }

    /**
     * With no pending hold, the SIGUSR1 restart produces a fresh HOLD, which is released at once
     * because ready is already true again. With a hold pending, no signal is sent and resumeHold
     * releases it directly.
     */
    public void reconnect() {
        prepareReconnect();
        resumeHold();
    }

    /**
     * Asks the client to exit, then closes the socket. The blocked read then ends, and run's
     * finally block reports status 0.
     */
    public void disconnect() {
        sendCommand("signal SIGINT\n");
        closeClientSocket();
    }

    /**
     * Needs a session of over 300 seconds and bytesIn/1024 above 200. Because of integer division,
     * 204800 bytes gives 200 and fails, so at least 205824 bytes are needed.
     */
    public boolean wouldReconnect() {
        return sessionDuration > 300 && bytesIn / 1024 > 200;
    }
}
