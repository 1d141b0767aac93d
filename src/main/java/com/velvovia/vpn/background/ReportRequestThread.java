/*
 * Sends one report for a RecommendedApp on a worker thread, either as a JSON POST body or as a GET
 * with the params appended to the report URL. Errors are printed and dropped, and no result is
 * returned to the caller.
 */
package com.velvovia.vpn.background;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

import co.mellevel.lib.probe.SecureHttpClient;

import com.velvovia.vpn.apps.RecommendedApp;

public class ReportRequestThread extends Thread {
    private RecommendedApp request;

    public ReportRequestThread(RecommendedApp request) {
        this.request = request;
    }

    @Override
    public void run() {
        // Without a request or report URL nothing is sent.
        if (null == request || null == request.reportUrl) return;

        try {
            // send request
            if (request.paramsIsJson) {
                // The params text becomes the UTF-8 request body, and it is labelled as JSON on
                // the next line.
                StringEntity entity = new StringEntity(request.params, HTTP.UTF_8);
                entity.setContentType("application/json");
                SecureHttpClient.getInstance().postEntity(request.reportUrl, entity, null);
            } else {
                // params is appended to the URL verbatim, so it must already be in query form with
                // any separator it needs; a null value would append the text "null".
                SecureHttpClient.getInstance().getEntity(request.reportUrl + request.params, null);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }
}
