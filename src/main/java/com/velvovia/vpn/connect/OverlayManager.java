/*
 * Adds and removes a floating text window through the system WindowManager, with one shared
 * instance holding the view. A non-null view means the window is on screen, so show and hide can
 * be called repeatedly. setStatus refreshes the text from VpnManager and hides the window when the
 * given package is this app's own.
 */
package com.velvovia.vpn.connect;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.mellevel.lib.vpn.VpnManager;

import free.vpn.unblock.proxy.vpnmaster.R;

/**
 * A small floating window over other apps showing whether the VPN is connected; it hides while
 * this app is in front.
 */
public class OverlayManager {
    private static OverlayManager instance;
    private final Context context;
    private final WindowManager windowManager;
    private TextView view;

    private OverlayManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized OverlayManager getInstance(Context context) {
        if (instance == null) {
            instance = new OverlayManager(context.getApplicationContext());
        }
        return instance;
    }

    public void show() {
        // If the window is already shown it returns, since adding the same view twice would fail.
        if (view != null) return;
        view = new TextView(context);
        view.setBackgroundColor(0xCC000000);
        view.setTextColor(0xFFFFFFFF);
        view.setPadding(12, 6, 12, 6);
        // TYPE_PHONE draws above other apps, and FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(view, params);
        // Null never matches the package name, so a new window starts visible.
        setStatus(null);
    }

    public void hide() {
        if (view == null) return;
        windowManager.removeView(view);
        // Clearing the view lets a later show build a fresh window.
        view = null;
    }

    /**
     * Updates the window for the app now in front.
     */
    public void setStatus(String foregroundPackage) {
        if (view == null) return;
        view.setText(VpnManager.isConnected() ? R.string.check_status_connected : R.string.check_status_touch_to_connect);
        // The window stays visible over any other app, including when the foreground package is
        // empty.
        view.setVisibility(context.getPackageName().equals(foregroundPackage) ? View.GONE : View.VISIBLE);
    }
}
