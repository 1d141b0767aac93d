/*
 * Touch listener that scales a tile to 90% on press and back on release or cancel. It calls the
 * listener with its app only when the finger lifts inside the view.
 */
package com.velvovia.vpn.listener;

import android.view.MotionEvent;
import android.view.View;

import com.velvovia.vpn.apps.AppInfo;

/**
 * Shrinks a tile while it is pressed and reports a tap that ends on it.
 */
public class TouchScaleListener implements View.OnTouchListener {
    private final AppInfo app;
    private final ServerSelectListener listener;

    public TouchScaleListener(AppInfo app, ServerSelectListener listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scale(v, 0.9f);
                break;
            case MotionEvent.ACTION_UP:
                scale(v, 1f);
                // Event coordinates are relative to the view, so a lift at x 210 on a
                // 200-pixel-wide tile counts as dragged off and selects nothing.
                if (event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()
                        && listener != null) {
                    listener.onServerSelected(app);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                scale(v, 1f);
                break;
        }
        // Consuming every event keeps the view's own click handling from running.
        return true;
    }

    private static void scale(View v, float scale) {
        v.setScaleX(scale);
        v.setScaleY(scale);
    }
}
