// Stand-in for Facebook SDK 3.x Session: opening the active session logs the user in at once (no Facebook
// here) and reports OPENED, on the main looper, to its callback and to the resumed UiLifecycleHelpers.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();
    private static Session activeSession;

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * allowLoginUI is ignored; the SDK, without it, opens only a cached session.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        final Session session = new Session();
        activeSession = session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback helperCallback : new ArrayList<StatusCallback>(helperCallbacks)) {
                    helperCallback.call(session, SessionState.OPENED, null);
                }
                if (callback != null) {
                    callback.call(session, SessionState.OPENED, null);
                }
            }
        });
        return session;
    }
}
