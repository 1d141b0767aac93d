/*
 * Shows an about screen with the app version and three tappable views: back, a version row that
 * forces an update check through the Umeng update agent, and a privacy policy link that opens
 * PrivacyPolicyActivity. Before each check, the update listener is registered on the agent. It is
 * cleared in onDestroy so the agent no longer references this activity. The status passed to the
 * listener decides between opening the store page for this app and showing a no-update toast.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.ToastUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import free.vpn.unblock.proxy.vpnmaster.R;

public class AboutActivity extends HorizontalActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AnalyticsHelper.trackScreen(AboutActivity.class.getName());
        setContentView(R.layout.activity_about);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.textview_common_title)).setText(R.string.settings_about);
        ((TextView) findViewById(R.id.textViewCurrentVersion)).setText("V " +
                AppUtils.getVersionName(this));
        // All three views share one listener, which dispatches on the clicked view's id.
        findViewById(R.id.title_left_layout).setOnClickListener(clickListener);
        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Ids other than these three fall through the switch and are ignored.
            switch (viewId) {
                case R.id.title_left_layout:
                    onBackPressed();
                    break;
                case R.id.textViewVersion:
                    checkUpdate();
                    break;
                case R.id.textViewPrivacyPolicy:
                    openPrivacyPolicy();
                    break;
            }
        }
    };


    private void checkUpdate() {
        // The listener is set on the agent before forceUpdate so the check's result is delivered
        // to this screen.
        UmengUpdateAgent.setUpdateListener(updateListener);
        UmengUpdateAgent.forceUpdate(this);
        ToastUtils.show(this, R.string.settings_version_checking);
    }

    private UmengUpdateListener updateListener = new UmengUpdateListener() {
        public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
            // Status 0 opens the market page for this app's own package name, status 1 shows a
            // long toast, and any other status is silently ignored.
            switch (updateStatus) {
                case 0: // update available
                    AppUtils.openMarket(AboutActivity.this, getPackageName());
                    break;
                case 1: // no update
                    ToastUtils.showLongToast(AboutActivity.this, R.string.settings_version_no_update);
                    break;
                default:
                    break;
            }
        }
    };

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener set in checkUpdate stops the agent from holding a reference to
        // this destroyed activity.
        UmengUpdateAgent.setUpdateListener(null);
    }
}
