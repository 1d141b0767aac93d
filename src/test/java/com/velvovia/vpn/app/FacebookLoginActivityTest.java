/*
 * Checks that the login screen is declared so an explicit intent resolves to it, and that pressing
 * its login button opens an SDK session and finishes the screen.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;

import free.vpn.unblock.proxy.vpnmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {
    @Test
    public void loginOpensASessionAndClosesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FacebookLoginActivity.class);
        // The explicit intent resolves only if the activity is declared in the manifest.
        assertNotNull(intent.resolveActivityInfo(app.getPackageManager(), 0));
        FacebookLoginActivity screen = Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
        screen.findViewById(R.id.login_button).performClick();
        // Idling runs whatever the click queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Session.getActiveSession());
        assertTrue(screen.isFinishing());
    }
}
