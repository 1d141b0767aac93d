// Stands in for the Android system and launcher around a whole-app run under Robolectric.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.device.GlobalState;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.vpn.VpnManager;

import com.velvovia.vpn.ad.platform.vpn.VpnAdManager;
import com.velvovia.vpn.apps.Constants;
import com.velvovia.vpn.connect.NotificationHelper;
import com.velvovia.vpn.connect.OverlayManager;
import com.velvovia.vpn.connect.ServerListManager;
import com.velvovia.vpn.connect.VpnConnector;
import com.velvovia.vpn.db.dao.UncommitConnDao;
import com.velvovia.vpn.ui.ConfigBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubserver.ApiServer;

/**
 * Runs the whole app as a device would, in a Robolectric test; give the test the lib shadows
 * ({@code @Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnServiceBuilder.class})})
 * if the VPN is to connect:
 * <pre>
 *   AppHost host = AppHost.launch(); // stub servers, ANDROID_ID, singletons cleared, the manifest's launcher activity
 *   host.run(20000);                 // 20 s of real time, the system doing its part (below)
 *   host.tap("connect_button");      // performClick on the view with that id name; host.pressBack()
 *   host.top(); host.texts();        // the activity on top; the texts shown, with their id names
 *   host.screenshot("home");         // target/home.png (needs @GraphicsMode(NATIVE))
 *   host.stop();                     // activities, services and servers closed
 * </pre>
 * On each step of run() the host starts the services that the app started (one instance each, destroyed
 * once stopped; a bind to one answered with its binder), shows the activities that the app started (a
 * back stack: a finished one returns to the one below; a result reaches its caller when that is on top
 * again), and grants the VPN consent that VpnService.prepare() asks for, as a user would. Activities
 * outside the app (store, browser, chooser) are only logged and listed in outside.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ApiServer api;
    private final Deque<Screen> stack = new ArrayDeque<>();
    public final List<Intent> outside = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private static class Screen {
        ActivityController<? extends Activity> controller;
        ShadowActivity.IntentForResult start;
        Screen caller;
        final List<Object[]> results = new ArrayList<>();
        boolean stopped;
    }

    private AppHost() throws Exception {
        clearInstances(VpnManager.class, OpenVpnService.class, VpnConnector.class, ServerListManager.class,
                NotificationHelper.class, OverlayManager.class, UncommitConnDao.class, VpnAdManager.class);
        set(ConfigBuilder.class, "template", null);
        GlobalState.session = null;
        GlobalState.servers = null;
        api = ApiServer.start(app, 0);
        Constants.baseUrl = Constants.configBaseUrl = api.base + "/";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-" + System.nanoTime());
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** Clears the singletons of these classes, as a new process of the app starts with none. */
    public static void clearInstances(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) set(c, "instance", null);
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the servers and the app as the launcher does. */
    public static AppHost launch() throws Exception {
        AppHost host = new AppHost();
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.show(new ShadowActivity.IntentForResult(intent, -1, null));
        return host;
    }

    /** Closes the activities and services, as the system does when the app's task is removed, then the servers. */
    public void stop() {
        try {
            if (!stack.isEmpty()) stack.peek().controller.pause();
            for (Screen screen : stack) {
                if (!screen.stopped) screen.controller.stop();
                screen.controller.destroy();
            }
            stack.clear();
            for (ComponentName name : new ArrayList<>(services.keySet())) destroyService(name);
        } finally {
            api.stop();
        }
    }

    /** Lets the app run for millis of real time, idling the main looper in small steps. */
    public void run(long millis) throws Exception {
        long now = System.currentTimeMillis(), end = now + millis;
        do {
            Thread.sleep(20);
            long next = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(next - now, java.util.concurrent.TimeUnit.MILLISECONDS);
            now = next;
            step();
        } while (now < end);
    }

    private void step() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStoppedService()) != null) destroyService(intent.getComponent());
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) destroyService(name);
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        while (shadowOf(app).getNextStartedActivity() != null) started.add(0, shadowOf(app).getNextStartedActivityForResult());
        for (ShadowActivity.IntentForResult start : started) show(start);
        while (stack.size() > 1 && top().isFinishing()) returnBelow();
        for (Screen screen : new ArrayList<>(stack)) {
            if (screen != stack.peek() && screen.controller.get().isFinishing()) {
                if (!screen.stopped) screen.controller.stop();
                screen.controller.destroy();
                stack.remove(screen);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent intent) throws Exception {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            // Stopped before this start: the system creates a new instance.
            destroyService(name);
            controller = null;
        }
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
            services.put(name, controller);
            // Android calls onBind only when a client binds; here it is called once on creation,
            // so the binder is ready for any later bind.
            IBinder binder = controller.get().onBind(new Intent().setComponent(name));
            if (binder != null) shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        }
        // One counter for all services; Android numbers the starts of each service on its own.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void destroyService(ComponentName name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    private void show(ShadowActivity.IntentForResult start) throws Exception {
        Screen caller = caller(start), top = stack.peek();
        if (start.intent == VpnService.prepare(app)) {
            // The system's consent dialog, granted by the user: later prepare() calls return null.
            System.out.println("[host] VPN consent asked and granted");
            ShadowVpnService.setPrepareResult(null);
            caller.results.add(new Object[]{start.intent, Activity.RESULT_OK, null});
            if (caller == top) {
                top.controller.pause();
                deliverResults(top);
                top.controller.resume();
            }
            return;
        }
        ComponentName name = start.intent.getComponent();
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            System.out.println("[host] not in the app, not shown: " + start.intent);
            outside.add(start.intent);
            return;
        }
        ActivityInfo info = app.getPackageManager().getActivityInfo(name, 0);
        // Only single-top is honoured; other launch modes and flags such as
        // FLAG_ACTIVITY_CLEAR_TOP get a new instance here.
        if (top != null && top.controller.get().getClass().getName().equals(name.getClassName())
                && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (start.intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            top.controller.newIntent(start.intent);
            return;
        }
        System.out.println("[host] showing " + name.getShortClassName());
        if (top != null) top.controller.pause();
        Screen screen = new Screen();
        screen.start = start;
        screen.caller = caller;
        screen.controller = Robolectric.buildActivity(Class.forName(name.getClassName()).asSubclass(Activity.class), start.intent).setup();
        if (top != null) shadowOf(screen.controller.get()).setIsTaskRoot(false);
        if (covers(screen.controller.get())) {
            for (Screen below : stack) {
                if (!below.stopped) below.controller.stop();
                below.stopped = true;
            }
        }
        stack.push(screen);
    }

    /** The activity that started it: for a result, the one that called startActivityForResult. */
    private Screen caller(ShadowActivity.IntentForResult start) throws Exception {
        Field started = Activity.class.getDeclaredField("mStartedActivity");
        started.setAccessible(true);
        for (Screen screen : stack) {
            if (start.requestCode >= 0 && started.getBoolean(screen.controller.get())) {
                started.setBoolean(screen.controller.get(), false);
                return screen;
            }
        }
        return stack.peek();
    }

    private static boolean covers(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return !translucent && !activity.getWindow().isFloating();
    }

    /** Results reach an activity when it comes back on top, before its onResume. */
    private void deliverResults(Screen screen) {
        for (Object[] r : screen.results) {
            shadowOf(screen.controller.get()).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
        }
        screen.results.clear();
    }

    private void returnBelow() {
        Screen done = stack.pop(), below = stack.peek();
        Activity activity = done.controller.get();
        done.controller.pause();
        if (below.stopped) below.controller.restart();
        below.stopped = false;
        if (done.start.requestCode >= 0 && done.caller != null) {
            done.caller.results.add(new Object[]{done.start.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent()});
        }
        deliverResults(below);
        below.controller.resume();
        done.controller.stop().destroy();
    }

    /** The user's back key. */
    public void pressBack() {
        // Goes straight to the activity; on Android a showing dialog takes the back key first.
        top().onBackPressed();
    }

    /** The activity on top. */
    public Activity top() {
        return stack.peek().controller.get();
    }

    /** The windows on screen, bottom first: activities down to one that covers the screen, then a dialog. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (Screen screen : stack) {
            windows.add(0, screen.controller.get().getWindow().getDecorView());
            if (covers(screen.controller.get())) break;
        }
        // Only the latest dialog counts here; Android can show several at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
        return windows;
    }

    /** Clicks the view with that id name, on top of the screen first. */
    public void tap(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                // Reaches hidden or disabled views too, which a touch on a device would not.
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on " + top());
    }

    /** The texts shown, one line each, with the view's id name. */
    public String texts() {
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        for (View window : windows()) texts(window, out);
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText());
            if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
                out.append("  [").append(app.getResources().getResourceEntryName(view.getId())).append(']');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Saves the screen (the top activity and a dialog shown over it) to target/name.png. */
    public File screenshot(String name) throws Exception {
        List<View> windows = windows();
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            int save = canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
