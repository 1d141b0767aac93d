/*
 * Robolectric tests of VipActivity's purchase flow, driven by the test hooks of
 * IInAppBillingService. Each test stages a store answer with setPurchaseForTest, presses buy or
 * opens the page, and waits for the resulting dialog message. They check prices and the default
 * plan, the welcome dialog and VIP flag after a purchase, and the error dialogs for a missing
 * billing service, an owned plan, a foreign payload and a refused report. They also check that a
 * one-time plan is consumed only after the server took it, while a subscription stays owned and is
 * recorded in consumed.json. Before each test the session is activated and the billing stub is
 * reset.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.vpn.VpnManager;

import com.android.vending.billing.IInAppBillingService;
import com.velvovia.vpn.ui.FileUtils;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VipActivityTest extends AppTestBase {
    /**
     * Activation gives each test a session, and resetForTest clears purchases staged or made by
     * the previous test.
     */
    @Before
    public void activate() throws Exception {
        VpnManager.getInstance(app).activate(null);
        IInAppBillingService.resetForTest();
    }

    /** The shorter wait that these screens keep (AppTestBase waits 30 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The main looper is idled before every check, so results posted from background work are
        // delivered. Checks are 20 ms apart.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private static String text(VipActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when there is no dialog or the latest one is no longer showing. This way a
     * dismissed earlier dialog cannot satisfy a later wait.
     */
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * The page counts as ready once the monthly price text is filled in from the billing stub.
     */
    private VipActivity page() throws InterruptedException {
        VipActivity page = Robolectric.buildActivity(VipActivity.class, VipActivity.getLaunchIntent()).setup().get();
        await(() -> !text(page, R.id.iab_item_monthly_price).isEmpty());
        return page;
    }

    @Test
    public void purchaseIsReportedAndApplied() throws Exception {
        VipActivity page = page();
        assertEquals(R.id.buttonMonthly, ((RadioGroup) page.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
        assertEquals("$4.99", text(page, R.id.iab_item_1month_price));
        assertEquals("$3.99/month", text(page, R.id.iab_item_monthly_price));
        page.findViewById(R.id.buttonOneMonth).performClick();
        // The last argument is false here; the tests that pass true treat the product as already
        // owned.
        IInAppBillingService.setPurchaseForTest("vpn_day_30", null, false);
        page.findViewById(R.id.buy_button).performClick();
        await(() -> app.getString(R.string.vip_welcome).equals(dialog()));
        assertEquals("30 days", text(page, R.id.tv_remain_time));
        assertTrue(GlobalState.session.vip);
        // The one-time product must be consumed once the purchase was applied.
        assertTrue(IInAppBillingService.getPurchases(app.getPackageName(), "inapp").isEmpty());
    }

    @Test
    public void storeAnswersOtherThanPaid() throws Exception {
        // This page is only created and started, never resumed. Buy is therefore pressed before it
        // has set up billing, and the no-billing-service dialog is expected.
        VipActivity early = Robolectric.buildActivity(VipActivity.class).create().start().get();
        early.findViewById(R.id.buy_button).performClick();
        assertEquals(app.getString(R.string.error_no_bill_service), dialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        VipActivity page = page();
        // With nothing staged, the store returns no purchase, so no dialog appears and no
        // subscription is left behind.
        page.findViewById(R.id.buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
        assertTrue(IInAppBillingService.getPurchases(app.getPackageName(), "subs").isEmpty());

        // Staging an owned monthly subscription makes buy show the already-owned error, and the
        // session stays non-VIP.
        IInAppBillingService.setPurchaseForTest("vpn_sub_month", null, true);
        page.findViewById(R.id.buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_purchase_owned), dialog());
        assertFalse(GlobalState.session.vip);
    }

    @Test
    public void purchaseWithAnotherPayloadIsRefused() throws Exception {
        VipActivity page = page();
        // The staged payload differs from what the page sends, so the purchase must be refused. No
        // VIP status and no -1 in remain_traffic may follow.
        IInAppBillingService.setPurchaseForTest("vpn_sub_month", "another payload", false);
        page.findViewById(R.id.buy_button).performClick();
        await(() -> app.getString(R.string.error_purchase_failed).equals(dialog()));
        assertNotEquals(-1, VpnApplication.getPrefs().getLong("remain_traffic", 0));
        assertFalse(GlobalState.session.vip);
    }

    @Test
    public void ownedOneTimePlanIsConsumedOnlyAfterTheServerAcceptedIt() throws Exception {
        // The owned plan is found when the page opens. The stale token makes the server refuse the
        // report, and the purchase must stay unconsumed.
        IInAppBillingService.setPurchaseForTest("vpn_day_180", null, true);
        String token = GlobalState.session.token;
        GlobalState.session.token = "stale";
        page();
        await(() -> app.getString(R.string.error_charge_failed).equals(dialog()));
        assertEquals(1, IInAppBillingService.getPurchases(app.getPackageName(), "inapp").size());

        GlobalState.session.token = token;
        // With the real token back in place, the dialog's positive button retries the report. This
        // time the plan is applied and then consumed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.vip_welcome).equals(dialog()));
        assertTrue(IInAppBillingService.getPurchases(app.getPackageName(), "inapp").isEmpty());
    }

    @Test
    public void ownedSubscriptionIsRecordedAndNotReportedAgain() throws Exception {
        // An owned subscription staged before the page opens is reported on load. The
        // remaining-time field then shows the monthly subscription label.
        IInAppBillingService.setPurchaseForTest("vpn_sub_month", "restored", true);
        ActivityController<VipActivity> first = Robolectric.buildActivity(VipActivity.class).setup();
        await(() -> app.getString(R.string.vip_welcome).equals(dialog()));
        assertEquals(app.getString(R.string.vip_monthly_sub), text(first.get(), R.id.tv_remain_time));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // consumed.json is read only after the page has been paused and stopped. The subscription
        // itself stays with the store.
        first.pause().stop();
        assertTrue(new JSONObject(FileUtils.readString(VpnApplication.getFilesPath("consumed.json"), "UTF-8")).has("vpn_sub_month"));
        assertEquals(1, IInAppBillingService.getPurchases(app.getPackageName(), "subs").size());

        // A stale token would make a new report fail. Because the subscription is already
        // recorded, the welcome dialog is still expected. Waiting for either dialog turns a wrong
        // outcome into a failed assertion rather than a timeout.
        GlobalState.session.token = "stale";
        page();
        await(() -> app.getString(R.string.vip_welcome).equals(dialog()) || app.getString(R.string.error_charge_failed).equals(dialog()));
        assertEquals(app.getString(R.string.vip_welcome), dialog());
    }
}
