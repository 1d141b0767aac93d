/*
 * Hosts a FeedbackFragment below a titled header with a back button. It extends FragmentActivity
 * directly rather than BaseActivity. It therefore records its own screen view but does not call
 * the Umeng or StatsReporter resume and pause hooks.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.velvovia.vpn.fragment.FeedbackFragment;
import com.velvovia.vpn.ui.AnalyticsHelper;

import free.vpn.unblock.proxy.vpnmaster.R;

public class ConversationDetailActivity extends FragmentActivity {
    private FeedbackFragment feedbackFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.trackScreen(getClass().getName());
        setContentView(R.layout.activity_conversation_detail);

        ((TextView) findViewById(R.id.textview_common_title)).setText(R.string.settings_feedback);
        findViewById(R.id.title_left_layout).setOnClickListener(backListener);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding again would stack a second copy while feedbackFragment stays
        // null.
        if (savedInstanceState == null) {
            feedbackFragment = new FeedbackFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, feedbackFragment).commit();
        }
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
}
