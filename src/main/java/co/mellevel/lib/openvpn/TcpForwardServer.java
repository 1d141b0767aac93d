/*
 * Relays TCP connections accepted on a local port to a remote channel, on one selector thread.
 * handleNewChannel finds the owning uid in /proc/net/tcp or tcp6, asks VpnManager for a
 * ForwardStrategy, reads the target from OpenVpnManagementThread.tcpPorts, and indexes a
 * TcpForwardSession by source port and by both selection keys. processKey routes readiness to
 * relay or writePending, which share one buffer and park unwritten tails in pendingWrites.
 * Redirect servers from remote config are probed each time serve starts. The first that connects
 * becomes activeRedirect until consecutive session errors clear it.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import co.mellevel.lib.vpn.VpnManager;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/** 将此服务监听的本地端口的TCP连接转发到内部服务器 */
public class TcpForwardServer extends Thread {

  /**
   * Of VpnManager's answers, handleNewChannel acts on DROP and DIRECT itself; REDIRECT is chosen
   * whenever redirectForUid yields a server, and every other case ends as FORWARD.
   */
  public enum ForwardStrategy {
    DIRECT,   // 直接发送, 甚至不通过VPN
    FORWARD,  // 经VPN的direct模式转发
    DROP,     // 阻隔连接
    REDIRECT  // 转发到redirect服务器
  }

  /**
   * debug gates every Log call; while redirectEnabled is false, loadRedirectServers returns an
   * empty list, so no probe runs and activeRedirect stays null.
   */
  private static boolean debug = false;
  private static boolean redirectEnabled = false;

  private Context context;
  /**
   * Stays 0 if the package lookup throws; redirectForUid treats uid 0 as no match.
   */
  private int appUid;
  /**
   * Set by the first probe that connects and cleared in startRedirectTest or when
   * redirectErrorCount passes REDIRECT_MAX_ERROR; redirectOkCount counts connected probes.
   */
  private RedirectServer activeRedirect;
  private int redirectOkCount = 0;
  private int redirectErrorCount = 0;

  private int serverPort;
  private ServerSocketChannel serverChannel;
  private Selector selector;

  /**
   * Keyed by the accepted channel's remote port, which is the client's source port, so a new
   * connection from the same port replaces the old session.
   */
  private SparseArray<TcpForwardSession>  sessionsByPort = new SparseArray<TcpForwardSession>();

  /**
   * Two maps let processKey find the session from whichever key fired and also tell the direction:
   * local key means client to remote, remote key the reverse.
   */
  private Map<SelectionKey, TcpForwardSession>  sessionsByLocalKey = new HashMap<SelectionKey, TcpForwardSession>();
  private Map<SelectionKey, TcpForwardSession>  sessionsByRemoteKey = new HashMap<SelectionKey, TcpForwardSession>();

  /**
   * Probe channels and their server, checked in processKey before any session lookup.
   */
  private Map<SocketChannel, RedirectServer> redirectTestChannels = new HashMap<SocketChannel, RedirectServer>();

  /**
   * Reused by every relay call and for the redirect header; nothing stays in it between calls
   * because unwritten tails are copied into pendingWrites.
   */
  private ByteBuffer buffer = ByteBuffer.allocate(4096);
  // The rest of a chunk that a destination channel could not take yet, by that channel.
  private Map<SocketChannel, ByteBuffer> pendingWrites = new HashMap<SocketChannel, ByteBuffer>();

