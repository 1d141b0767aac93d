package co.mellevel.lib.device;

public class ServerConfig {

    /**
     * The API base without a trailing slash, from the system property api.base.url.
     */
    public static String getCurrentUrl() {
        return System.getProperty("api.base.url", "http://api.service.example");
    }
}
