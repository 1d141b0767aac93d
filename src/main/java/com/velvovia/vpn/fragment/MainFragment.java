/*
 * Runs the main connect screen: at start it activates the user in the background, fetches and
 * port-tests the server list, then either connects on its own or waits for the connect button, an
 * app row or the server page. Every route ends in prepareVpn, which either asks the system for VPN
 * permission (request 10019 re-enters it on approval) or hands the chosen package to the launch
 * dialog. The launch dialog's callbacks and the status broadcast receiver both feed updateStatus,
 * the one place that maps a status code to button, message, notification and dialog changes. The
 * app list is built in sections from recommended, user and popular apps; on a first launch a scan
 * section stands in until a connection slides it away and adds the real sections. Rate and share
 * taps become account rewards through flags set in onStop and consumed in the next onStart, and
 * per-package launch marks live in a cached JSON file that loadUserApps reads and onDestroy
 * writes.
 */
package com.velvovia.vpn.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Settings;
import co.mellevel.lib.model.Span;
import co.mellevel.lib.vpn.VpnManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.velvovia.vpn.adapter.ComListAdapter;
import com.velvovia.vpn.adapter.WebsiteAdapter;
import com.velvovia.vpn.apps.AddAppItem;
import com.velvovia.vpn.apps.AppGroup;
import com.velvovia.vpn.apps.AppInfo;
import com.velvovia.vpn.apps.AppScanner;
import com.velvovia.vpn.apps.AppSection;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.apps.LaunchRecord;
import com.velvovia.vpn.apps.ListItem;
import com.velvovia.vpn.apps.PromoInfo;
import com.velvovia.vpn.apps.RecommendedApp;
import com.velvovia.vpn.apps.TimeWindow;
import com.velvovia.vpn.ad.AdManager;
import com.velvovia.vpn.ad.NativeAdManager;
import com.velvovia.vpn.app.ConversationDetailActivity;
import com.velvovia.vpn.app.DailySignBonusActivity;
import com.velvovia.vpn.app.FaqActivity;
import com.velvovia.vpn.app.ForwardConnectAppActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.QuestActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.VipActivity;
import com.velvovia.vpn.app.VpnApplication;
import com.velvovia.vpn.background.AccountSyncThread;
import com.velvovia.vpn.background.ActivateUserThread;
import com.velvovia.vpn.background.ConfigSyncer;
import com.velvovia.vpn.background.PopAppsThread;
import com.velvovia.vpn.background.PromoFetchThread;
import com.velvovia.vpn.background.ReportRequestThread;
import com.velvovia.vpn.background.TrafficTask;
import com.velvovia.vpn.callback.ActionCallback;
import com.velvovia.vpn.callback.ConnectionCallback;
import com.velvovia.vpn.callback.ListCallback;
import com.velvovia.vpn.callback.ServerListCallback;
import com.velvovia.vpn.listener.ServerSelectListener;
import com.velvovia.vpn.callback.StatusCallback;
import com.velvovia.vpn.connect.NotificationHelper;
import com.velvovia.vpn.connect.ServerListManager;
import com.velvovia.vpn.connect.VpnConnector;
import com.velvovia.vpn.dialog.AppSelectDialog;
import com.velvovia.vpn.dialog.LaunchDialog;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.ui.AnalyticsHelper;
import com.velvovia.vpn.ui.AnimationHelper;
import com.velvovia.vpn.ui.AppUtils;
import com.velvovia.vpn.ui.DialogHelper;
import com.velvovia.vpn.ui.FacebookHelper;
import com.velvovia.vpn.ui.FileUtils;
import com.velvovia.vpn.ui.Logger;
import com.velvovia.vpn.ui.ToastUtils;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.view.BottomButton;
import com.velvovia.vpn.view.FlagView;
import com.velvovia.vpn.view.MessageView;
import com.velvovia.vpn.view.SquareRelativeLayout;
import com.velvovia.vpn.view.StatusView;
import com.velvovia.vpn.view.VpnButton;
import com.stats.agent.StatsReporter;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import free.vpn.unblock.proxy.vpnmaster.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment {
    private static final String TAG = MainFragment.class.getSimpleName();
    private RelativeLayout header;
    private VpnButton connectButton;
    private View rotateAnimView;
    private FlagView flagView;
    private LinearLayout availableTrafficLayout;
    private LinearLayout vipTrafficLayout;
    private TextView availableTrafficText;
    private StatusView statusView;
    private StatusView vipStatusView;
    private View ratioView;
    private RelativeLayout bonusLayout;
    private ImageView redDot;
    private ImageView redDot2;
    private SquareRelativeLayout buttonLayout;
    private ListView appListView;
    private ComListAdapter appAdapter;
    /**
     * Set once in setupList to minus layout_stat_view_height plus reference_value; it is the
     * lowest translation the header may take and the divisor for the morph progress in
     * scrollListener.
     */
    private int scrollRange;
    private View headerPlaceholder;
    private AccelerateDecelerateInterpolator interpolator;
    private DrawerLayout drawerLayout;
    private View settingsDrawer;
    private MessageView messageView;
    private BottomButton bottomButton;
    private AnimationHelper viewAnimator;
    /**
     * Per-package launch marks: loaded from the cached stat.json in loadUserApps, given a 1 for a
     * package in prepareVpn, passed to AppComparator to order user apps, and written back to the
     * same file in onDestroy.
     */
    private JSONObject launchStats;
    /**
     * Package the user tapped, kept so that the permission result (10019) and the reauthorize
     * dialog can resume the same launch; status 2 and a server pick from the network page both
     * clear it.
     */
    private String pendingPackage;
    private FacebookHelper facebookShare;
    private NotificationHelper notificationHelper;
    /**
     * Read once in initView from "is_first_launch" (default true). portTestListener writes false
     * to the prefs, but this field keeps its value for the fragment's life, so first-launch
     * branches go on applying until the fragment is recreated.
     */
    private boolean isFirstLaunch;
    /**
     * Guards both register and unregister: registering twice would deliver each broadcast twice,
     * and unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * The pending flags are set in onStop from the matching started flags and consumed in onStart,
     * so a reward request is sent only after the user has left for the share or rating screen and
     * come back.
     */
    private boolean sharePending;
    private boolean ratePending;
    /**
     * Set when the share or rating screen is opened; prepareVpn clears both so that leaving for
     * the VPN permission screen does not count as a share or a rating.
     */
    private boolean shareStarted;
    private boolean rateStarted;
    /**
     * Read by scanListener before it applies per-item scan progress; status 11 resets it to false.
     */
    private boolean skipProgress = false;
    private LaunchDialog appOpenDialog;
    /**
     * Set when the launch dialog starts connecting; recordConnectTime measures from it and resets
     * it to 0 afterwards.
     */
    private long connectStartTime;
    private VpnManager vpnManager;
    private ServerListManager serverManager;
    /**
     * Attached in setupList when this is not a first launch, otherwise only once connectedRunnable
     * runs, so the header does not collapse over the first-launch scan section.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Header moves up with the list but never past scrollRange. With scrollRange -300 and
            // an offset of 150, translation is max(-150, -300) = -150; with an offset of 500 it
            // stays at -300.
            float translationY = Math.max(-getListScrollOffset(), scrollRange);
            header.setTranslationY(translationY);
            // Fraction of the collapse: -150 / -300 = 0.5, clamped to 0..1 and eased through the
            // accelerate-decelerate curve before it drives the button and ratio view morph.
            float progress = (header.getTranslationY() / scrollRange);
            progress = AppUtils.clamp(progress, 0f, 1f);
            viewAnimator.morphTo(buttonLayout, ratioView, interpolator.getInterpolation(progress), header.getTranslationY());
        }
    };
    /**
     * Counts manual retries from the connect button when no active server was found; status 12
     * shows the bottom button only once this passes 2.
     */
    private int retryCount;
    /**
     * Error text from the last status broadcast; updateStatus compares it with a fixed message
     * when status 0 arrives to decide on an automatic reconnect.
     */
    private String errorMessage;
    /**
     * Listens for the two OpenVPN broadcasts registered in registerStatusReceiver: status changes
     * go to updateStatus, speed samples go to the notification.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("openvpn_broadcast_status".equals(action)) {
                updateStatus(intent.getIntExtra("status", 0));
                // The error extra is kept in errorMessage, the field that updateStatus reads for
                // status 0.
                errorMessage = intent.getStringExtra("error");

            } else if ("openvpn_broadcast_traffic".equals(action)) {
                long downSpeed = intent.getLongExtra("down_speed", 0);
                long upSpeed = intent.getLongExtra("upload_speed", 0);
                // Missing speed extras default to 0, so the notification then shows zero traffic.
                notificationHelper.updateSpeed(downSpeed, upSpeed);
            }
        }
    };
    /**
     * Connect button handler; the checks run in order: no network, already connected, no usable
     * server list, and only then a real connect attempt.
     */
    private ServerSelectListener connectListener = new ServerSelectListener() {
        @Override
        public void onServerSelected(AppInfo app) {
            // With no network the fragment only shows the error message and bottom button (type 0)
            // and records the network type; no server fetch is tried.
            if (!AppUtils.isNetworkAvailable(activity)) {
                messageView.setStatusTextId(R.string.server_error_message);
                bottomButton.setType(0);
                viewAnimator.slideIn(bottomButton, 500, 500);

                MobclickAgent.onEvent(activity, "stat_2_2_6_home_page_network_unavailable", AppUtils.getNetworkType(activity));
                StatsReporter.onEvent(activity, "stat_2_2_6_home_page_network_unavailable", AppUtils.getNetworkType(activity));
                AnalyticsHelper.sendEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_network_unavailable", AppUtils.getNetworkType(activity));

                return;
            }

            // A second tap while connected opens the disconnect screen instead of reconnecting.
            if (VpnManager.isConnected()) {
                openDisconnectDialog();
                MobclickAgent.onEvent(activity, "stat_2_8_3_disconnect_from_button");

                return;
            }

            // A null list or a list where countActiveServers fails triggers a fresh fetch through
            // retryListener, whose results go through the same port test as the start-up fetch.
            if (GlobalState.servers == null || !serverManager.countActiveServers(GlobalState.servers)) {
                updateStatus(1);
                viewAnimator.slideOut(bottomButton, 500, 0);
                serverManager.fetchServers(retryListener, true);
                // Incremented per retry so that the third retry (retryCount 3) reaches the
                // retryCount > 2 check in status 12 and shows the bottom button.
                retryCount++;

                MobclickAgent.onEvent(activity, "stat_2_6_5_retry_checking_server");
                StatsReporter.onEvent(activity, "stat_2_6_5_retry_checking_server");

                return;
            }

            // Only reached with network, no connection and at least one active server.
            connectByTouch();
        }
    };
    /**
     * Handles the flag, settings button, bonus area and every drawer entry; drawer entries fall
     * through to the final branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // Each drawer action is wrapped in a Runnable so it can be posted with a delay after the
        // drawer is told to close.
        private Runnable settingsRunnable = new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, SettingActivity.class));
            }
        };

        private Runnable feedbackRunnable = new Runnable() {
            @Override
            public void run() {
                openFeedback();
            }
        };

        private Runnable shareRunnable = new Runnable() {
            @Override
            public void run() {
                shareApp();
            }
        };

        private Runnable ratingRunnable = new Runnable() {
            @Override
            public void run() {
                openRatingPage();
            }
        };

        private Runnable buyVipRunnable = new Runnable() {
            @Override
            public void run() {
                openVip();
            }
        };

        private Runnable networkRunnable = new Runnable() {
            @Override
            public void run() {
                openNetworkPage();
            }
        };

        private Runnable faqRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, FaqActivity.class));
            }
        };

        private Runnable vpnForwardRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, ForwardConnectAppActivity.class));
            }
        };

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.flagview) {
                openNetworkPage();

            } else if (view.getId() == R.id.setting_layout) {
                if (isFirstLaunch) {
                    MobclickAgent.onEvent(activity, "stat_2_6_8_setting_button_click");
                    StatsReporter.onEvent(activity, "stat_2_6_8_setting_button_click");

                }

                drawerLayout.openDrawer(Gravity.LEFT);

            } else if (view.getId() == R.id.bonus_layout) {
                startActivity(new Intent(activity, QuestActivity.class));
                MobclickAgent.onEvent(activity, "stat_2_0_0_free_traffic");
                StatsReporter.onEvent(activity, "stat_2_0_0_free_traffic");

            } else {
                // Closes the drawer first; the matching action is then posted 200 ms later on the
                // shared handler.
                handleBack();

                // Separate if rather than part of the chain below; the settings id matches none of
                // the later ids, so only one action is posted per click.
                if (view.getId() == R.id.textViewSetting) {
                    handler.postDelayed(settingsRunnable, 200);

                }

                if (view.getId() == R.id.textViewFeedback) {
                    handler.postDelayed(feedbackRunnable, 200);

                } else if (view.getId() == R.id.textViewShare) {
                    handler.postDelayed(shareRunnable, 200);

                } else if (view.getId() == R.id.textViewRating) {
                    handler.postDelayed(ratingRunnable, 200);

                } else if (view.getId() == R.id.textViewBuyVip) {
                    handler.postDelayed(buyVipRunnable, 200);

                } else if (view.getId() == R.id.textViewNetwork) {
                    handler.postDelayed(networkRunnable, 200);

                } else if (view.getId() == R.id.textViewFaq) {
                    handler.postDelayed(faqRunnable, 200);

                } else if (view.getId() == R.id.textViewVpnForward) {
                    handler.postDelayed(vpnForwardRunnable, 200);

                }
            }
        }
    };
    /**
     * Runs shareToOthers on every session callback, whatever the state or exception passed in.
     */
    private Session.StatusCallback fbSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            shareToOthers();
        }
    };
    /**
     * List-row handler: the add item opens the app picker, a recommended app goes to the promo
     * flow, and any other non-null app is launched through the VPN; null is ignored.
     */
    private ServerSelectListener adapterListener = new ServerSelectListener() {
        @Override
        public void onServerSelected(AppInfo app) {
            if (app instanceof AddAppItem) {
                AppSelectDialog.createDialog(activity, appsChangedListener);

            } else if (app instanceof RecommendedApp) {
                handlePromoApp((RecommendedApp) app);

            } else if (app != null) {
                onAppSelected(app.packageName);

            }
        }
    };
    /**
     * Called after the picker changes the user's apps; reloads them and swaps the list into the
     * existing apps section only if that section has been built already.
     */
    private AppSelectDialog.OnAppsChangedListener appsChangedListener = new AppSelectDialog.OnAppsChangedListener() {
        @Override
        public void onAppsChanged() {
            if (AppInfo.loadApps(activity, true)) {
                List<AppInfo> appList = AppInfo.getAppList();

                if (appsSection != null) {
                    appsSection.apps = appList;
                    appAdapter.notifyDataSetChanged();

                }
            }
        }
    };
    /**
     * Runs when the recommended apps arrive; this is where the user apps are loaded and sorted,
     * launch records saved and the search and apps sections created.
     */
    private ListCallback recommendedAppsListener = new ListCallback() {
        @Override
        public void onListLoaded(ArrayList<RecommendedApp> list) {
            Constants.recommendedApps = list;
            loadUserApps();
            List<AppInfo> appInfoList = AppInfo.getAppList();
            saveLaunchRecords();
            searchSection = new AppSection(0);
            appsSection = new AppSection(1);
            appsSection.apps = appInfoList;

            // On a first launch the sections are only created here; createSlideAnimation adds them
            // once the scan section has slid out after connecting.
            if (!isFirstLaunch) {
                appAdapter.addSection(searchSection);
                appAdapter.addSection(appsSection);

            }

            // Starts the popular-apps fetch unless one is already running, so repeated loads do
            // not start parallel threads.
            if (!PopAppsThread.isRunning()) {
                new PopAppsThread(handler, popAppsListener).start();
            }
        }
    };
    /**
     * Builds one section per popular group from Constants.popAppGroups, not from the list passed
     * in, plus one divider section ahead of them.
     */
    private PopAppsThread.PopAppsListener popAppsListener = new PopAppsThread.PopAppsListener() {
        @Override
        public void onPopAppsLoaded(List<AppGroup> groupList) {
            // No groups means no divider and popularSections stays null.
            if (Constants.popAppGroups == null) {
                return;
            }

            dividerSection = new AppSection(2);
            popularSections = new ArrayList<>();

            for (int i = 0; i < Constants.popAppGroups.size(); i++) {
                AppSection section = new AppSection(3);
                AppGroup group = Constants.popAppGroups.get(i);
                section.title = group.title;
                section.apps = group.apps;

                popularSections.add(section);

            }

            // Same first-launch rule as the recommended sections: they are added later by the
            // slide animation.
            if (!isFirstLaunch) {
                appAdapter.addSection(dividerSection);
                appAdapter.addSections(popularSections);

            }
        }
    };
    /**
     * Filled in asynchronously by the callbacks above and null until then; createSlideAnimation
     * adds all four kinds of section back in a fixed order.
     */
    private List<AppSection> popularSections;
    private AppSection searchSection;
    private AppSection appsSection;
    private AppSection dividerSection;
    /**
     * Start-up activation: success and failure both fetch the server list, but only success starts
     * the traffic task and the daily sign-in check.
     */
    private ActivateUserThread.ActivateListener activateListener = new ActivateUserThread.ActivateListener() {
        @Override
        public void onPrepared() {
            // On a first launch the status area is left to the scan, so the server-check status 1
            // is not shown.
            if (!isFirstLaunch) {
                updateStatus(1);
            }
        }

        @Override
        public void onActivated(Settings settings) {
            // Passing false here and true on the retry path is the only difference between the
            // start-up fetch and the button retry fetch.
            serverManager.fetchServers(serverListener, false);
            startTrafficTask();
            new PromoFetchThread(true, signinListener).start();
        }

        @Override
        public void onFailed() {
            serverManager.fetchServers(serverListener, false);
        }
    };
    /**
     * Start-up server callback: if the list already has active servers it connects straight away,
     * otherwise it runs the port test first.
     */
    private ServerListCallback serverListener = new ServerListCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onLoaded(List<Host> list) {
            GlobalState.servers = list;

            // saveCheckedServer(null) persists nothing and only refreshes the flag view before
            // connectWhenReady decides whether to connect.
            if (serverManager.countActiveServers(GlobalState.servers)) {
                saveCheckedServer(null);
                connectWhenReady();
                return;
            }

            // Port test results come back through portTestListener.onClose, which makes the final
            // connect-or-error decision.
            serverManager.refreshServers(list, portTestListener);
        }

        @Override
        public void onUpdated(List<Host> list) {
            GlobalState.servers = list;
            serverManager.refreshServers(list, portTestListener);
        }
    };
    /**
     * Only onClose does work: it clears the first-launch pref, then connects or shows status 12
     * depending on the tested list, and reports the server count.
     */
    private ActionCallback portTestListener = new ActionCallback() {
        @Override
        public void onOpen() {

        }

        @Override
        public void onClose() {
            // Written on every port-test end, so the next fragment instance starts with
            // isFirstLaunch false.
            VpnApplication.getPrefs().edit().putBoolean("is_first_launch", false).commit();

            // On a first launch with blocked apps found by the scan, the unblock message replaces
            // the scan message and the bottom button is hidden.
            if (isFirstLaunch && AppScanner.foundBlockedApps()) {
                messageView.setStatusTextId(R.string.unblock_message);
                viewAnimator.slideOut(bottomButton, 500, 500);

            }

            // Connects first, then saves; with null the save only refreshes the flag view.
            if (GlobalState.servers != null && serverManager.countActiveServers(GlobalState.servers)) {
                connectWhenReady();
                saveCheckedServer(null);

            } else {
                updateStatus(12);

            }

            // The count is sent as a string value because the event map takes strings.
            Map<String, String> values = new HashMap<>();
            values.put("available_server_count", "" + serverManager.getServerCount());
            MobclickAgent.onEvent(activity, "stat_2_6_5_available_server_count", values);
            StatsReporter.onEvent(activity, "stat_2_6_5_available_server_count", null, values);
        }
    };
    /**
     * Daily sign-in result: the bonus screen opens only when info is present and the user has not
     * signed in today.
     */
    private PromoFetchThread.PromoListener signinListener = new PromoFetchThread.PromoListener() {
        @Override
        public void onSignedIn(PromoInfo info) {
            if (info == null || info.signedToday) {
                return;

            }

            startActivity(new Intent(activity, DailySignBonusActivity.class));
            MobclickAgent.onEvent(getActivity(), "stat_2_4_0_home_page_daily_signin", "" + info.signDays);
            StatsReporter.onEvent(activity, "stat_2_4_0_home_page_daily_signin", "" + info.signDays);
            AnalyticsHelper.sendEvent("category_v_2_5_0_daily_sign", "action_v_2_5_0_daily_signin", "" + info.signDays);
        }

        @Override
        public void onBonusClaimed(PromoInfo info) {
        }
    };
    /**
     * Any traffic status update simply refreshes the traffic display from prefs; the span itself
     * is not read.
     */
    private StatusCallback trafficListener = new StatusCallback() {
        @Override
        public void onStatus(Span span) {
            updateTrafficInfo();
        }
    };
    /**
     * Callbacks from the launch dialog's connect attempt.
     */
    private ConnectionCallback vpnEventListener = new ConnectionCallback() {
        @Override
        public void onRetry(boolean connected, Host host) {
            // The flag countdown restarts on each retry only while the dialog is visible.
            if (appOpenDialog.isShowing()) {
                flagView.startCountdown();
            }

            // A successful retry on a host makes that host the saved checked server.
            if (connected && host != null) {
                saveCheckedServer(host.address);

            }
        }

        @Override
        public void onConnected(String packageName) {
            // A null or empty package means a plain connect, so nothing is launched.
            if (!TextUtils.isEmpty(packageName)) {
                launchApp(packageName);
            }
        }

        @Override
        public void onFailed(int code) {
            updateStatus(2);
            bottomButton.setType(1);
            viewAnimator.slideIn(bottomButton, 500, 0);
        }
    };
    /**
     * When the flag countdown ends and the VPN is still not connected, the dialog is moved to
     * status 9.
     */
    private FlagView.OnCountdownFinishListener countdownListener = new FlagView.OnCountdownFinishListener() {
        @Override
        public void onCountdownFinished() {
            if (appOpenDialog != null && !VpnManager.isConnected()) {
                appOpenDialog.updateStatus(9);
            }
        }
    };
    /**
     * First-launch scan callbacks: per-item states update the website rows, and a scan with no
     * traffic ends in the status 12 error screen.
     */
    private AppScanner.ScanListener scanListener = new AppScanner.ScanListener() {
        @Override
        public void onScanFinished(boolean hasTraffic) {
            if (!hasTraffic) {
                updateStatus(12);
                bottomButton.setType(0);
                viewAnimator.slideIn(bottomButton, 500, 500);
            }
        }

        @Override
        public void onItemStateChanged(int index, int state) {
            if (!skipProgress) {
                updateAppProgress(index, state);

            }
        }
    };
    /**
     * Shared by auto-connect, reconnect and connect-when-ready paths; it does nothing once the
     * fragment is detached or the VPN is already up.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted with a delay, so the fragment may have been removed by the time it runs.
            if (!isAdded()) {
                return;
            }

            if (!VpnManager.isConnected()) {
                connectByTouch();
            }
        }
    };
    /**
     * Rate and share rewards return a time window; it is saved before the traffic display is
     * refreshed so the display reads the new values.
     */
    private AccountSyncThread.AccountListener rateShareListener = new AccountSyncThread.AccountListener() {
        @Override
        public void onAccountUpdated(TimeWindow window) {
            AppUtils.saveTimeWindow(window);
            updateTrafficInfo();
        }
    };
    /**
     * Posted from status 8; it switches the screen to the connected look, loads native ads and
     * finishes first-launch setup.
     */
    private Runnable connectedRunnable = new Runnable() {
        @Override
        public void run() {
            NativeAdManager.init(activity);
            NativeAdManager.loadAll();

            // Only one of the two status views is updated, chosen by the session's VIP flag.
            if (GlobalState.session != null && GlobalState.session.vip) {
                vipStatusView.setStatus(8);

            } else {
                statusView.setStatus(8);

            }

            connectButton.setEnabled(true);
            connectButton.setBackgroundResource(R.drawable.background_button_float_connected);
            // Enables header collapsing now, which on a first launch is its first attachment.
            appListView.setOnScrollListener(scrollListener);
            flagView.stopCountdown();

            // With no session the user is activated now and the traffic task is started by
            // activateAfterConnectListener; otherwise traffic is refreshed from prefs.
            if (GlobalState.session == null) {
                MobclickAgent.onEvent(activity, "stat_2_6_4_activate_after_connected");
                StatsReporter.onEvent(activity, "stat_2_6_4_activate_after_connected");

                new ActivateUserThread(activateAfterConnectListener).start();

            } else {
                updateTrafficInfo();

            }

            removeAppsAnimation();
            countLaunch();
        }

        private void countLaunch() {
            // Reads the count before storing count + 1, so the dialog check uses the old value: a
            // stored 5 or 55 shows it, 6 does not.
            int launchCount = VpnApplication.getPrefs().getInt("launch_app_count", 0);
            VpnApplication.getPrefs().edit().putInt("launch_app_count", launchCount + 1).commit();

            if (launchCount % 50 == 5) { // show the rating dialog once every 50 launches, starting at a stored count of 5
                // Besides the launch count, the rating dialog needs remain_time to be 0 and the
                // user not to have rated already.
                if (VpnApplication.getPrefs().getLong("remain_time", 0) == 0
                        && !VpnApplication.getPrefs().getBoolean("rating_client", false)) {
                    showRatingDialog();
                }
            }
        }

        private void removeAppsAnimation() {
            // Reloads recommended apps with no listener, so no section rebuild follows from this
            // call.
            RecommendedApp.load(activity, null);
            // Section 4 is the scan section added on a first launch; when it is missing nothing is
            // animated, so this is a no-op on later launches.
            AppSection section = appAdapter.getSection(4);

            if (section == null || section.items == null) {
                return;
            }

            // Every scan row is set to state 3 and redrawn before the slide starts.
            for (ListItem item : section.items) {
                item.checkState = 3;
            }

            appAdapter.notifyDataSetChanged();
            View view = section.getView();

            if (view != null) {
                // Slides the section up by one parent height after a 500 ms pause; the real
                // sections are added when the animation ends.
                view.startAnimation(createSlideAnimation(section, 500, 500));
            }
        }
    };
    /**
     * Used only after a connection when no session existed; success starts the traffic task.
     */
    private ActivateUserThread.ActivateListener activateAfterConnectListener = new ActivateUserThread.ActivateListener() {
        @Override
        public void onPrepared() {

        }

        @Override
        public void onActivated(Settings settings) {
            new TrafficTask(trafficListener).start();
        }

        @Override
        public void onFailed() {

        }
    };
    /**
     * Retry path from the connect button: every result, first load or update, goes straight to the
     * port test.
     */
    private ServerListCallback retryListener = new ServerListCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onLoaded(List<Host> list) {
            GlobalState.servers = list;
            serverManager.refreshServers(list, portTestListener);
        }

        @Override
        public void onUpdated(List<Host> list) {
            GlobalState.servers = list;
            serverManager.refreshServers(list, portTestListener);
        }
    };
    /**
     * Positive and negative handlers keyed by the action id passed to DialogHelper by each show
     * method below.
     */
    private DialogHelper.DialogCallback dialogActionListener = new DialogHelper.DialogCallback() {
        @Override
        public void onPositive(int actionId) {
            switch (actionId) {
                case 0:
                    // Action 0 comes from showReauthorizeDialog and retries the permission request
                    // with the same pending package.
                    prepareVpn(pendingPackage);

                    MobclickAgent.onEvent(VpnApplication.getInstance(), "stat_2_6_6_reopen_authority_dialog");
                    StatsReporter.onEvent(VpnApplication.getInstance(), "stat_2_6_6_reopen_authority_dialog");

                    break;

                // Action 1 comes from showTrafficOutDialog.
                case 1:
                    startActivity(new Intent(activity, QuestActivity.class));

                    MobclickAgent.onEvent(activity, "stat_2_0_0_free_traffic");
                    StatsReporter.onEvent(activity, "stat_2_0_0_free_traffic");

                    AnalyticsHelper.sendEvent("category_v_2_5_0_traffic", "action_v_2_5_0_go_free_traffic_page", null);

                    break;

                // Action 2 comes from showRateStarsDialog.
                case 2:
                    openRatingPage();
                    break;
                case 3:
                    // Stops status broadcasts before forcing status -1, so a late broadcast cannot
                    // override it.
                    if (receiverRegistered) {
                        unregisterStatusReceiver();
                    }

                    updateStatus(-1);

                    break;
                // Action 10 is showRatingDialog: yes leads to the stars dialog, no leads to the
                // feedback dialog in onNegative.
                case 10:
                    showRateStarsDialog();

                    break;
                case 11:
                    openFeedback();

                    break;
                case 12:
                    // Action 12 comes from showReconnectDialog; posting with delay 0 runs the
                    // reconnect on the next handler turn instead of inside the dialog callback.
                    handler.postDelayed(reconnectRunnable, 0);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNeutral(int actionId) {

        }

        @Override
        public void onNegative(int actionId) {
            switch (actionId) {
                case 10:
                    showFeedbackDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup parent, View root, Bundle savedInstanceState) {
        // Must be read before setupList and startServices, which both branch on it.
        isFirstLaunch = VpnApplication.getPrefs().getBoolean("is_first_launch", true);

        vpnManager = VpnManager.getInstance(getActivity());
        vpnManager.init(1134);

        serverManager = ServerListManager.getInstance();
        facebookShare = FacebookHelper.getInstance();
        viewAnimator = new AnimationHelper();
        appOpenDialog = new LaunchDialog(activity, vpnEventListener);
        // Cancelling the launch dialog resets the screen to status 2 and stops status broadcasts.
        appOpenDialog.setOnCancelListener(new DialogCloseListener());
        appAdapter = new ComListAdapter(getActivity(), adapterListener);

        // Views must be bound before setupList and startServices, which use the list, flag and
        // message views.
        bindViews(root);
        setupList();
        startServices();
    }

    /**
     * Finds every view and attaches the shared click listener; the connect button has its own
     * listener.
     */
    private void bindViews(View root) {
        root.findViewById(R.id.setting_layout).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewSetting).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewFeedback).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewShare).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewRating).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewBuyVip).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewNetwork).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewFaq).setOnClickListener(clickListener);
        root.findViewById(R.id.textViewVpnForward).setOnClickListener(clickListener);

        ratioView = root.findViewById(R.id.ratio_view);
        bonusLayout = (RelativeLayout) root.findViewById(R.id.bonus_layout);
        bonusLayout.setOnClickListener(clickListener);
        redDot = (ImageView) root.findViewById(R.id.red_dot);
        redDot2 = (ImageView) root.findViewById(R.id.red_dot2);

        buttonLayout = (SquareRelativeLayout) root.findViewById(R.id.button_layout);
        header = (RelativeLayout) root.findViewById(R.id.header);
        connectButton = (VpnButton) root.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(connectListener);
        rotateAnimView = root.findViewById(R.id.rotate_anim_view);
        flagView = (FlagView) root.findViewById(R.id.flagview);
        flagView.setOnClickListener(clickListener);
        flagView.setOnCountdownFinishListener(countdownListener);

        availableTrafficLayout = (LinearLayout) root.findViewById(R.id.layoutAvailableTraffic);
        vipTrafficLayout = (LinearLayout) root.findViewById(R.id.layoutVipTraffic);
        availableTrafficText = (TextView) root.findViewById(R.id.textViewAvailable);
        statusView = (StatusView) root.findViewById(R.id.statusView);
        vipStatusView = (StatusView) root.findViewById(R.id.vipStatusView);

        appListView = (ListView) root.findViewById(R.id.app_listview);
        drawerLayout = (DrawerLayout) root.findViewById(R.id.mainDrawerLayout);
        settingsDrawer = root.findViewById(R.id.drawerSettings);

        messageView = (MessageView) root.findViewById(R.id.message_view);
        bottomButton = (BottomButton) root.findViewById(R.id.bottom_button);
    }

    private void setupList() {
        // Result is one dimension negated plus another; used by scrollListener as both the
        // collapse limit and the divisor.
        scrollRange = -getResources().getDimensionPixelSize(R.dimen.layout_stat_view_height) + getResources().getDimensionPixelSize(R.dimen.reference_value);
        interpolator = new AccelerateDecelerateInterpolator();
        headerPlaceholder = LayoutInflater.from(getActivity()).inflate(R.layout.layout_header_placeholder, appListView, false);
        // The placeholder header leaves room for the floating header drawn over the list and is
        // counted in getListScrollOffset.
        appListView.addHeaderView(headerPlaceholder);
        appListView.setAdapter(appAdapter);

        // A first launch shows only the scan section and no collapsing header.
        if (!isFirstLaunch) {
            appListView.setOnScrollListener(scrollListener);

        } else {
            appAdapter.addSection(ListItem.createSection());

        }
    }

    /**
     * Estimates pixels scrolled by assuming every row has the first visible child's height. At
     * position 2, top -40, row height 100 and header 200 the offset is 40 + 200 + 200 = 440; with
     * no children it is 0.
     */
    private int getListScrollOffset() {
        int scrollOffset = 0;
        final View firstChild = appListView.getChildAt(0);

        if (firstChild != null) {
            int firstVisiblePosition = appListView.getFirstVisiblePosition();
            int top = firstChild.getTop();
            // The header placeholder height is added only once it has scrolled off, at position 1
            // or later.
            final int headerHeight = firstVisiblePosition >= 1 ? headerPlaceholder.getHeight() : 0;

            scrollOffset = -top + firstVisiblePosition * firstChild.getHeight() + headerHeight;
        }

        return scrollOffset;
    }

    /**
     * Starts the background work that the listener chain continues: activation, recommended apps,
     * config sync, the status receiver and, on a first launch, the app scan.
     */
    private void startServices() {
        new ActivateUserThread(activateListener).start();

        // The no-P2P toast is shown only once per install, tracked by "notify_p2p".
        if (!VpnApplication.getPrefs().getBoolean("notify_p2p", false)) {
            ToastUtils.show(activity, R.string.main_notify_no_p2p);
            VpnApplication.getPrefs().edit().putBoolean("notify_p2p", true).commit();
        }

        RecommendedApp.load(activity, recommendedAppsListener);
        new ConfigSyncer().start();

        // Registered now so that status broadcasts from a connection started by the service reach
        // updateStatus.
        registerStatusReceiver();

        // On a first launch the flag view is hidden and the scan starts; status 11 later fades the
        // flag view back in.
        if (isFirstLaunch) {
            flagView.setVisibility(View.GONE);
            loadAppList();
        }

        notificationHelper = NotificationHelper.getInstance(activity);
        // Notification starts in status 2 until a connection changes it.
        notificationHelper.showStatus(2);
    }

    /**
     * Registers for both OpenVPN actions only once; the null checks keep it quiet before the
     * activity is attached.
     */
    private void registerStatusReceiver() {
        if (!receiverRegistered && activity != null && statusReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("openvpn_broadcast_status");
            filter.addAction("openvpn_broadcast_traffic");

            activity.registerReceiver(statusReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterStatusReceiver() {
        if (receiverRegistered && activity != null && statusReceiver != null) {
            activity.unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Rewards are sent here, after returning from the rating or share screen, rather than when the
     * screen was opened.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Rating wins over sharing when both are pending; the share stays pending until the next
        // onStart.
        if (ratePending) {
            ratePending = false;
            new AccountSyncThread("rate_app", null, rateShareListener).start();
            // Stored so that later rating clicks no longer set rateStarted and countLaunch no
            // longer shows the rating dialog.
            VpnApplication.getPrefs().edit().putBoolean("rating_client", true).commit();

        } else if (sharePending) {
            sharePending = false;
            new AccountSyncThread("share_app", null, rateShareListener).start();

        }

        // Auto-connect is a one-shot flag: it is cleared before the reconnect is posted 400 ms
        // later, and a launch from the notification has the same effect.
        if (VpnConnector.isAutoConnect() || activity.getIntent().getBooleanExtra("is_launched_from_notification", false)) {
            VpnConnector.setAutoConnect(false);
            handler.postDelayed(reconnectRunnable, 400);
        }
    }

    /**
     * Red dots show until "is_check_setting" becomes true.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (VpnApplication.getPrefs().getBoolean("is_check_setting", false)) {
            redDot.setVisibility(View.GONE);
            redDot2.setVisibility(View.GONE);

        } else {
            redDot.setVisibility(View.VISIBLE);
            redDot2.setVisibility(View.VISIBLE);

        }

        updateTrafficInfo();
        // Clears the block set in onAppSelected and openRatingPage once the user is back on this
        // screen.
        CheckP2pService.setLaunchBlocked(false);
    }

    /**
     * 10019 is the VPN permission request from prepareVpn; 10021 is the server list from
     * openNetworkPage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                // Permission granted: prepareVpn runs again with the pending package to start the
                // connection.
                updateStatus(5);
                prepareVpn(pendingPackage);

            } else {
                updateStatus(2);

                // The reauthorize dialog appears only the first time permission is refused; it
                // sets its own pref when shown.
                if (!VpnApplication.getPrefs().getBoolean("is_shown_reauthority_dialog", false)) {
                    showReauthorizeDialog();

                }

                MobclickAgent.onEvent(activity, "stat_1_0_0_user_forbid");
                StatsReporter.onEvent(activity, "stat_1_0_0_user_forbid");
                AnalyticsHelper.sendEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_user_forbid", null);

            }
        } else if (requestCode == 10021
                && resultCode == Activity.RESULT_OK
                && data != null
                && data.hasExtra("host")) {
            // A server pick drops any pending app, so switching servers never launches an app.
            pendingPackage = null;
            switchServer(data.getStringExtra("host"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the reauthorize dialog with action id 0; below API 21 a custom layout is used,
     * otherwise 0 is passed.
     */
    private void showReauthorizeDialog() {
        int layoutResId = 0;

        if (Build.VERSION.SDK_INT < 21) {
            layoutResId = R.layout.layout_reauthority_dialog;

        }

        DialogHelper.showDialogFull(getActivity(), 0, activity.getString(R.string.dialog_title_tip),
                activity.getString(R.string.reauthorize_message), activity.getString(R.string.dialog_reauthority_msg),
                activity.getString(R.string.dialog_feedback_no), null, 0, dialogActionListener, layoutResId, true);

        // Recorded after showing so onActivityResult never shows it again.
        VpnApplication.getPrefs().edit().putBoolean("is_shown_reauthority_dialog", true).commit();
    }

    /**
     * Entry point for launching an app through the VPN; it may end in the traffic-out dialog, a
     * direct launch, a connect attempt or the store page.
     */
    @Override
    public void onAppSelected(String packageName) {
        pendingPackage = packageName;
        // Set before any branch, so every outcome leaves the block on until onResume clears it.
        CheckP2pService.setLaunchBlocked(true);

        // A free user out of traffic gets the dialog instead of a launch, at most once a day as
        // checkTrafficOut decides.
        if (checkTrafficOut()) {
            showTrafficOutDialog();
            return;
        }

        // Installed and connected: launch now; installed and not connected: connect first, and the
        // dialog's onConnected launches it.
        if (AppUtils.isAppInstalled(getActivity(), packageName)) {
            if (VpnManager.isConnected()) {
                AdManager.delayNextShow();
                launchApp(packageName);

            } else {
                if (!receiverRegistered) {
                    registerStatusReceiver();
                }

                prepareVpn(packageName);

            }

        } else {
            AppUtils.openMarket(getActivity(), packageName);

            MobclickAgent.onEvent(activity, "stat_1_0_0_app_view", packageName);
            StatsReporter.onEvent(activity, "stat_1_0_0_app_view", packageName);
            AnalyticsHelper.sendEvent("category_v_2_5_0_app", "action_v_2_5_0_app_view", packageName);

        }
    }

    /**
     * Saves a non-empty host, then reconnects. Not connected: prepareVpn(null) runs after 500 ms;
     * connected: it disconnects and waits 1500 ms, and the connect is skipped if the VPN is still
     * up then.
     */
    @Override
    public void switchServer(String host) {
        if (!TextUtils.isEmpty(host)) {
            saveCheckedServer(host);
        }

        if (!receiverRegistered) {
            registerStatusReceiver();
        }

        if (vpnManager != null) {
            long delay = 500;

            if (VpnManager.isConnected()) {
                vpnManager.disconnect();
                delay += 1000;

            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!VpnManager.isConnected()) {
                        prepareVpn(null);

                    }
                }
            }, delay);
        }
    }

    /**
     * True for a non-VIP user whose traffic is used up, the first time on a new day. Example: last
     * stamp yesterday gives true and stores now; a call 2 seconds later the same day gives false;
     * a call within 1000 ms of the stamp still gives true.
     */
    private boolean checkTrafficOut() {
        boolean trafficOut = false;

        if (vpnManager != null && !vpnManager.isVipUser() && Constants.isTrafficUsedUp()) {
            long lastNotifyTimeStamp = VpnApplication.getPrefs().getLong("traffic_out_time_stamp", 0);
            long currentStamp = System.currentTimeMillis();

            if (AppUtils.isToday(lastNotifyTimeStamp)) {
                if (currentStamp - lastNotifyTimeStamp <= 1000) {
                    trafficOut = true;
                }

            } else {
                trafficOut = true;
                VpnApplication.getPrefs().edit().putLong("traffic_out_time_stamp", currentStamp).commit();
            }
        }

        return trafficOut;
    }

    /**
     * Traffic-out dialog with action id 1 and no negative button.
     */
    private void showTrafficOutDialog() {
        DialogHelper.showDialog(activity, 1,
                activity.getString(R.string.app_name),
                activity.getString(R.string.main_notify_traffic_out),
                activity.getString(R.string.main_notify_traffic_more),
                null,
                0, dialogActionListener);
    }

    /**
     * Leaving the screen turns a started rate or share into a pending one for onStart; the share
     * event is counted here.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (rateStarted) {
            rateStarted = false;
            ratePending = true;
        }

        if (shareStarted) {
            shareStarted = false;
            sharePending = true;

            MobclickAgent.onEvent(activity, "stat_1_0_0_user_share");
            StatsReporter.onEvent(activity, "stat_1_0_0_user_share");
            AnalyticsHelper.sendEvent("category_v_2_5_0_user", "action_v_2_5_0_user_share", null);
        }
    }

    /**
     * Persists launchStats to the cache file that loadUserApps reads, and removes the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (launchStats != null) {
            try {
                String cachePath = activity.getCacheDir() + File.separator + "stat.json";
                FileUtils.writeString(cachePath, launchStats.toString(), "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        if (receiverRegistered) {
            unregisterStatusReceiver();

        }
    }

    /**
     * "remain_traffic" of -1 marks a VIP user; any other value, 0 by default, is shown as a
     * formatted byte count. The session's VIP flag is synced to match.
     */
    private void updateTrafficInfo() {
        long leftTraffic = VpnApplication.getPrefs().getLong("remain_traffic", 0);
        boolean isVip = leftTraffic == -1;

        if (GlobalState.session != null) {
            GlobalState.session.vip = isVip;
        }

        if (isVip) {
            availableTrafficLayout.setVisibility(View.GONE);
            vipTrafficLayout.setVisibility(View.VISIBLE);

        } else {
            availableTrafficText.setText(AppUtils.formatBytes(leftTraffic));
            availableTrafficText.setVisibility(View.VISIBLE);
            availableTrafficLayout.setVisibility(View.VISIBLE);
            vipTrafficLayout.setVisibility(View.GONE);

        }
    }

    /**
     * An empty or null host is not persisted, but it is still passed to the flag view.
     */
    private void saveCheckedServer(String host) {
        if (!TextUtils.isEmpty(host)) {
            VpnApplication.getPrefs().edit().putString("checked_server", host).commit();

        }

        flagView.setCheckedVpnServer(host);
    }

    /**
     * First-launch scan: status 11 sets up the scanning screen before the website rows are
     * refreshed and the scan reports into scanListener.
     */
    private void loadAppList() {
        updateStatus(11);
        appAdapter.refreshWebsites();
        new AppScanner().scan(scanListener);
    }

    /**
     * Registers the receiver before connecting so no status broadcast is missed; prepareVpn(null)
     * means no app is launched after connecting.
     */
    private void connectByTouch() {
        if (!receiverRegistered) {
            registerStatusReceiver();
        }

        prepareVpn(null);

        MobclickAgent.onEvent(activity, "stat_2_1_0_touch_to_connect", AppUtils.getNetworkType(getActivity()));
        StatsReporter.onEvent(activity, "stat_2_1_0_touch_to_connect", AppUtils.getNetworkType(getActivity()));
        AnalyticsHelper.sendEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_touch_to_connect", null);
    }

    /**
     * A non-null prepare intent means the system must ask for VPN permission, answered in
     * onActivityResult 10019; null means the connection can start at once through the launch
     * dialog.
     */
    private void prepareVpn(String selectedPackage) {
        Intent intent = vpnManager.getPrepareIntent();
        // Rate and share flags are cleared next so leaving for the permission screen does not
        // count as rating or sharing.
        vpnManager.resetState();

        rateStarted = false;
        shareStarted = false;

        // On ActivityNotFoundException a toast tells the user the device has no VPN service; no
        // connection is tried.
        if (intent != null) {
            try {
                AdManager.delayNextShow();
                startActivityForResult(intent, 10019);

                MobclickAgent.onEvent(activity, "stat_1_0_0_user_prepare");
                StatsReporter.onEvent(activity, "stat_1_0_0_user_prepare");
                AnalyticsHelper.sendEvent("category_v_2_5_0_user", "action_v_2_5_0_user_prepare", null);

            } catch (ActivityNotFoundException e) {
                ToastUtils.show(activity, R.string.error_no_vpn_service);

                MobclickAgent.onEvent(activity, "stat_1_0_0_dev_no_vpn");
                StatsReporter.onEvent(activity, "stat_1_0_0_dev_no_vpn");
                AnalyticsHelper.sendEvent("category_v_2_5_0_vpn_connect", "action_v_2_5_0_no_vpn_service", null);

            }

            // First-launch users also get the authorize hint toast while the permission screen
            // opens.
            if (isFirstLaunch) {
                ToastUtils.show(activity, R.string.authorize_message);

            }

        } else {
            // launchStats may still be null if loadUserApps has not run or the cache file could
            // not be read.
            if (launchStats == null) {
                launchStats = new JSONObject();
            }

            try {
                if (!TextUtils.isEmpty(selectedPackage)) {
                    // Only the first launch of a package is recorded; an existing entry is left
                    // unchanged.
                    if (launchStats.isNull(selectedPackage)) {
                        launchStats.put(selectedPackage, 1);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            showAppOpenDialog(selectedPackage);

        }
    }

    /**
     * Starts the visual connect state and the dialog's connect; a null package means connect
     * without launching an app.
     */
    private void showAppOpenDialog(String packageName) {
        if (connectButton != null)
            connectButton.startConnecting();

        appOpenDialog.connect(packageName);
        connectStartTime = System.currentTimeMillis();

        MobclickAgent.onEvent(activity, "stat_1_0_0_app_open", packageName);
        StatsReporter.onEvent(activity, "stat_1_0_0_app_open", packageName);
        AnalyticsHelper.sendEvent("category_v_2_5_0_app", "action_v_2_5_0_app_open", packageName);
    }

    /**
     * Any exception is caught and printed, including a null launch intent for a package with no
     * launcher entry, so the tap then does nothing.
     */
    private void launchApp(String packageName) {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void openVip() {
        getActivity().startActivity(VipActivity.getLaunchIntent());
    }

    private void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(activity, ConversationDetailActivity.class);
        intent.putExtra("conversation_id", (new FeedbackAgent(activity)).getDefaultConversation().getId());

        startActivity(intent);

        MobclickAgent.onEvent(activity, "stat_1_0_0_user_feedback", "from_setting");
        StatsReporter.onEvent(activity, "stat_1_0_0_user_feedback", "from_setting");
        AnalyticsHelper.sendEvent("category_v_2_5_0_user", "action_v_2_5_0_user_feedback", null);
    }

    /**
     * Shares straight away with an active session, otherwise opens one and shares from
     * fbSessionCallback; shareStarted is set in both cases.
     */
    private void shareApp() {
        AdManager.delayNextShow();

        if (facebookShare.isSessionActive()) {
            shareToOthers();

        } else
            facebookShare.openSession(getActivity(), fbSessionCallback);

        shareStarted = true;
    }

    /**
     * Uses the native share dialog when available, otherwise a system chooser with the app's share
     * intent.
     */
    private void shareToOthers() {
        if (facebookShare.canShareDialog(getActivity())) {
            FacebookDialog.ShareDialogBuilder builder = facebookShare.createShareBuilder(getActivity(), this);
            FacebookDialog dialog = builder.build();

            if (builder.canPresent()) {
                // The pending dialog call is tracked by lifecycleHelper so its result can be
                // handled when the share screen returns.
                lifecycleHelper.trackPendingDialogCall(dialog.present());

            }

        } else {
            startActivity(Intent.createChooser(AppUtils.getShareIntent(activity), getString(R.string.settings_share)));

        }
    }

    /**
     * Result comes back as request 10021 with the chosen host.
     */
    private void openNetworkPage() {
        Intent intent = new Intent(activity, NetworkActivity.class);
        startActivityForResult(intent, 10021);

        MobclickAgent.onEvent(activity, "stat_1_2_0_vpn_servers");
        StatsReporter.onEvent(activity, "stat_1_2_0_vpn_servers");
        AnalyticsHelper.sendEvent("category_v_2_5_0_user", "action_v_2_5_0_user_network_activity", null);
    }

    private void openDisconnectDialog() {
        startActivity(new Intent(activity, VpnDisconnectDialog.class));
    }

    /**
     * Both status views always receive the code, and the launch dialog does too while it is
     * showing; the branches below then adjust the button, animations, message and notification.
     */
    private void updateStatus(int status) {
        Logger.debug(TAG, "status = " + status);

        vipStatusView.setStatus(status);
        statusView.setStatus(status);

        if (appOpenDialog != null && appOpenDialog.isShowing()) {
            appOpenDialog.updateStatus(status);

        }

        // Status 11: scanning screen with the button disabled, rotation running, flag and message
        // faded in and the bottom button hidden.
        if (status == 11) {
            skipProgress = false;
            connectButton.setEnabled(false);
            viewAnimator.startRotation(rotateAnimView);
            viewAnimator.fadeIn(flagView, 500, 0);
            viewAnimator.fadeIn(messageView, 500, 500);
            viewAnimator.slideOut(bottomButton, 500, 200);
            messageView.setStatusTextId(R.string.scaning_message);

        } else if (status == 1) {
            messageView.setStatusTextId(R.string.checking_server_message);
            viewAnimator.startRotation(rotateAnimView);

            connectButton.setEnabled(false);
            flagView.setProgressBarVisible(true);

        } else if (status == 2) {
            connectButton.setEnabled(true);
            connectButton.setBackgroundResource(R.drawable.background_button_float_normal);
            vpnManager.disconnect();

            if (appOpenDialog.isShowing() && status == -1) {
                appOpenDialog.dismiss();

            }

            if (pendingPackage != null) {
                pendingPackage = null;
            }

            appListView.setSelection(0);

            rotateAnimView.clearAnimation();
            notificationHelper.showStatus(2);

        } else if (status == 12) {
            messageView.setStatusTextId(R.string.server_error_message);
            viewAnimator.fadeIn(messageView, 500, 0);

            connectButton.setEnabled(true);
            rotateAnimView.clearAnimation();
            flagView.showErrorState();

            // The bottom button appears only after more than two manual retries.
            if (retryCount > 2) {
                bottomButton.setType(1);
                viewAnimator.slideIn(bottomButton, 500, 500);

            }

        } else if (status == 3) {
            notificationHelper.showStatus(3);
            viewAnimator.startRotation(rotateAnimView);
            viewAnimator.fadeOut(messageView, 500, 100);
            viewAnimator.slideOut(bottomButton, 500, 0);
            connectButton.setBackgroundResource(R.drawable.background_button_float_connecting);
            connectButton.startConnecting();

        } else if (status == 0 || status == -1) {
            if (!appOpenDialog.isShowing()) {
                updateStatus(2);
            }

            // Only status 0 with this exact error text starts the automatic reconnect.
            if (status == 0 && "Client recv timeout, thread abort".equals(errorMessage)) {
                tryAutoReconnect();
            }

        } else if (status == 8) {
            notificationHelper.showStatus(8);
            rotateAnimView.clearAnimation();
            recordConnectTime();
            handler.postDelayed(connectedRunnable, 0);

        } else if (status == 9) {
            if (appOpenDialog.isShowing()) {
                flagView.startCountdown();
            }
        }
    }

    /**
     * Skipped entirely when "auto_reconnect" is off (default on); otherwise it reconnects if
     * vpnManager allows it, or asks the user with dialog 12.
     */
    private void tryAutoReconnect() {
        if (VpnApplication.getPrefs().getBoolean("auto_reconnect", true)) {
            if (vpnManager.canReconnect()) {
                MobclickAgent.onEvent(activity, "stat_2_8_0_try_to_reconnect_count");
                StatsReporter.onEvent(activity, "stat_2_8_0_try_to_reconnect_count");

                handler.postDelayed(reconnectRunnable, 0);

            } else {
                showReconnectDialog();

            }
        }
    }

    /**
     * Action id 12 routes the OK button to reconnectRunnable.
     */
    private void showReconnectDialog() {
        DialogHelper.showDialog(activity,
                12,
                activity.getString(R.string.discinnect_warning_dialog_title),
                activity.getString(R.string.dialog_reconnect_message),
                activity.getString(R.string.dialog_ok),
                activity.getString(R.string.dialog_cancel),
                0,
                dialogActionListener);
    }

    /**
     * Opens the promo link, or the store page when the link is empty, then reports the click.
     */
    private void handlePromoApp(RecommendedApp app) {
        if (TextUtils.isEmpty(app.link)) {
            AppUtils.openMarket(activity, app.packageName);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.link)));
        }

        if (app.reportUrl != null) {
            new ReportRequestThread(app).start();
        }

        // clicked_app.json keeps the first click time per package, so click stats are sent only
        // once per package.
        try {
            String cachedPath = VpnApplication.getFilesPath("clicked_app.json");

            JSONObject jsonObject;
            if (new File(cachedPath).exists()) {
                jsonObject = new JSONObject(FileUtils.readString(cachedPath, "UTF-8"));

            } else {
                jsonObject = new JSONObject();

            }

            if (!jsonObject.has(app.packageName)) {
                jsonObject.put(app.packageName, System.currentTimeMillis());
                FileUtils.writeString(cachedPath, jsonObject.toString(), "UTF-8");

                MobclickAgent.onEvent(activity, "stat_1_5_1_promo_app_click", app.packageName);
                StatsReporter.onEvent(activity, "stat_1_5_1_promo_app_click", app.packageName);
                AnalyticsHelper.sendEvent("category_v_2_5_0_app", "action_v_2_5_0_promp_app_click", app.packageName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each saved user app as pinned if still installed, reports the count, then sorts by
     * launchStats and saves the list.
     */
    private void loadUserApps() {
        if (!AppInfo.loadApps(activity, true)) {
            return;
        }

        int count = 0;

        for (AppInfo app : Constants.userApps) {
            try {
                // NameNotFoundException means the app was uninstalled, so it is unpinned instead
                // of removed.
                if (activity.getPackageManager().getApplicationInfo(app.packageName, 0) != null) {
                    app.pinned = true;
                    count++;
                }

            } catch (PackageManager.NameNotFoundException e) {
                app.pinned = false;

            }
        }

        MobclickAgent.onEventValue(activity, "stat_1_0_0_app_count", null, count);
        StatsReporter.onEvent(activity, "stat_1_0_0_app_count", "" + count);

        // Loads the cached launch marks only once; a missing or bad file leaves launchStats null
        // and the comparator gets null.
        if (launchStats == null) {
            String cachePath = activity.getCacheDir() + File.separator + "stat.json";

            try {
                launchStats = new JSONObject(FileUtils.readString(cachePath, "UTF-8"));

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        AppUtils.refreshApps(Constants.userApps);

        Collections.sort(Constants.userApps, new AppInfo.AppComparator(launchStats));
        AppInfo.saveUserApps(activity, Constants.userApps);
    }

    /**
     * Records the first up to three user apps: 5 apps give 3 records, 2 apps give 2. A null user
     * list does nothing.
     */
    private void saveLaunchRecords() {
        int size = 3;

        if (Constants.userApps != null) {
            if (Constants.userApps.size() <= 3) {
                size = Constants.userApps.size();
            }

            List<AppInfo> appInfoList = Constants.userApps.subList(0, size);
            ArrayList<LaunchRecord> localRecords = LaunchRecord.load(Constants.launchRecordFile);

            // An empty store is filled from the apps; otherwise only records from newRecords are
            // appended.
            if (localRecords.size() == 0) {
                localRecords.addAll(LaunchRecord.fromApps(appInfoList));

            } else {
                localRecords.addAll(LaunchRecord.newRecords(appInfoList, localRecords));

            }

            if (localRecords != null) {
                Constants.launchRecords.addAll(localRecords);

            }

            // The merged list is saved back to the same file it was loaded from.
            LaunchRecord.save(localRecords, Constants.launchRecordFile);
        }
    }

    private void startTrafficTask() {
        new TrafficTask(trafficListener).start();
    }

    /**
     * Decides what happens once a usable server is known: show connected, launch a waiting app,
     * auto-connect after 1 s, or go idle.
     */
    private void connectWhenReady() {
        if (VpnManager.isConnected()) {
            updateStatus(8);
            return;
        }

        // A pending launch is handled through onAppSelected and then cleared so it runs once.
        if (AppUtils.hasPendingLaunch()) {
            onAppSelected(Constants.pendingLaunchPackage);
            Constants.pendingLaunchPackage = null;
            return;
        }

        // "connect_when_vpn_starts" defaults to true, so a fresh install connects without a tap.
        if (VpnApplication.getPrefs().getBoolean("connect_when_vpn_starts", true)) {
            handler.postDelayed(reconnectRunnable, 1000);

        } else {
            updateStatus(2);

        }
    }

    /**
     * Sets the state only on the website row at index; an index outside the list changes nothing
     * but still redraws.
     */
    private void updateAppProgress(int index, int state) {
        for (int i = 0; i < WebsiteAdapter.websites.size(); i++) {
            ListItem item = WebsiteAdapter.websites.get(i);

            if (i == index) {
                item.checkState = state;

            }
        }

        appAdapter.notifyDataSetChanged();
    }

    /**
     * Back is taken by the fragment only while the settings drawer is open, and handleBack then
     * closes it.
     */
    @Override
    public boolean shouldHandleBack() {
        return (drawerLayout != null) && drawerLayout.isDrawerOpen(settingsDrawer);
    }

    @Override
    public void handleBack() {
        drawerLayout.closeDrawers();
    }

    /**
     * Reports the time from startConnecting to status 8 with the network type.
     */
    private void recordConnectTime() {
        int connectMillis = (int) (System.currentTimeMillis() - connectStartTime);
        if (connectMillis < 0 || connectMillis > AdManager.showIntervalMs) // failed to get start connect time
            return;

        Map<String, String> values = new HashMap<>();

        if (AppUtils.isWifi(activity)) {
            values.put("type", "wifi");

        } else {
            values.put("type", "mobile");

        }

        MobclickAgent.onEventValue(activity, "stat_2_8_6_time_for_connected", values, connectMillis);

        // Reset so a later status 8 without a new connect is rejected by the range check.
        connectStartTime = 0;
    }

    /**
     * Rating prompt with action id 10: yes opens the stars dialog, no opens the feedback dialog.
     */
    private void showRatingDialog() {
        DialogHelper.showDialogFull(activity, 10,
                activity.getString(R.string.dialog_title_tip),
                activity.getString(R.string.dialog_enjoy_msg),
                activity.getString(R.string.common_yes),
                activity.getString(R.string.dialog_enjoy_no_msg),
                null,
                0, dialogActionListener, 0, true);
    }

    /**
     * Stars dialog with action id 2 whose positive button opens the store page.
     */
    private void showRateStarsDialog() {
        DialogHelper.showDialogFull(activity, 2,
                activity.getString(R.string.dialog_title_tip),
                activity.getString(R.string.main_notify_message),
                activity.getString(R.string.main_notify_rating),
                activity.getString(R.string.main_notify_cancel),
                null,
                0, dialogActionListener, R.layout.layout_5_stars, true);
    }

    /**
     * Opens this app's store page; rateStarted is set only if the user has not already rated, so
     * the reward is requested once.
     */
    private void openRatingPage() {
        CheckP2pService.setLaunchBlocked(true);
        AdManager.delayNextShow();
        AppUtils.openMarket(activity, activity.getPackageName());

        if (!VpnApplication.getPrefs().getBoolean("rating_client", false)) {
            rateStarted = true;
        }

        MobclickAgent.onEvent(activity, "stat_1_0_0_user_rating");
        StatsReporter.onEvent(activity, "stat_1_0_0_user_rating");
        AnalyticsHelper.sendEvent("category_v_2_5_0_user", "action_v_2_5_0_user_rating", null);
    }

    private void showFeedbackDialog() {
        DialogHelper.showDialog(activity, 11,
                getString(R.string.dialog_title_tip), getString(R.string.dialog_feedback_msg),
                getString(R.string.dialog_feedback_yes), getString(R.string.dialog_feedback_no),
                0, dialogActionListener);
    }

    /**
     * Slides a section up by its parent's height; when the slide ends the section is replaced by
     * the normal sections.
     */
    private Animation createSlideAnimation(final AppSection section, long duration, long startOffset) {
        TranslateAnimation translateAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        translateAnim.setDuration(duration);
        translateAnim.setStartOffset(startOffset);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Adds search, apps, divider and popular sections in that order, the same order used
            // on non-first launches.
            @Override
            public void onAnimationEnd(Animation animation) {
                appAdapter.removeSection(section);
                appAdapter.addSection(searchSection);
                appAdapter.addSection(appsSection);
                appAdapter.addSection(dividerSection);
                appAdapter.addSections(popularSections);
            }
        });
        return translateAnim;
    }

    /**
     * Attached to the launch dialog as its cancel listener in initView.
     */
    private class DialogCloseListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

        /**
         * Cancelling stops status broadcasts before resetting to status 2, so a late broadcast
         * cannot bring the connecting state back.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (receiverRegistered) {
                unregisterStatusReceiver();
            }

            flagView.stopCountdown();
            updateStatus(2);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            flagView.stopCountdown();
        }
    }
}
