/*
 * Mutable holder for session options: identity, token, flags, timeout, protocol and retry count.
 */
package co.mellevel.lib.model;

public class Settings {
    public int uid;
    public String token = "";
    public int userId;
    public boolean vip;
    public boolean enabled;
    public int timeout = 0;
    public String proto;
    public int retries = 0;
}
