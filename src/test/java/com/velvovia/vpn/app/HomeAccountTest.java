/*
 * Tests the home screen's account prompts on the base class's server: the daily sign-in page the
 * home screen opens, the state of each day on that page, and a low-traffic warning shown at most
 * once a day. Sign-in state lives in the static Constants.dailySignInfo, which the page reads when
 * built and the home screen fills in. The once-a-day rule rests on the "remain_traffic_time_stamp"
 * pref, which check moves back by DAY so that the next start counts as a new day.
 */
package com.velvovia.vpn.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.PromoInfo;
import com.velvovia.vpn.apps.SignInItem;
import com.velvovia.vpn.ui.AppUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeAccountTest extends AppTestBase {
    /**
     * Advances the main looper's clock by ms, running the tasks that fall due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<Integer> dayStates(DailySignBonusActivity page) {
        LinearLayout days = page.findViewById(R.id.daily_awards_icon_layout);
        List<Integer> states = new ArrayList<>();
        // The status of each day comes from the SignInItem tag of each child, in layout order.
        for (int i = 0; i < days.getChildCount(); i++) states.add(((SignInItem) days.getChildAt(i).getTag()).status);
        return states;
    }

    @Test
    public void signsInTodayFromHome() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] signIn = new Intent[1];
        // A new account has not signed in today, so starting the home screen leads to the sign-in
        // page.
        await(() -> (signIn[0] = started(DailySignBonusActivity.class)) != null);
        DailySignBonusActivity page = Robolectric.buildActivity(DailySignBonusActivity.class, signIn[0]).setup().get();
        // Before signing in, the first day is 0 and the rest are -1.
        assertEquals(asList(0, -1, -1, -1), dayStates(page));
        page.findViewById(R.id.btDailyBonus).performClick();
        idleFor(500);
        // Within 500 ms of the tap, the completion page is started and shows the 10 MB bonus.
        Intent done = started(DailySignBonusCompleteActivity.class);
        TextView bonus = Robolectric.buildActivity(DailySignBonusCompleteActivity.class, done).setup().get()
                .findViewById(R.id.tv_daily_sign_bonus_size);
        assertEquals("10MB", bonus.getText().toString());
        // The saved balance reaches 510 MB: the 500 MB held before signing in plus the 10 MB
        // shown.
        await(() -> remainTraffic() == 510 * MB);

        // Signed today: the next start's check opens nothing.
        Constants.dailySignInfo = null;
        // The next home start fetches the info again. signedToday is true, so no sign-in page is
        // started.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> Constants.dailySignInfo != null);
        assertTrue(Constants.dailySignInfo.signedToday);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(DailySignBonusActivity.class));
    }

    private static DailySignBonusActivity signInPage(int days, boolean signedToday) {
        // The page reads the static info when it is built, so the info is set first.
        Constants.dailySignInfo = new PromoInfo();
        Constants.dailySignInfo.signDays = days;
        Constants.dailySignInfo.signedToday = signedToday;
        return Robolectric.buildActivity(DailySignBonusActivity.class).setup().get();
    }

    @Test
    public void signInDayStates() {
        // Three signed days, not today, give [1, 1, 0, -1]. Once today is signed, the third day
        // turns to 1.
        assertEquals(asList(1, 1, 0, -1), dayStates(signInPage(3, false)));
        DailySignBonusActivity signed = signInPage(3, true);
        assertEquals(asList(1, 1, 1, -1), dayStates(signed));
        // Tapping after today's sign-in starts no completion page.
        signed.findViewById(R.id.btDailyBonus).performClick();
        idleFor(1000);
        assertNull(started(DailySignBonusCompleteActivity.class));
        Constants.dailySignInfo = null;
        // With no sign-in info, the page finishes at once.
        assertTrue(Robolectric.buildActivity(DailySignBonusActivity.class).setup().get().isFinishing());
    }

    /** Runs the start's low-traffic check; returns the dialog it showed, or null. */
    private static AlertDialog check(ActivityController<MainActivity> home, boolean yesterday) {
        // Moving the stamp back one DAY makes the saved check a day old.
        if (yesterday) {
            long stamp = VpnApplication.getPrefs().getLong("remain_traffic_time_stamp", 0);
            VpnApplication.getPrefs().edit().putLong("remain_traffic_time_stamp", stamp - DAY).commit();
        }
        // The latest dialog before the cycle is kept, so an unchanged latest dialog reads as no
        // new dialog.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        home.pause().stop().restart().start().resume();
        idleFor(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == last ? null : dialog;
    }

    /** Taps a button of the dialog; returns the quest or VIP pages it opened. */
    private String answer(AlertDialog dialog, int button) {
        // The queue is cleared first so that only starts caused by this tap are counted. The
        // result is the simple class names in List.toString form, e.g. "[QuestActivity]" or "[]".
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(button).performClick();
        idleFor(100);
        assertTrue(!dialog.isShowing());
        List<String> opened = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (name.endsWith("QuestActivity") || name.endsWith("VipActivity")) opened.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return opened.toString();
    }

    @Test
    public void lowTrafficWarningAtMostOnceADay() throws Exception {
        // Charging 470 MB leaves 30 MB of the account's 500 MB, which the home screen must show.
        VpnManager.getInstance(app).activate(null);
        ApiServer.charge("u" + GlobalState.session.uid, 470 * MB);
        // is_first_launch is set to false because the end of this test shows that a first launch
        // never warns.
        VpnApplication.getPrefs().edit().putBoolean("is_first_launch", false).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        TextView available = home.get().findViewById(R.id.textViewAvailable);
        await(() -> AppUtils.formatBytes(30 * MB).equals(available.getText().toString()));
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.layoutAvailableTraffic).getVisibility());
        idleFor(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.traffic_low_dialog_message), shadowOf(dialog).getMessage().toString());
        // The neutral button opens nothing, and a second check on the same day shows nothing.
        assertEquals("[]", answer(dialog, DialogInterface.BUTTON_NEUTRAL));
        assertNull(check(home, false));
        // Each check made a day later warns again: the positive button opens the quest page, the
        // negative one the VIP page.
        assertEquals("[QuestActivity]", answer(check(home, true), DialogInterface.BUTTON_POSITIVE));
        assertEquals("[VipActivity]", answer(check(home, true), DialogInterface.BUTTON_NEGATIVE));

        VpnApplication.getPrefs().edit().putBoolean("is_first_launch", true).commit();
        // A first launch shows no warning, even a day later.
        assertNull(check(Robolectric.buildActivity(MainActivity.class).setup(), true));
    }
}
