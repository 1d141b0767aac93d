/*
 * Plain mutable holder for one connection's details: the client version and channel, the user's
 * identity, token, country and system language, the server host, port and protocol, whether Wi-Fi
 * is in use, and the connect time. toString renders every field, the token included, on one
 * bracketed line.
 */
package co.mellevel.lib.model;

public class ConnInfo {
    public String versionName;
    public String channelName;
    public int uid;
    public String token;
    public int userId;
    public String userCountry;
    public String systemLanguage;

    public int port;
    public String host;
    public String protocal;
    public boolean isWifi;

    public long connectTime;

    @Override
    public String toString() {
        return "ConnInfo [uid=" + uid + ", userId=" + userId + ", " +
                "token=" + token + ", userCountry=" + userCountry +
                ", host=" + host + ", protocal=" + protocal +
                ", port=" + port +", connectTime=" + connectTime +
                ", isWifi=" + isWifi + ", versionName=" + versionName+
                ", channelName=" + channelName + ", systemLanguage=" +
                systemLanguage + "]";
    }

}
