/*
 * Base for screens that inflate their layout once and then return the same root view each time the
 * view is recreated, with subclasses supplying the layout id and the view setup. Every lifecycle
 * callback from onCreate to onDestroy is passed on to a Facebook UiLifecycleHelper, whose session
 * callback does nothing. The back, server-switch and app-selection hooks do nothing by default,
 * for subclasses to override. onCreate must run before the other forwarded callbacks, because it
 * creates the helper.
 */
package com.velvovia.vpn.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.velvovia.vpn.ui.AnalyticsHelper;

public abstract class BaseFragment extends Fragment {
    protected Handler handler;
    protected Activity activity;
    private View rootView;
    protected UiLifecycleHelper lifecycleHelper;
    /**
     * Empty, so session state changes are not acted on; UiLifecycleHelper still needs a callback
     * to be built.
     */
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
        }
    };

    /**
     * Layout resource that is inflated only once, on the first onCreateView.
     */
    public abstract int getLayoutId();

    /**
     * Called only when rootView is first inflated, so setup done here is not repeated on later
     * onCreateView calls; savedInstanceState is the one from that first creation.
     */
    public abstract void initView(LayoutInflater inflater,
                                  ViewGroup container, View rootView, Bundle savedInstanceState);

    public boolean shouldHandleBack() {
        return false;
    }

    public void handleBack() {
    }

    public void switchServer(String host) {
    }

    public void onAppSelected(String packageName) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new Handler is made on every view creation, bound to the looper of the calling thread.
        handler = new Handler();
        activity = getActivity();

        // rootView stays in the field after the view is destroyed, so returning to this fragment
        // reuses the inflated view and its state instead of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
            initView(inflater, container, rootView, savedInstanceState);
        }

        // some view may already have parent.we have to remove it from parent or
        // it will make troubles
        ViewGroup rootViewParent = (ViewGroup) rootView.getParent();
        // Adding a view that already has a parent makes ViewGroup.addView throw
        // IllegalStateException, so the old container must release it first.
        if (rootViewParent != null) {
            rootViewParent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.trackScreen(this.getClass().getName());
        // The helper is created here, so the later overrides that call lifecycleHelper depend on
        // onCreate having run.
        lifecycleHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
        lifecycleHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleHelper.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleHelper.onDestroy();
    }

}
