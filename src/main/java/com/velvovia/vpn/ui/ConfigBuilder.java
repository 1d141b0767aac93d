package com.velvovia.vpn.ui;

import com.velvovia.vpn.app.VpnApplication;

import java.io.IOException;

/**
 * Holds the OpenVPN client template that the server list points to, kept in a file so that a
 * later start can connect before the list is fetched again.
 */
public class ConfigBuilder {
    private static final String FILE = "client_template.conf";
    private static String template;

    public static void load(String config) throws IOException {
        // The cached copy is set before the write, so it holds the new text even if saving the
        // file throws.
        template = config;
        FileUtils.writeString(VpnApplication.getFilesPath(FILE), config, "UTF-8");
    }

    public static String buildConfig() throws IOException {
        // Only the first call after a restart with no load reads the file; later calls return the
        // cached text.
        if (template == null) {
            template = FileUtils.readString(VpnApplication.getFilesPath(FILE), "UTF-8");
        }
        return template;
    }
}
