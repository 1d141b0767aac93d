/*
 * Base for most screens: it removes the window title, records a screen view under the runtime
 * class name, and forwards resume and pause to both the Umeng and StatsReporter analytics agents.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.velvovia.vpn.ui.AnalyticsHelper;
import com.stats.agent.StatsReporter;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must come before any content is added, so it runs ahead of super.onCreate
        // and any setContentView in subclasses.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AnalyticsHelper.trackScreen(getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        StatsReporter.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatsReporter.onPause(this);
    }
}
