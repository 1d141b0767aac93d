/*
 * Holds one relayed connection: the accepted local channel with its source port, the remote
 * channel with the real target, the strategy, whether the redirect header is still owed, and a
 * byte count. TcpForwardServer creates, indexes and closes it; the constants shape that header and
 * cap consecutive redirect errors.
 */
package co.mellevel.lib.openvpn;

import java.nio.channels.SocketChannel;

public class TcpForwardSession {

  // 魔法Key的版本号
  public static final int REDIRECT_VER = 20150929;
  // 魔法Key
  public static final String REDIRECT_MAGIC_KEY = "93A8A1F5DCD134FDDBC7A4128E18CABC";
  // 最大错误, 超出时会停用redirect服务器
  public static final int REDIRECT_MAX_ERROR = 5;

  public int localPort;
  public SocketChannel localChannel;

  public SocketChannel remoteChannel;
  public String remoteIp;
  public int remotePort;

  // 策略
  public TcpForwardServer.ForwardStrategy strategy;

  // 是否已发送 魔法Key, 主要是用于Redirect模式
  public boolean magicKeySent = true;

  // 转发的流量
  public int bytes = 0;

  @Override
  public String toString() {
    return "TcpProxySession [localPort=" + localPort + ", proxyIp="
        + remoteChannel.socket().getLocalAddress().getHostAddress() + ", proxyPort:"
        + remoteChannel.socket().getLocalPort() + ", remoteIp=" + remoteIp + ", remotePort=" +
        remotePort + "]";
  }

}
