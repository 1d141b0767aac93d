// Stand-in for PullToRefresh's PullToRefreshBase: wraps one view under a header row; pulling down past the header
// while the view is at its top starts a refresh, onRefreshComplete() ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final TextView header;
    private final T refreshableView;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 24, 0, 24);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onRefreshComplete();
    }

    /** Builds the wrapped view and puts the header row at its top. */
    protected abstract T createRefreshableView(Context context);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText("Pull to refresh");
    }

    /**
     * A refresh starts only on release and is judged from the down and up points alone; in the
     * library, the header follows the finger during the pull.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !refreshing
                && !refreshableView.canScrollVertically(-1) && event.getY() - downY > header.getHeight()) {
            refreshing = true;
            header.setText("Refreshing...");
            if (listener != null) {
                listener.onRefresh(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