  public TcpForwardServer(Context context, int port) {
    this.context = context;
    this.serverPort = port;
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), 0);
      appUid = info.uid;
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private void closeQuietly(Closeable io) {
    try {
      if (io != null) {
        io.close();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the uid of the first line whose local port equals port, or 0 if none matches or
   * reading fails; the address is not compared. A line needs at least 81 characters and a colon at
   * index 14; characters 15 to 18 are parsed as hex, so "1F90" gives 8080, and the uid is the
   * trimmed decimal text at 76 to 80.
   */
  private int findUidInTcp(final int port) {
    int uid = 0;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader("/proc/net/tcp"));
      for (String line = reader.readLine(); line != null ; line = reader.readLine()) {
        if (line.length() >= 9 + 72 && line.charAt(14) == ':') {
          int localPort = Integer.valueOf(line.substring(15, 19), 16);
          if (localPort == port) {
            uid = Integer.valueOf(line.substring(9 + 67, 9 + 72).trim(), 10);
            if (debug) {
              Log.v("TEST", "TCP port " + port + " match uid " + uid + "(ipv4)");
            }
            break;
          }
        }
      }

    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      closeQuietly(reader);
    }
    return uid;
  }

  /**
   * Same scan over the IPv6 table: colon at index 38, hex port at 39 to 42, decimal uid at 124 to
   * 128, and at least 129 characters per line.
   */
  private int findUidInTcp6(final int port) {
    int uid = 0;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader("/proc/net/tcp6"));
      for (String line = reader.readLine(); line != null ; line = reader.readLine()) {
        if (line.length() >= 18 + 111 && line.charAt(38) == ':') {
          int localPort = Integer.valueOf(line.substring(39, 43), 16);
          if (localPort == port) {
            uid = Integer.valueOf(line.substring(18 + 106, 18 + 111).trim(), 10);
            if (debug) {
              Log.v("TEST", "TCP port " + port + " match uid " + uid + "(ipv6)");
            }
            break;
          }
        }
      }

    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      closeQuietly(reader);
    }
    return uid;
  }

  /**
   * The IPv6 table is read only when the IPv4 scan gives 0, which also happens for a matched entry
   * whose uid is 0.
   */
  private int findUidForPort(final int port) {
    int uid = findUidInTcp(port);
    if (uid == 0) {
      uid = findUidInTcp6(port);
    }
    return uid;
  }

  /**
   * Used only to build the log tag; the first package listed for a shared uid is taken.
   */
  private String packageNameForUid(int uid) {
    String[] items = context.getPackageManager().getPackagesForUid(uid);
    if (items == null || items.length == 0) {
      return "unknown";
    } else {
      return items[0];
    }
  }

  /**
   * Only connections owned by this app get the active redirect server, which may itself be null.
   */
  private RedirectServer redirectForUid(int uid) {
    if (uid != 0 && uid == appUid) {
      return activeRedirect;
    } else {
      return null;
    }
  }

  /**
   * Called for DIRECT and REDIRECT remote sockets before connect; FORWARD sockets are never passed
   * to protect.
   */
  private void protectSocket(Socket socket) {
    OpenVpnService service = OpenVpnService.getInstance();
    service.protect(socket);
  }

  /**
   * Closes both channels and drops every index entry. Setting bytes to -1 after logging means a
   * second close of the same session logs nothing.
   */
  private void closeSession(TcpForwardSession session) {
    if (session != null) {
      closeQuietly(session.localChannel);
      closeQuietly(session.remoteChannel);
      pendingWrites.remove(session.localChannel);
      pendingWrites.remove(session.remoteChannel);
      sessionsByPort.remove(session.localPort);
      sessionsByLocalKey.remove(session.localChannel.keyFor(selector));
      sessionsByRemoteKey.remove(session.remoteChannel.keyFor(selector));

      // record traffic byte
      if (session.bytes >= 0) {
        // Buckets by size: 1024 or less gives "1K", up to 1048576 gives "1M", more gives "1M+";
        // for example 5000 bytes logs "1M".
        String value = session.bytes <= 1024 ? "1K" : (session.bytes <= 1024 * 1024 ? "1M" : "1M+");
        logEvent("stat_2_9_0_forward", session.strategy.toString(), value);
        session.bytes = -1;
      }
    }
  }

  private void handleNewChannel(SocketChannel localChannel) {
    TcpForwardSession session = null;
    try {
      Socket socket = localChannel.socket();
      socket.setKeepAlive(true);
      socket.setReuseAddress(true);

      // The remote port of the accepted channel is the client's source port, which is the local
      // port column of that client's entry in the /proc tables.
      int port = socket.getPort();
      int uid = findUidForPort(port);
      ForwardStrategy strategy = VpnManager.getInstance().getForwardStrategy(uid);
      String tag = "TCP port " + port + " uid " + uid + "(" + packageNameForUid(uid) + ")";

      // 检查插入策略
      if (strategy == ForwardStrategy.DROP) {
        if (debug) {
          Log.d("TEST", tag + ": DROP");
        }
        closeQuietly(localChannel);
        return;
      }

      // 关闭旧的连接
      closeSession(sessionsByPort.get(port));

      // 转发端口信息, 由于发送connect广播有延时, 在这里等待一段时间
      ForwardItem item = null;
      // This waits for the port entry for at most 3 tries of 10 ms each, about 30 ms, and blocks
      // the selector thread meanwhile. If no entry appears, the accepted channel is closed.
      for (int j = 0; j < 3; j++) {
        item = OpenVpnManagementThread.tcpPorts.get(port);
        if (item != null) {
          break;
        } else {
          SystemClock.sleep(10);
        }
      }
      if (item == null) {
        if (debug) {
          Log.w("TEST", tag + " not found forward port:" + port);
        }
        closeQuietly(localChannel);
        return;
      }

      // 创建Session, 并开始转发
      session = new TcpForwardSession();
      session.localPort = port;
      session.localChannel = localChannel;

      // The real target is kept even for REDIRECT because the redirect header carries it.
      session.remoteIp = item.remoteIp;
      session.remotePort = item.remotePort;
      session.remoteChannel = SocketChannel.open();
      session.remoteChannel.configureBlocking(false);
      RedirectServer redirect = redirectForUid(uid);

      // 给remoteChannel加入select
      SelectionKey remoteKey = session.remoteChannel.register(selector, SelectionKey.OP_CONNECT
          | SelectionKey.OP_READ);

      // 选择插入策略
      if (strategy == ForwardStrategy.DIRECT) {
        if (debug) {
          Log.d("TEST", tag + ": DIRECT");
        }
        protectSocket(session.remoteChannel.socket());
        session.strategy = ForwardStrategy.DIRECT;
        session.remoteChannel.connect(new InetSocketAddress(session.remoteIp, session.remotePort));

      } else if (redirect != null) {
        if (debug) {
          Log.d("TEST", tag + ": REDIRECT");
        }
        // Only REDIRECT sessions clear magicKeySent; other sessions keep the default true, so
        // relay never writes the header for them.
        session.magicKeySent = false;
        protectSocket(session.remoteChannel.socket());
        session.strategy = ForwardStrategy.REDIRECT;
        session.remoteChannel.connect(new InetSocketAddress(redirect.ip, redirect.port));

      } else {
        if (debug) {
          Log.d("TEST", tag + ": FORWARD");
        }
        session.strategy = ForwardStrategy.FORWARD;
        // FORWARD connects to a fixed address with the client's source port, through an
        // unprotected socket.
        session.remoteChannel.connect(new InetSocketAddress("1.1.1.1", port));
      }
      // Any exception from here on reaches the catch, where closeSession removes whatever was
      // already indexed.
      sessionsByRemoteKey.put(remoteKey, session);

      // 给localChannel加入select
      localChannel.configureBlocking(false);
      SelectionKey localKey = localChannel.register(selector, SelectionKey.OP_READ);
      sessionsByLocalKey.put(localKey, session);
      sessionsByPort.put(port, session);

      if (debug) {
        Log.v("TEST", "New session:" + session);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      closeSession(session);
      closeQuietly(localChannel);
    }
  }

  /**
   * Returns the bytes moved in this call; while dstChannel is not yet connected it returns 0
   * without reading or closing anything. The first call for a REDIRECT session writes the header
   * to remoteChannel, whichever direction is relayed: a version int, the key string's bytes, the
   * target's raw address bytes and a port int, big-endian as ByteBuffer writes by default.
   */
  private int relay(SocketChannel srcChannel, SocketChannel dstChannel, TcpForwardSession session) {
    int bytes = 0;
    if (!dstChannel.isConnected()) {
      return bytes;
    }
    int ret = -1;
    do {
      try {
        // 如果是走REDIRECT模式, 先发送一个魔法Key
        if (!session.magicKeySent) {
          buffer.clear();
          buffer.putInt(TcpForwardSession.REDIRECT_VER);
          buffer.put(TcpForwardSession.REDIRECT_MAGIC_KEY.getBytes());
          buffer.put(InetAddress.getByName(session.remoteIp).getAddress());
          buffer.putInt(session.remotePort);
          buffer.flip();
          session.remoteChannel.write(buffer);
          session.magicKeySent = true;
          if (debug) {
            Log.v("TEST", "Session " + session + " sent magic key:" + buffer.limit());
          }
        }
        buffer.clear();
        // The loop drains the source until read returns 0 or -1. A non-blocking write may take
        // only part of a chunk: the rest waits until the destination is writable, and the source
        // is not read meanwhile.
        ret = srcChannel.read(buffer);
        if (ret > 0) {
          buffer.flip();
          dstChannel.write(buffer);
          bytes += ret;
          // The tail is copied out because the shared buffer is reused; reading from the source
          // stops and the destination waits for OP_WRITE, and the loop ends even though ret was
          // positive.
          if (buffer.hasRemaining()) {
            ByteBuffer rest = ByteBuffer.allocate(buffer.remaining());
            rest.put(buffer).flip();
            pendingWrites.put(dstChannel, rest);
            SelectionKey srcKey = srcChannel.keyFor(selector), dstKey = dstChannel.keyFor(selector);
            srcKey.interestOps(srcKey.interestOps() & ~SelectionKey.OP_READ);
            dstKey.interestOps(dstKey.interestOps() | SelectionKey.OP_WRITE);
            break;
          }
        }
      } catch (Throwable e) {
        if (debug) {
          Log.w("TEST", "Session " + session + " transmite ex:" + e.getMessage());
        }
        ret = -1;
        bytes = 0;
      }
    } while (ret > 0);
    session.bytes += bytes;
    // error为true表示这两个Channel之间已经不需要继续转发, 或已经出错
    boolean error = (bytes <= 0 || ret < 0);
    // Called on every relay, so one successful relay resets the redirect error run.
    recordRedirectResult(session, error);
    if (error) {
      closeSession(session);
    }
    return bytes;
  }

  @Override
  public void run() {
    if (debug) {
      Log.i("TEST", "TcpForwardServer starting on port:" + serverPort);
    }
    // serve only returns on interrupt or after a failure, which it follows with a 1 s sleep, so
    // the server rebinds until the thread is interrupted.
    while (!isInterrupted()) {
      serve();
    }
    if (debug) {
      Log.i("TEST", "TcpForwardServer stopped");
    }
  }

  /**
   * Each pass builds a fresh selector and server channel; the 100 ms select timeout bounds how
   * long an interrupt goes unnoticed, and the finally block closes every session before the
   * selector.
   */
  private void serve() {
    try {
      selector = Selector.open();
      serverChannel = ServerSocketChannel.open();
      serverChannel.socket().setReuseAddress(true);
      serverChannel.socket().bind(new InetSocketAddress(serverPort));
      serverChannel.configureBlocking(false);
      // The selector must exist before startRedirectTest, which registers probe channels on it.
      serverChannel.register(selector, SelectionKey.OP_ACCEPT);

      // 打开redirect服务器的链接测试
      startRedirectTest();

      while (!isInterrupted()) {
        int n = selector.select(100);
        if (n > 0) {
          processSelectedKeys();
        }
      }

    } catch (Throwable e) {
      e.printStackTrace();
      SystemClock.sleep(1000);
    } finally {
      // Iterates over a copy because closeSession removes entries from the map.
      for (TcpForwardSession session : new ArrayList<TcpForwardSession>(sessionsByLocalKey.values())) {
        closeSession(session);
      }
      closeQuietly(serverChannel);
      serverChannel = null;
      closeQuietly(selector);
      selector = null;
    }
  }

  /**
   * A failing key closes only its own session and the loop goes on; the selected set is cleared
   * once at the end instead of per iterator step.
   */
  private void processSelectedKeys() {
    SelectionKey key = null;
    Set<SelectionKey> readyKeys = selector.selectedKeys();
    for (Iterator<SelectionKey> iter = readyKeys.iterator(); iter.hasNext();) {
      key = iter.next();
      try {
        processKey(key);
      } catch (Throwable e) {
        if (debug) {
          Log.w("TEST", "processChannel ex:" + e.getMessage());
        }
        closeSessionForKey(key);
      }
    }
    selector.selectedKeys().clear();
  }

  /**
   * Order matters: the server channel accepts, probe channels are handled next, pending connects
   * are finished, and only then is a session looked up by local key, then remote key; a channel
   * with no session is closed.
   */
  private void processKey(SelectionKey key) throws IOException {
    if (serverChannel.equals(key.channel())) {
      // 处理本地端口接入
      handleNewChannel(serverChannel.accept());
      return;
    }

    SocketChannel channel = (SocketChannel) key.channel();
    // 检查有没有Redirect测试需要处理
    if (handleRedirectTestChannel(channel)) {
      return;
    }
    if (channel.isConnectionPending()) {
      channel.finishConnect();

    } else {
      TcpForwardSession session = sessionsByLocalKey.get(key);
      if (session != null) {
        // On the local key, data waiting to go to the local channel is flushed first, reopening
        // reads on the remote; then local input is relayed unless the key is not readable.
        if (writePending(key, session.remoteChannel)) {
          return;
        }
        int bytes = relay(session.localChannel, session.remoteChannel, session);
        if (bytes > 0 && debug) {
          Log.v("TEST", "Session " + session + " sent:" + bytes);
        }

      } else {
        session = sessionsByRemoteKey.get(key);
        if (session != null) {
          // Mirror case on the remote key: flush what waits for the remote channel, reopen local
          // reads, then relay remote input.
          if (writePending(key, session.localChannel)) {
            return;
          }
          int bytes = relay(session.remoteChannel, session.localChannel, session);
          if (bytes > 0 && debug) {
            Log.v("TEST", "Session " + session + " recv:" + bytes);
          }

        } else {
          closeQuietly(channel);
        }
      }
    }
  }

  /**
   * Writes what the key's channel could not take before; once all of it is written, the source
   * channel is read again. True when the key is not readable, so there is nothing to relay now.
   */
  private boolean writePending(SelectionKey key, SocketChannel srcChannel) throws IOException {
    // False when nothing is pending or the key is not writable, so the caller relays as usual;
    // after a partial write the rest stays mapped and OP_WRITE stays set.
    ByteBuffer rest = pendingWrites.get(key.channel());
    if (rest == null || !key.isWritable()) {
      return false;
    }
    ((SocketChannel) key.channel()).write(rest);
    if (!rest.hasRemaining()) {
      pendingWrites.remove(key.channel());
      key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
      SelectionKey srcKey = srcChannel.keyFor(selector);
      srcKey.interestOps(srcKey.interestOps() | SelectionKey.OP_READ);
    }
    // When the key is also readable it returns false, so the caller relays in the same event.
    return !key.isReadable();
  }

  /**
   * A session closed through a key exception counts as a redirect error before it is closed.
   */
  private void closeSessionForKey(SelectionKey key) {
    TcpForwardSession session = sessionsByLocalKey.get(key);
    if (session == null) {
      session = sessionsByRemoteKey.get(key);
    }
    if (session != null) {
      recordRedirectResult(session, true);
      closeSession(session);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // 服务器重定向逻辑
  private void startRedirectTest() {
    // Each serve pass starts with no active server and a zero success count, so redirect stays off
    // until a probe connects.
    activeRedirect = null;
    redirectOkCount = 0;

    // 加载服务器并开始测试，
    try {
      List<RedirectServer> testInfoList = loadRedirectServers();
      for (RedirectServer info : testInfoList) {
        try {
          SocketChannel socketChannel = SocketChannel.open();
          socketChannel.configureBlocking(false);
          // Registered for OP_CONNECT and OP_WRITE: the first event finishes the connect, and the
          // write-ready event afterwards is seen as connected.
          socketChannel.register(selector, SelectionKey.OP_WRITE | SelectionKey
              .OP_CONNECT);
          socketChannel.connect(new InetSocketAddress(info.ip, info.port));
          redirectTestChannels.put(socketChannel, info);
          if (debug) {
            Log.d("TEST", "Redirect server testing: " + info);
          }

        } catch (Throwable e) {
          e.printStackTrace();
        }
      }

    } catch (Throwable e) {
      e.printStackTrace();
    }
    // Logs how many probe channels are mapped when probing starts.
    logEvent("stat_2_9_0_redirect", "test_start", String.valueOf(redirectTestChannels.size()));

    // 5秒钟后关闭所有测试连接
    Timer timer = new Timer();
    // The timer runs once on its own thread, closing mapped probe channels, logging the success
    // count, then cancelling itself.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        for (SocketChannel socketChannel : redirectTestChannels.keySet()) {
          closeQuietly(socketChannel);
        }
        logEvent("stat_2_9_0_redirect", "test_end", String.valueOf(redirectOkCount));
        timer.cancel();
      }
    }, 5 * 1000);
  }

  // 返回true表示已经处理
  private boolean handleRedirectTestChannel(SocketChannel channel) {
    // A probe channel is kept open only while finishConnect is pending; every other path closes it
    // and returns true, including when finishConnect throws.
    if (!redirectTestChannels.containsKey(channel)) {
      return false;
    } else {
      try {
        RedirectServer info = redirectTestChannels.get(channel);
        if (channel.isConnectionPending()) {
          channel.finishConnect();
          return true;

        } else if (channel.isConnected()) {
          if (debug) {
            Log.d("TEST", "Redirect server " + info.ip + " connected");
          }
          // The first probe to connect wins; later ones only raise redirectOkCount.
          if (activeRedirect == null) {
            // 当成功并且没有redirect服务器时，立即启用这个服务器
            activeRedirect = info;
            redirectErrorCount = 0;
            if (debug) {
              Log.i("TEST", "Redirect enabled:" + info.ip);
            }
            logEvent("stat_2_9_0_redirect", "test_ok", info.ip);
          }
          redirectOkCount++;

        } else {
          if (debug) {
            Log.w("TEST", "Redirect server " + info + " connect error");
          }
        }

      } catch (Throwable e) {
        e.printStackTrace();
      }
      closeQuietly(channel);
      return true;
    }
  }

  // 记录并统计 remote 连接的成败情况
  private void recordRedirectResult(TcpForwardSession session, boolean error) {
    // Counts only REDIRECT sessions while a server is active; any success resets the run, so with
    // REDIRECT_MAX_ERROR 5 six errors in a row with no success between clear activeRedirect.
    if (activeRedirect == null || !ForwardStrategy.REDIRECT.equals(session.strategy)) {
      return;
    }
    if (error) {
      redirectErrorCount++;
    } else {
      redirectErrorCount = 0;
    }
    if (redirectErrorCount > TcpForwardSession.REDIRECT_MAX_ERROR) {
      logEvent("stat_2_9_0_redirect", "abort", activeRedirect.ip);
      // Open REDIRECT sessions keep their connections; only new connections stop being redirected.
      activeRedirect = null;
      redirectErrorCount = 0;
      if (debug) {
        Log.w("TEST", "Redirect stopped, too much error.");
      }
    }
  }

  private void logEvent(String eventId, String key, String value) {
    // Each event carries a single key and value.
    Map<String, String> map = new HashMap<>();
    map.put(key, value);
    MobclickAgent.onEvent(context, eventId, map);
  }
  ////////////////////////////////////////////////////////////////////////////////////
  // 启用redirect服务器情况下, 下面的都有用

  private List<RedirectServer> loadRedirectServers() {
    List<RedirectServer> list = new ArrayList<RedirectServer>();
    if (!redirectEnabled) {
      return list;
    }
    try {
      String key = "ad_redirect_servers";
      // The config value is a JSON array of "host:port" strings, so "a:80" yields ip "a" and port
      // 80; a malformed entry throws, ending parsing with earlier entries kept.
      String strItems = MobclickAgent.getConfigParams(context, key);
      if (!TextUtils.isEmpty(strItems)) {
        JSONArray ayItems = new JSONArray(strItems);
        for (int i = 0; i < ayItems.length(); i++) {
          String s = ayItems.getString(i);
          String[] strings = s.split(":");
          list.add(new RedirectServer(strings[0], Integer.valueOf(strings[1])));
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return list;
  }

  // Redirect用的服务器
  private static class RedirectServer {
    public String ip;
    public int port;
    public RedirectServer(String ip, int port) {
      super();
      this.ip = ip;
      this.port = port;
    }

    @Override
    public String toString() {
      return "RedirectServer [ip=" + ip + ", port=" + port + "]";
    }
  }

}
