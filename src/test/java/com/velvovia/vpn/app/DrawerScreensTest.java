/*
 * Exercises the screens reached from the home drawer against the test server: each opens, its
 * switches save their prefs, and the title bar's back arrow finishes it. Started activities are
 * drained from Robolectric's queue into seen, and opened hands each one out once by class or
 * action, so an intent one call leaves unmatched can still be found by a later call. Setup points
 * the app's base URLs at the server and clears static state that would outlive a test. Teardown
 * ends the monitor thread left by creating CheckP2pService and clears the update listener.
 */
package com.velvovia.vpn.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.openvpn.TcpForwardServer.ForwardStrategy;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.connect.OverlayManager;
import com.velvovia.vpn.receiver.BootCompleteReceiver;
import com.velvovia.vpn.service.CheckP2pService;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import free.vpn.unblock.proxy.vpnmaster.R;
import start.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest extends AppTestBase {
    @Before
    public void start() throws Exception {
        AppHost.clearInstances(OverlayManager.class);
        // Static fields outlive a test, so the app list cached by an earlier test is dropped here.
        Constants.appList = null;
        Constants.baseUrl = Constants.configBaseUrl = api.base + "/";
    }

    @After
    public void stop() throws Exception {
        // The listener is set through a static method, so it is cleared to keep it from outliving
        // the test.
        UmengUpdateAgent.setUpdateListener(null);
        // The service's monitor loops for good: end the one this test started.
        Field monitor = CheckP2pService.class.getDeclaredField("monitorThread");
        monitor.setAccessible(true);
        Thread thread = (Thread) monitor.get(null);
        if (thread != null) thread.interrupt();
        // Resetting the field to null keeps no reference to the ended thread for later tests in
        // the sandbox.
        monitor.set(null, null);
    }

    /**
     * Intents drained from the started-activity queue that opened has not yet claimed, kept per
     * test instance.
     */
    private final List<Intent> seen = new ArrayList<>();

    /** The wait that these screens keep: it moves the main looper's clock on (AppTestBase's only idles). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 20 s limit. Each pass advances the looper clock by 50 ms and sleeps 50 ms of real time,
        // so delayed posts fire as time passes.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The started activity named by its class or action ("" for the VPN consent), each taken once. */
    private Intent opened(String target) {
        // Everything newly started is first moved into seen, then the earliest match is removed
        // and returned. A component is matched by its class name, an implicit intent by its
        // action, and a null action reads as "".
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) seen.add(i);
        for (Intent i : seen) {
            if (target.equals(i.getComponent() != null ? i.getComponent().getClassName() : Objects.toString(i.getAction(), ""))) {
                seen.remove(i);
                return i;
            }
        }
        return null;
    }

    private Intent awaitOpened(String target) throws InterruptedException {
        // A one-element array lets the lambda store the match, because a captured local must be
        // effectively final. await fails the test if no match turns up.
        Intent[] found = new Intent[1];
        await(() -> (found[0] = opened(target)) != null);
        return found[0];
    }

    private static void back(Activity screen) {
        // Taps the title bar's left layout, lets one second of looper time pass for the click's
        // work, and requires the screen to be finishing.
        screen.findViewById(R.id.title_left_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    private boolean floatingWindowShown() {
        // Any TextView among the views the shadow window manager holds counts as the floating
        // window. Other views are ignored.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof TextView) return true;
        }
        return false;
    }

    private static void fromDrawer(AppHost host, String item) throws Exception {
        // Opens the drawer through setting_layout, taps the item by its id name, then lets the
        // host run 400 so the item's screen can start.
        host.tap("setting_layout");
        host.tap(item);
        host.run(400);
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackArrowsReturn() throws Exception {
        // Turned off so the launch does not ask for VPN consent, which settingsAreReadWhereTheyAct
        // shows is asked while this setting is on.
        VpnApplication.getPrefs().edit().putBoolean("connect_when_vpn_starts", false).commit();
        AppHost host = AppHost.launch();
        try {
            // Once the account is active, the home screen may offer a page (the daily sign-in): the user closes it.
            for (int i = 0; i < 100 && GlobalState.session == null; i++) host.run(200);
            host.run(2000);
            // If no page was offered, MainActivity is already on top and back is never pressed.
            while (!(host.top() instanceof MainActivity)) {
                host.pressBack();
                host.run(1000);
            }
            Activity main = host.top();
            // The red dot shows before any drawer screen is visited. After all four have been
            // opened and closed, both dots must be gone.
            assertEquals(View.VISIBLE, main.findViewById(R.id.red_dot).getVisibility());
            // items[i] is the drawer entry that opens screens[i], so the two arrays must keep the
            // same length and order.
            String[] items = {"textViewSetting", "textViewFeedback", "textViewFaq", "textViewVpnForward"};
            Class<?>[] screens = {SettingActivity.class, ConversationDetailActivity.class, FaqActivity.class, ForwardConnectAppActivity.class};
            for (int i = 0; i < items.length; i++) {
                fromDrawer(host, items[i]);
                assertEquals(screens[i], host.top().getClass());
                host.tap("title_left_layout");
                host.run(1000);
                // The back arrow must return to the same MainActivity instance, not to a new one.
                assertEquals(main, host.top());
            }
            assertEquals(View.GONE, main.findViewById(R.id.red_dot).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.red_dot2).getVisibility());

            // Share and rating open apps outside this one, and host.outside keeps their intents in
            // order.
            fromDrawer(host, "textViewShare");
            fromDrawer(host, "textViewRating");
            List<String> outside = new ArrayList<>();
            // Each entry becomes "action data". The chooser has no data, so getDataString gives
            // null and the entry reads "android.intent.action.CHOOSER null".
            for (Intent i : host.outside) outside.add(i.getAction() + " " + i.getDataString());
            assertEquals(asList(Intent.ACTION_CHOOSER + " null", Intent.ACTION_VIEW + " market://details?id=" + app.getPackageName()), outside);
            // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and that intent's text
            // must hold this package's store link.
            Intent sent = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));
        } finally {
            host.stop();
        }
    }

    @Test
    public void settingsSwitchesSaveAndDriveTheFloatingWindow() {
        // Creating the service with unset prefs shows the floating window, since
        // floating_window_status defaults to true.
        ServiceController<CheckP2pService> service = Robolectric.buildService(CheckP2pService.class).create();
        assertTrue(floatingWindowShown());
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Parallel arrays: ids[i] is the switch for prefs key keys[i], whose unset value is
        // defaults[i]. The key doubles as the assert message.
        int[] ids = {R.id.reconnect_btn, R.id.connect_android_starts_btn, R.id.connect_vpn_starts_btn, R.id.floating_window_btn};
        String[] keys = {"auto_reconnect", "connect_when_mobile_starts", "connect_when_vpn_starts", "floating_window_status"};
        boolean[] defaults = {true, false, true, true};
        for (int i = 0; i < ids.length; i++) {
            CompoundButton button = settings.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], button.isChecked());
            // One click must flip the saved pref away from its default, e.g. auto_reconnect from
            // true to false.
            button.performClick();
            assertEquals(keys[i], !defaults[i], VpnApplication.getPrefs().getBoolean(keys[i], defaults[i]));
        }
        // Robolectric only records service starts, so the recorded start intent is handed to the
        // created service by hand. Start ids 1 and 2 keep the two calls apart.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertFalse(floatingWindowShown());
        // Turning the floating window back on and delivering the next recorded start brings the
        // window back.
        settings.<CompoundButton>findViewById(R.id.floating_window_btn).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(floatingWindowShown());
        back(settings);
    }

    @Test
    public void aboutShowsVersionChecksForUpdateAndOpensThePolicy() throws Exception {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("V 1.0", about.<TextView>findViewById(R.id.textViewCurrentVersion).getText().toString());
        // With the installed versionCode as built, the check first toasts that it is checking,
        // then opens the store page for this package.
        about.findViewById(R.id.textViewVersion).performClick();
        assertEquals(app.getString(R.string.settings_version_checking), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=" + app.getPackageName(), awaitOpened(Intent.ACTION_VIEW).getDataString());

        // Raising the installed versionCode to 300 through the shadow package manager makes the
        // same check answer that there is no update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 300;
        about.findViewById(R.id.textViewVersion).performClick();
        await(() -> app.getString(R.string.settings_version_no_update).equals(ShadowToast.getTextOfLatestToast()));
        // awaitOpened already took the earlier ACTION_VIEW, so null here means the second check
        // opened no new one.
        assertNull(opened(Intent.ACTION_VIEW));

        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        // Robolectric does not launch started activities, so the policy screen is built from the
        // intent the about screen started.
        Activity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                opened(PrivacyPolicyActivity.class.getName())).setup().get();
        String url = shadowOf((WebView) policy.findViewById(R.id.privacy_policy_webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy/privacy_policy.html", url);
        assertTrue(app.getAssets().open(url.substring("file:///android_asset/".length())).available() > 0);
        back(policy);
        back(about);
    }

    @Test
    public void faqListsAnswersAndItsFooterOpensFeedback() {
        Activity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ExpandableListView list = faq.findViewById(R.id.faq_listview);
        String[] questions = app.getResources().getStringArray(R.array.faq_questions);
        String[] answers = app.getResources().getStringArray(R.array.faq_answers);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // There is one group per question, and child 0 of group i must show answer i. Views are
        // built straight from the adapter with no view to reuse.
        assertEquals(questions.length, adapter.getGroupCount());
        for (int i = 0; i < questions.length; i++) {
            View question = adapter.getGroupView(i, false, null, list);
            View answer = adapter.getChildView(i, 0, true, null, list);
            assertEquals(questions[i], question.<TextView>findViewById(R.id.faq_question_textview).getText().toString());
            assertEquals(answers[i], answer.<TextView>findViewById(R.id.faq_answer_textview).getText().toString());
        }
        // The app icon closes the FAQ and starts the feedback screen.
        faq.findViewById(R.id.iv_app_icon).performClick();
        assertTrue(faq.isFinishing());
        assertNotNull(opened(ConversationDetailActivity.class.getName()));
        // The first FAQ instance is already finishing, so back is checked on a new instance, where
        // the finishing assertion tests something.
        back(Robolectric.buildActivity(FaqActivity.class).setup().get());
    }

    @Test
    public void feedbackShowsTheMessageAtOnceAndTheDevelopersReplyOnTheLeft() throws Exception {
        Activity chat = Robolectric.buildActivity(ConversationDetailActivity.class).setup().get();
        ListView list = chat.findViewById(R.id.message_listview);
        // An empty send only toasts the blank-content hint and adds no item.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(app.getString(R.string.feed_back_content_blank_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        chat.<EditText>findViewById(R.id.et_sendmessage).setText("No server works");
        chat.findViewById(R.id.btn_send).performClick();
        // The sent message is listed at once, before any reply, with view type 1. The reply
        // arrives later as item 1 with view type 0 and quotes the sent text.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, list.getAdapter().getItemViewType(0));
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(0, list.getAdapter().getItemViewType(1));
        assertTrue(((Reply) list.getAdapter().getItem(1)).content.contains("No server works"));
        back(chat);
    }

    private void install(String pkg, String label, int uid) {
        // Registers an app with the shadow package manager: an installed package, a launcher entry
        // for ACTION_MAIN with CATEGORY_LAUNCHER, and its uid mapped back to the package.
        // nonLocalizedLabel supplies the label.
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        info.uid = uid;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = info;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        pm.setPackagesForUid(uid, pkg);
    }

    private CompoundButton switchOf(ListView list, String label) {
        // Only rows the list has laid out as children are searched. null means the app's row is
        // not there, or not there yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.app_name_textview);
            if (name != null && label.equals(name.getText().toString())) return row.findViewById(R.id.status_switch);
        }
        return null;
    }

    @Test
    public void forwardSwitchesStoreEachAppsStrategy() throws Exception {
        install("com.example.chatter", "Chatter", 10101);
        install("com.example.streamy", "Streamy", 10102);
        // The screen is created but not started, so the loading layout shows and the list stays
        // hidden.
        ActivityController<ForwardConnectAppActivity> controller = Robolectric.buildActivity(ForwardConnectAppActivity.class).create();
        Activity forward = controller.get();
        ListView list = forward.findViewById(R.id.customized_connect_app_listview);
        assertEquals(View.VISIBLE, forward.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        controller.start().resume().visible();
        // The list fills in asynchronously, so the test waits for the row of the second installed
        // app.
        await(() -> switchOf(list, "Streamy") != null);
        assertEquals(View.GONE, forward.findViewById(R.id.loading_layout).getVisibility());
        VpnManager vpn = VpnManager.getInstance(app);

        CompoundButton chatter = switchOf(list, "Chatter");
        // Apps start switched on with the FORWARD strategy. uid 10101 is Chatter's, as registered
        // by install.
        assertTrue(chatter.isChecked());
        // Closing the warning with back keeps the app on the VPN, and its switch on.
        chatter.performClick();
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chatter.isChecked());
        assertEquals(ForwardStrategy.FORWARD, vpn.getForwardStrategy(10101));
        chatter.performClick();
        // Switching off again and confirming with the dialog's check box ticked moves Chatter to
        // DIRECT.
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        warning.<CheckBox>findViewById(R.id.check_box).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ForwardStrategy.DIRECT, vpn.getForwardStrategy(10101));

        // Because the check box was ticked, Streamy switches off with no new dialog (the latest is
        // still the old one) and goes to DIRECT at once.
        switchOf(list, "Streamy").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(warning, ShadowAlertDialog.getLatestDialog());
        assertEquals(ForwardStrategy.DIRECT, vpn.getForwardStrategy(10102));
        // The change reaches the server, and the first app reported in api.appInfos is Streamy.
        await(() -> !api.appInfos.isEmpty());
        assertEquals("com.example.streamy", api.appInfos.get(0).getString("package"));

        // Switching back on needs no dialog: FORWARD is stored before the looper runs.
        chatter.performClick();
        assertEquals(ForwardStrategy.FORWARD, vpn.getForwardStrategy(10101));
        back(forward);
    }

    @Test
    public void forwardScreenOpenedAgainLeavesNoThreadsBehind() throws Exception {
        // The first opening starts the threads that the app and the test keep anyway.
        Set<Thread> before = null;
        // The set of live threads is taken just before the second opening. The next three openings
        // may leave at most two new threads, which the failure message lists.
        for (int i = 0; i < 4; i++) {
            if (i == 1) before = Thread.getAllStackTraces().keySet();
            ActivityController<ForwardConnectAppActivity> screen = Robolectric.buildActivity(ForwardConnectAppActivity.class).setup();
            // Each opening waits until loading has finished before the screen is paused, stopped
            // and destroyed.
            await(() -> screen.get().findViewById(R.id.loading_layout).getVisibility() == View.GONE);
            screen.pause().stop().destroy();
        }
        Set<Thread> left = new HashSet<>(Thread.getAllStackTraces().keySet());
        left.removeAll(before);
        assertTrue(left.toString(), left.size() < 3);
    }

    private int reconnectDialogs() {
        int n = 0;
        // Counts the shown alert dialogs whose message is the reconnect text. String.valueOf turns
        // a null message into "null", which never matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && app.getString(R.string.dialog_reconnect_message)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
        }
        return n;
    }

    @Test
    public void settingsAreReadWhereTheyAct() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // On by default: connect when the app starts (the VPN consent is asked), reconnect after a timeout.
        awaitOpened("");
        // A status 3 broadcast with a receive-timeout error, followed by status 0. With auto
        // reconnect on, this pair shows one reconnect dialog.
        Intent timeout = new Intent("openvpn_broadcast_status").putExtra("status", 3)
                .putExtra("error", "Client recv timeout, thread abort");
        Intent ended = new Intent("openvpn_broadcast_status").putExtra("status", 0);
        app.sendBroadcast(timeout);
        app.sendBroadcast(ended);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reconnectDialogs());

        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Flips auto reconnect off, connect on boot on and the floating window off (their defaults
        // are true, false and true).
        for (int id : new int[]{R.id.reconnect_btn, R.id.connect_android_starts_btn, R.id.floating_window_btn}) {
            settings.findViewById(id).performClick();
        }
        app.sendBroadcast(timeout);
        app.sendBroadcast(ended);
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 1, so the second timeout adds no reconnect dialog.
        assertEquals(1, reconnectDialogs());
        // With connect on boot now on, the boot broadcast starts AuthorityActivity.
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(opened(AuthorityActivity.class.getName()));
        // A new service created with the floating window off shows no window.
        Robolectric.buildService(CheckP2pService.class).create();
        assertFalse(floatingWindowShown());
    }
}
