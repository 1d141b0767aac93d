/*
 * Receives the list of recommended apps once loading finishes.
 */
package com.velvovia.vpn.callback;

import com.velvovia.vpn.apps.RecommendedApp;

import java.util.ArrayList;

public interface ListCallback {
    void onListLoaded(ArrayList<RecommendedApp> list);
}
