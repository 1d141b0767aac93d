// Stand-in helper shared by the Umeng stand-ins: a JSON POST to the app's server (the setting api.base.url) in
// place of Umeng's own servers.
package com.umeng.common;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class AppServer {
    public static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("api.base.url", "http://api.service.example") + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        try {
            return new JSONObject(in.next());
        } finally {
            in.close();
        }
    }
}
