// Stand-in for Facebook SDK 3.x UiLifecycleHelper: while its activity is resumed, session changes reach its callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        Session.helperCallbacks.add(callback);
    }

    public void onPause() {
        Session.helperCallbacks.remove(callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStop() {
    }

    // The login result; this stand-in's session opens at once, so it has nothing to finish.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    }
}
