/*
 * Hosts the Facebook SDK login button, requests the user_friends read permission, and closes
 * itself once the session reports an opened state. The SDK's UiLifecycleHelper needs each
 * lifecycle call this screen receives: create, save state, resume, pause, stop, destroy and
 * activity result. Each override therefore forwards to the helper after calling super.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import free.vpn.unblock.proxy.vpnmaster.R;

public class FacebookLoginActivity extends BaseActivity {

    public static final String TAG = FacebookLoginActivity.class.getSimpleName();

    private LoginButton loginButton;

    private UiLifecycleHelper uiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_login);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("user_friends");

        // The helper is built with statusCallback, which receives session state changes. Creating
        // it here means all later lifecycle forwards find it non-null.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        uiHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login flow returns through onActivityResult. Forwarding it lets the helper update
        // the session, which can then invoke statusCallback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Any state that is not opened leaves the screen in place, and the exception argument
            // is not examined.
            if (state.isOpened()) {
                finish();
            }
        }
    };
}
