// Stand-in for Facebook SDK 3.x FacebookDialog: the Facebook app is never present, so the share dialog can't be shown.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public class FacebookDialog {
    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static class PendingCall {
    }

    /**
     * Always false; the Facebook SDK returns true when an installed Facebook app supports these
     * features.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public PendingCall present() {
        return new PendingCall();
    }

    public static class ShareDialogBuilder {
        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setApplicationName(String applicationName) {
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setFragment(Fragment fragment) {
            return this;
        }

        public boolean canPresent() {
            return false;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
